// Stand-in for JEI 19's clickable-ingredient factory (mezz.jei.library.gui.ClickableIngredientFactory): turns
// what a GUI handler found under the mouse into a clickable ingredient with its screen area.
package mezz.jei.library.gui;

import java.util.Optional;
import mezz.jei.api.gui.builder.IClickableIngredientFactory;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.runtime.IClickableIngredient;
import net.minecraft.world.item.ItemStack;

public class ClickableIngredientFactory implements IClickableIngredientFactory {
    @Override
    public <V> IBuilder<V> createBuilder(IIngredientType<V> ingredientType, V ingredient) {
        return (x, y, width, height) -> {
            if (ingredient == null || (ingredient instanceof ItemStack stack && stack.isEmpty())) return Optional.empty();
            return Optional.of(new ClickableIngredient<>(new TypedIngredient<>(ingredientType, ingredient), x, y, width, height));
        };
    }

    public record TypedIngredient<T>(IIngredientType<T> type, T ingredient) implements ITypedIngredient<T> {
        @Override
        public T getIngredient() {
            return ingredient;
        }
    }

    /** An ingredient shown on screen in the rectangle (x, y, width, height). */
    public record ClickableIngredient<T>(ITypedIngredient<T> typedIngredient, int x, int y, int width, int height)
        implements IClickableIngredient<T> {
        @Override
        public ITypedIngredient<T> getTypedIngredient() {
            return typedIngredient;
        }
    }
}
