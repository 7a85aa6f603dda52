// Stand-in for JEI 19's mezz.jei.api.ingredients.ITypedIngredient: an ingredient with its type.
package mezz.jei.api.ingredients;

public interface ITypedIngredient<T> {
    T getIngredient();
}
