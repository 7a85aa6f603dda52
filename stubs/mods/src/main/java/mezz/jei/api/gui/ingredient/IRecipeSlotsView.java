// Stand-in for JEI 19's mezz.jei.api.gui.ingredient.IRecipeSlotsView: the slots of a shown recipe.
package mezz.jei.api.gui.ingredient;

public interface IRecipeSlotsView {
}
