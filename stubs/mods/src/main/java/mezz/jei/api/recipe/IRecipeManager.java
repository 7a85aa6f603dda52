// Stand-in for JEI 19's mezz.jei.api.recipe.IRecipeManager: the recipes JEI holds, changeable at runtime.
package mezz.jei.api.recipe;

import java.util.Collection;
import java.util.List;

public interface IRecipeManager {
    <T> IRecipeLookup<T> createRecipeLookup(RecipeType<T> recipeType);

    /** Adds recipes to a registered category while the game runs. */
    <T> void addRecipes(RecipeType<T> recipeType, List<T> recipes);

    /** Hides recipes (these very objects) from lookups; they stay held. */
    <T> void hideRecipes(RecipeType<T> recipeType, Collection<T> recipes);
}
