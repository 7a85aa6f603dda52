// Stand-in for JEI 19's mezz.jei.library.helpers.GuiHelper: the drawables JEI offers plugins (an item's icon,
// the recipe arrow from JEI's sprite atlas).
package mezz.jei.library.gui;

import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.helpers.IGuiHelper;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class GuiHelper implements IGuiHelper {
    private static final ResourceLocation RECIPE_ARROW = ResourceLocation.fromNamespaceAndPath("jei", "recipe_arrow");

    @Override
    public IDrawable createDrawableItemStack(ItemStack ingredient) {
        ItemStack stack = ingredient.copy();
        return new IDrawable() {
            @Override
            public int getWidth() {
                return 16;
            }

            @Override
            public int getHeight() {
                return 16;
            }

            @Override
            public void draw(GuiGraphics guiGraphics, int xOffset, int yOffset) {
                guiGraphics.renderFakeItem(stack, xOffset, yOffset);
            }
        };
    }

    @Override
    public IDrawable getRecipeArrow() {
        return new IDrawable() {
            @Override
            public int getWidth() {
                return 22;
            }

            @Override
            public int getHeight() {
                return 16;
            }

            @Override
            public void draw(GuiGraphics guiGraphics, int xOffset, int yOffset) {
                guiGraphics.blitSprite(RECIPE_ARROW, xOffset, yOffset, getWidth(), getHeight());
            }
        };
    }
}
