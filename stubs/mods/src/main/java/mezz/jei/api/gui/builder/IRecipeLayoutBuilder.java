// Stand-in for JEI 19's mezz.jei.api.gui.builder.IRecipeLayoutBuilder: where a category places a recipe's slots.
package mezz.jei.api.gui.builder;

import mezz.jei.api.recipe.RecipeIngredientRole;

public interface IRecipeLayoutBuilder {
    /** Adds a slot at (x, y) of the recipe's area; the slot's 16x16 ingredient is drawn one pixel inside. */
    IRecipeSlotBuilder addSlot(RecipeIngredientRole role, int x, int y);
}
