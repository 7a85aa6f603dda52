// Stand-in for JEI 19's mezz.jei.library.runtime.JeiRuntime: the running JEI handed to plugins, with what the
// plugins registered (recipe manager, global GUI handlers).
package mezz.jei.library.runtime;

import java.util.List;
import mezz.jei.api.gui.handlers.IGlobalGuiHandler;
import mezz.jei.api.runtime.IJeiRuntime;
import mezz.jei.library.recipes.RecipeManager;

public record JeiRuntime(RecipeManager recipeManager, List<IGlobalGuiHandler> globalGuiHandlers)
    implements IJeiRuntime {
    @Override
    public RecipeManager getRecipeManager() {
        return recipeManager;
    }
}
