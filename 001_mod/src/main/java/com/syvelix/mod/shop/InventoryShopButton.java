/*
 * Adds a clickable 16-pixel icon to the player inventory screen that opens the shop. register
 * hooks two static listeners onto the NeoForge event bus: onRender draws the icon and a tooltip
 * after the inventory has rendered, and onMouseClick opens the shop on a left click inside the
 * icon and cancels the event. Both derive the same position from the inventory's left and top
 * edges. openShop closes the current screen, checks the synced client flags, then opens ShopScreen
 * locally and tells the server with a ShopOpenPayload.
 */
package com.syvelix.mod.shop;

import com.syvelix.mod.integration.VSSIntegration;
import com.syvelix.mod.network.ModPayloads;
import com.syvelix.mod.shop.network.ShopOpenPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

public class InventoryShopButton {

    private static final ResourceLocation SYVELIX_ICON = ResourceLocation.fromNamespaceAndPath("syvelix", "textures/item/syvelix1.png");

    private static final int OFFHAND_X = 77;
    private static final int OFFHAND_Y = 62;
    private static final int SLOT_SIZE = 16;
    private static final int GAP = 5;

    private static int getButtonX(InventoryScreen screen) {
        return screen.getGuiLeft() + OFFHAND_X;
    }

    private static int getButtonY(InventoryScreen screen) {
        // The icon sits SLOT_SIZE plus GAP, 21 pixels, above the OFFHAND_Y row, i.e. at guiLeft+77
        // and guiTop+41.
        return screen.getGuiTop() + OFFHAND_Y - SLOT_SIZE - GAP;
    }

    /**
     * Each call adds another pair of listeners, so calling it once keeps the icon from being drawn
     * and handled twice.
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener(InventoryShopButton::onRender);
        NeoForge.EVENT_BUS.addListener(InventoryShopButton::onMouseClick);
    }

    public static void onRender(ScreenEvent.Render.Post event) {
        if (!(event.getScreen() instanceof InventoryScreen screen)) return;

        if (screen.getMenu() == null) return;


        int x = getButtonX(screen);
        int y = getButtonY(screen);
        GuiGraphics gui = event.getGuiGraphics();

        int mouseX = event.getMouseX();
        int mouseY = event.getMouseY();

        // Bounds are inclusive at both ends, so the hover area is 17 pixels square; onMouseClick
        // uses the same test.
        boolean hovered = mouseX >= x && mouseX <= x + SLOT_SIZE
                && mouseY >= y && mouseY <= y + SLOT_SIZE;

        // Draws the whole 16×16 texture at its natural size.
        gui.blit(SYVELIX_ICON, x, y, 0.0F, 0.0F, SLOT_SIZE, SLOT_SIZE, SLOT_SIZE, SLOT_SIZE);


        if (hovered) {
            gui.renderTooltip(Minecraft.getInstance().font,
                    Component.literal("打开商店"), mouseX, mouseY);
        }
    }

    public static void onMouseClick(ScreenEvent.MouseButtonPressed.Pre event) {
        if (event.getButton() != GLFW.GLFW_MOUSE_BUTTON_LEFT) return;
        if (!(event.getScreen() instanceof InventoryScreen screen)) return;

        if (screen.getMenu() == null) return;


        int x = getButtonX(screen);
        int y = getButtonY(screen);
        double mouseX = event.getMouseX();
        double mouseY = event.getMouseY();

        if (mouseX >= x && mouseX <= x + SLOT_SIZE
                && mouseY >= y && mouseY <= y + SLOT_SIZE) {

            openShop();
            // Cancelling stops the inventory screen from also handling the same click.
            event.setCanceled(true);
        }
    }

    private static void openShop() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;

        // The inventory is closed before the checks below, so it stays closed even when the shop
        // does not open.
        if (mc.screen != null) {
            mc.setScreen(null);
        }


        // Until the server's config has synced, the shop is not opened.
        if (!ModPayloads.clientConfigSynced) {
            return;
        }


        if (VSSIntegration.isLoaded()
                && ModPayloads.clientVssEnabled && !ModPayloads.clientShopOverride) {

            // The second argument true sends the message to the action bar instead of chat.
            mc.player.displayClientMessage(
                    Component.literal("VSS经济模式下商店已禁用"), true);
            return;
        }

        // The menu is built on the client with container id 0 from the player's own inventory.
        mc.setScreen(new ShopScreen(
                new ShopMenu(0, mc.player.getInventory()),
                mc.player.getInventory(),
                Component.translatable("gui.shop.title")
        ));
        PacketDistributor.sendToServer(new ShopOpenPayload(""));
    }
}
