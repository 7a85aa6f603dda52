/*
 * Client-only entry point. It registers the shop key, the screens for the sell box, market and
 * stock menus, and a tooltip listener that shows prices taken from the client-side price map.
 */
package com.syvelix.mod;

import com.syvelix.mod.gui.SyveLixMenu;
import com.syvelix.mod.gui.SyveLixScreen;
import com.syvelix.mod.playershop.MarketMenu;
import com.syvelix.mod.playershop.MarketScreen;
import com.syvelix.mod.playershop.PlayerShopRegistry;
import com.syvelix.mod.playershop.StockMenu;
import com.syvelix.mod.playershop.StockScreen;
import com.syvelix.mod.registry.ModMenuTypes;
import com.syvelix.mod.shop.ShopKeyHandler;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

import org.lwjgl.glfw.GLFW;

@Mod(value = SyveLixMod.MODID, dist = Dist.CLIENT)
public class SyveLixModClient {
    /**
     * Static so other client code can read it. It stays null until the key-mapping registration
     * event fires.
     */
    public static KeyMapping shopKey;

    public SyveLixModClient(IEventBus modEventBus, ModContainer container) {
        // Mod bus events
        modEventBus.addListener(this::onRegisterMenuScreens);
        modEventBus.addListener(this::onRegisterKeyMappings);

        // Game bus — registered explicitly on NeoForge bus
        NeoForge.EVENT_BUS.register(Tooltips.class);
    }

    private void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        // Defaults to the K key. The same translation key is used for both the name and the
        // category.
        shopKey = new KeyMapping("key.syvelix.shop", GLFW.GLFW_KEY_K, "key.syvelix.shop");
        event.register(shopKey);
        ShopKeyHandler.register(shopKey);
    }

    private void onRegisterMenuScreens(RegisterMenuScreensEvent event) {
        // Each cast assumes the menu type registered with it creates menus of that class.
        event.register(ModMenuTypes.SELL_BOX.get(),
                (menu, inventory, title) -> new SyveLixScreen((SyveLixMenu) menu, inventory, title));
        event.register(PlayerShopRegistry.MARKET_MENU.get(),
                (menu, inventory, title) -> new MarketScreen((MarketMenu) menu, inventory, title));
        event.register(PlayerShopRegistry.STOCK_MENU.get(),
                (menu, inventory, title) -> new StockScreen((StockMenu) menu, inventory, title));
    }

    /**
     * A nested class whose static handler is subscribed by class in the constructor.
     */
    public static class Tooltips {
        @SubscribeEvent
        public static void onItemTooltip(ItemTooltipEvent event) {
            ItemStack stack = event.getItemStack();
            String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
            // Prices are looked up by the item's registry id string. A missing or non-positive
            // price adds no tooltip lines.
            Integer price = com.syvelix.mod.network.ModPayloads.clientPrices.get(id);

            if (price != null && price > 0) {
                // With shift held, the tooltip shows the total for the stack, computed as an int.
                // For example, unit price 5 with 64 items shows 320. Otherwise it shows the unit
                // price plus a hint to hold shift.
                if (Screen.hasShiftDown()) {
                    event.getToolTip().add(Component.translatable(
                            "tooltip.syvelix.total_price", String.valueOf(price * stack.getCount()))
                            .withStyle(ChatFormatting.YELLOW));
                } else {
                    event.getToolTip().add(Component.translatable(
                            "tooltip.syvelix.unit_price", String.valueOf(price)).withStyle(ChatFormatting.GOLD));
                    event.getToolTip().add(Component.translatable(
                            "tooltip.syvelix.shift_hint").withStyle(ChatFormatting.GREEN, ChatFormatting.ITALIC));
                }
            }
        }
    }
}
