// Stand-in for JEI 19's mezz.jei.api.gui.builder.IClickableIngredientFactory: builds the answer a GUI handler
// gives for "the ingredient under the mouse".
package mezz.jei.api.gui.builder;

import java.util.Optional;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.runtime.IClickableIngredient;

public interface IClickableIngredientFactory {
    <V> IBuilder<V> createBuilder(IIngredientType<V> ingredientType, V ingredient);

    interface IBuilder<V> {
        /** The ingredient with the screen area it occupies; empty when JEI doesn't know the ingredient. */
        Optional<IClickableIngredient<V>> buildWithArea(int x, int y, int width, int height);
    }
}
