// Stand-in for JEI 19's mezz.jei.api.gui.ingredient.IRecipeSlotView: one laid-out slot of a shown recipe.
package mezz.jei.api.gui.ingredient;

import java.util.Optional;
import java.util.stream.Stream;
import mezz.jei.api.recipe.RecipeIngredientRole;
import net.minecraft.world.item.ItemStack;

public interface IRecipeSlotView {
    Stream<ItemStack> getItemStacks();

    /** The stack the slot shows now (JEI cycles through a slot's stacks; the stand-in shows the first). */
    Optional<ItemStack> getDisplayedItemStack();

    RecipeIngredientRole getRole();

    Optional<String> getSlotName();
}
