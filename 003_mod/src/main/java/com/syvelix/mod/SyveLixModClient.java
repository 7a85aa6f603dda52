/*
 * Wires up the mod's client side. The constructor adds setup and key-registration listeners to the
 * mod bus, and puts the tooltip and balance-overlay handlers on the Forge bus. Key registration
 * creates the K-bound shop key, registers it and hands it to ShopKeyHandler. Client setup pairs
 * three menu types with lambdas that build their screens. Tooltips add price lines taken from the
 * prices held in ModNetwork.clientPrices.
 */
package com.syvelix.mod;

import com.syvelix.mod.client.BalanceOverlay;
import com.syvelix.mod.gui.SyveLixScreen;
import com.syvelix.mod.integration.JEIIntegration;
import com.syvelix.mod.network.ModNetwork;
import com.syvelix.mod.playershop.MarketScreen;
import com.syvelix.mod.playershop.PlayerShopRegistry;
import com.syvelix.mod.playershop.StockScreen;
import com.syvelix.mod.registry.ModMenuTypes;
import com.syvelix.mod.shop.ShopKeyHandler;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.lwjgl.glfw.GLFW;

public class SyveLixModClient {

    public SyveLixModClient(IEventBus modEventBus) {
        modEventBus.addListener(this::onClientSetup);
        modEventBus.addListener(this::onRegisterKeyMappings);
        // Passing a Class rather than an instance subscribes its static @SubscribeEvent methods,
        // which is how both Tooltips and BalanceOverlay declare their handlers.
        MinecraftForge.EVENT_BUS.register(Tooltips.class);
        MinecraftForge.EVENT_BUS.register(BalanceOverlay.class);
        JEIIntegration.init();
    }

    /** 商店打开快捷键 — K */
    public static KeyMapping shopKey;

    /**
     * Builds the mapping and registers it with the event. It then gives the same instance to
     * ShopKeyHandler, so both refer to one binding.
     */
    private void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        shopKey = new KeyMapping(
                "key.syvelix.shop",
                GLFW.GLFW_KEY_K,
                "key.categories.syvelix"
        );
        event.register(shopKey);
        ShopKeyHandler.register(shopKey);
    }

    private void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork defers the three pairings to the main thread instead of running them inside
        // the setup event.
        event.enqueueWork(() -> {
            MenuScreens.m_96206_(ModMenuTypes.SELL_BOX.get(),
                    (m, i, t) -> new SyveLixScreen(m, i, t));
            MenuScreens.m_96206_(PlayerShopRegistry.MARKET_MENU.get(),
                    (m, i, t) -> new MarketScreen(m, i, t));
            MenuScreens.m_96206_(PlayerShopRegistry.STOCK_MENU.get(),
                    (m, i, t) -> new StockScreen(m, i, t));
        });
    }

    public static class Tooltips {
        @SubscribeEvent
        public static void onItemTooltip(ItemTooltipEvent event) {
            ItemStack stack = event.getItemStack();
            // The registry key string of the stack's item is the base lookup key into
            // clientPrices.
            String itemId = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString();

            Integer price = ModNetwork.clientPrices.get(itemId);

            // For a stack with a tag, the key "itemId|tagString" is tried too, and a hit overrides
            // the plain item price. A miss keeps the plain price.
            if (stack.m_41783_() != null) {
                Integer nbtPrice = ModNetwork.clientPrices.get(itemId + "|" + stack.m_41783_().toString());
                if (nbtPrice != null) {
                    price = nbtPrice;
                }
            }

            // A missing, zero or negative price adds no tooltip lines at all.
            if (price != null && price > 0) {
                // 长按 Shift 显示整组总价, 否则显示该物品的单个价格
                if (Screen.m_96638_()) {
                    // Multiplies the unit price by the stack count; for example, a unit price of 5
                    // on a stack of 64 shows 320.
                    int total = price * stack.m_41613_();
                    event.getToolTip().add(Component.m_237110_(
                            "tooltip.syvelix.total_price", String.valueOf(total)
                    ).m_130940_(ChatFormatting.YELLOW));
                } else {
                    event.getToolTip().add(Component.m_237110_(
                            "tooltip.syvelix.unit_price", String.valueOf(price)
                    ).m_130940_(ChatFormatting.GOLD));
                    // The hint line appears only in the unit-price branch, not beside the total.
                    event.getToolTip().add(Component.m_237115_("tooltip.syvelix.shift_hint")
                            .m_130944_(ChatFormatting.GREEN, ChatFormatting.ITALIC));
                }
            }
        }
    }
}
