// Stand-in for JEI 19's mezz.jei.api.ingredients.IIngredientType: a kind of ingredient (item stacks, fluids...).
package mezz.jei.api.ingredients;

public interface IIngredientType<T> {
    Class<? extends T> getIngredientClass();
}
