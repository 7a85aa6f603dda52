// Stand-in for JEI 19's mezz.jei.api.helpers.IGuiHelper: ready-made drawables for recipe categories.
package mezz.jei.api.helpers;

import mezz.jei.api.gui.drawable.IDrawable;
import net.minecraft.world.item.ItemStack;

public interface IGuiHelper {
    IDrawable createDrawableItemStack(ItemStack ingredient);

    IDrawable getRecipeArrow();
}
