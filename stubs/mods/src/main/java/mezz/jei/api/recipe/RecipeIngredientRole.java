// Stand-in for JEI 19's mezz.jei.api.recipe.RecipeIngredientRole: what a recipe slot's ingredient is for.
package mezz.jei.api.recipe;

/**
 * Only INPUT and OUTPUT here; JEI also has CATALYST and RENDER_ONLY.
 */
public enum RecipeIngredientRole {
    INPUT,
    OUTPUT
}
