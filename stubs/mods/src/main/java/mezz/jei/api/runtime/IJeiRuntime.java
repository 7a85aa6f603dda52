// Stand-in for JEI 19's mezz.jei.api.runtime.IJeiRuntime: JEI while it runs (from joining a world to leaving).
package mezz.jei.api.runtime;

import mezz.jei.api.recipe.IRecipeManager;

public interface IJeiRuntime {
    /**
     * Only the recipe manager here; JEI's runtime exposes far more.
     */
    IRecipeManager getRecipeManager();
}
