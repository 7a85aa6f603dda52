/*
 * Adds a 16×16 shop icon to the inventory screen. It is drawn after each render and hit-tested on
 * left mouse press with the same position helpers, so drawing and clicking agree. A click closes
 * the current screen and checks the synced config flags. It then opens ShopScreen locally and
 * sends the server a ShopOpenPacket carrying an empty string.
 */
package com.syvelix.mod.client;

import com.syvelix.mod.integration.SDMShopIntegration;
import com.syvelix.mod.network.ModNetwork;
import com.syvelix.mod.shop.ShopMenu;
import com.syvelix.mod.shop.ShopScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 在玩家背包界面的副手槽上方渲染"商店"入口按钮。
 */
@Mod.EventBusSubscriber(modid = "syvelix", value = Dist.CLIENT)
public class InventoryShopButton {

    private static final ResourceLocation SYVELIX_ICON =
            new ResourceLocation("syvelix", "textures/item/syvelix1.png");

    // 背包界面的偏移量
    private static final int OFFHAND_X = 77;
    /**
     * The icon's top-left is guiLeft+77, guiTop+62-16-5 = guiTop+41, which puts it 5 pixels above
     * a 16-pixel slot at y 62.
     */
    private static final int OFFHAND_Y = 62;
    private static final int SLOT_SIZE = 16;
    private static final int GAP = 5;

    private static int getButtonX(InventoryScreen screen) {
        return screen.getGuiLeft() + OFFHAND_X;
    }

    private static int getButtonY(InventoryScreen screen) {
        return screen.getGuiTop() + OFFHAND_Y - SLOT_SIZE - GAP;
    }

    @SubscribeEvent
    public static void onRender(ScreenEvent.Render.Post event) {
        if (!(event.getScreen() instanceof InventoryScreen screen)) return;

        // 菜单尚未就绪时跳过
        if (screen.m_6262_() == null) return;

        int x = getButtonX(screen);
        int y = getButtonY(screen);

        GuiGraphics gui = event.getGuiGraphics();
        int mouseX = event.getMouseX();
        int mouseY = event.getMouseY();
        // Bounds are inclusive at both ends, so the hover area spans 17 pixels per axis, matching
        // the click test.
        boolean hovered = mouseX >= x && mouseX <= x + SLOT_SIZE
                && mouseY >= y && mouseY <= y + SLOT_SIZE;

        // 只渲染图标，不给按钮边框/背景
        gui.m_280163_(SYVELIX_ICON, x, y, 0, 0, 16, 16, 16, 16);

        if (hovered) {
            gui.m_280557_(Minecraft.m_91087_().f_91062_,
                    Component.m_237113_("打开商店"), mouseX, mouseY);
        }
    }

    @SubscribeEvent
    public static void onMouseClick(ScreenEvent.MouseButtonPressed.Pre event) {
        if (event.getButton() != 0) return; // 只响应左键
        if (!(event.getScreen() instanceof InventoryScreen screen)) return;

        if (screen.m_6262_() == null) return;

        int x = getButtonX(screen);
        int y = getButtonY(screen);
        double mouseX = event.getMouseX();
        double mouseY = event.getMouseY();

        if (mouseX >= x && mouseX <= x + SLOT_SIZE
                && mouseY >= y && mouseY <= y + SLOT_SIZE) {
            openShop();
            // Cancelling keeps the inventory screen from also handling this press.
            event.setCanceled(true);
        }
    }

    private static void openShop() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;

        // 关闭当前背包 GUI（清除 carried 物品等）
        if (mc.f_91080_ != null) {
            // The screen is closed before any config check, so the inventory closes even when the
            // shop then refuses to open.
            mc.m_91152_(null);
        }

        // Until clientConfigSynced is set, a click only closes the inventory and does nothing
        // else.
        if (!ModNetwork.clientConfigSynced) return;
        // All three conditions must hold to block the shop; if any one is false, the shop opens.
        if (SDMShopIntegration.isLoaded()
                && ModNetwork.clientSdmEnabled
                && !ModNetwork.clientShopOverride) {
            mc.f_91074_.m_5661_(Component.m_237113_("SDMShop经济模式下商店已禁用"), true);
            return;
        }

        // The ShopMenu is built on the client with id 0 from mc.f_91074_.m_150109_(), the same
        // object passed as the screen's second argument.
        mc.m_91152_(new ShopScreen(
                new ShopMenu(0, mc.f_91074_.m_150109_()),
                mc.f_91074_.m_150109_(),
                Component.m_237115_("gui.shop.title")
        ));

        // The packet is sent only after the screen is set, and its payload is an empty string.
        ModNetwork.CHANNEL.sendToServer(
                new ModNetwork.ShopOpenPacket(""));
    }
}
