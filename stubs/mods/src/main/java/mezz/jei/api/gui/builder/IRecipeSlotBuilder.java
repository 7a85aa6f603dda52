// Stand-in for JEI 19's mezz.jei.api.gui.builder.IRecipeSlotBuilder: fills one slot of a recipe layout.
package mezz.jei.api.gui.builder;

import java.util.List;
import mezz.jei.api.gui.ingredient.IRecipeSlotRichTooltipCallback;
import net.minecraft.world.item.ItemStack;

public interface IRecipeSlotBuilder {
    IRecipeSlotBuilder addItemStacks(List<ItemStack> itemStacks);

    IRecipeSlotBuilder setSlotName(String slotName);

    IRecipeSlotBuilder addRichTooltipCallback(IRecipeSlotRichTooltipCallback callback);
}
