/*
 * Client-only entry point that connects the mod's screens, key binding and tooltips to NeoForge.
 * The constructor adds two mod-bus listeners: one binds the three menu types to their screen
 * classes, and the other creates the shop key mapping and passes it to ShopKeyHandler. It also
 * subscribes the nested Tooltips class on the game event bus and registers the inventory shop
 * button. Tooltips adds price lines to item tooltips by looking up prices held client-side in
 * ModPayloads.clientPrices.
 */
package com.syvelix.mod;

import com.syvelix.mod.gui.SyveLixMenu;
import com.syvelix.mod.gui.SyveLixScreen;
import com.syvelix.mod.network.ModPayloads;
import com.syvelix.mod.playershop.MarketMenu;
import com.syvelix.mod.playershop.MarketScreen;
import com.syvelix.mod.playershop.PlayerShopRegistry;
import com.syvelix.mod.playershop.StockMenu;
import com.syvelix.mod.playershop.StockScreen;
import com.syvelix.mod.registry.ModMenuTypes;
import com.syvelix.mod.shop.InventoryShopButton;
import com.syvelix.mod.shop.ShopKeyHandler;
import com.syvelix.mod.util.ItemVariantUtil;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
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

@Mod(value = "syvelix", dist = Dist.CLIENT)
public class SyveLixModClient {

    /**
     * Stays null until the key-mapping event fires; ShopKeyHandler receives this same instance.
     */
    public static KeyMapping shopKey;

    public SyveLixModClient(IEventBus modEventBus, ModContainer modContainer) {
        modEventBus.addListener(this::onRegisterMenuScreens);
        modEventBus.addListener(this::onRegisterKeyMappings);
        // Registering the class rather than an instance subscribes only its static @SubscribeEvent
        // methods, which is why onItemTooltip is static.
        NeoForge.EVENT_BUS.register(Tooltips.class);
        // 可点击的按钮
        InventoryShopButton.register();
    }

    private void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        // Binds to K by default, and the "SyveLix" category groups it in the controls list.
        shopKey = new KeyMapping("打开管理员商店", GLFW.GLFW_KEY_K, "SyveLix");
        event.register(shopKey);
        ShopKeyHandler.register(shopKey);
    }

    /**
     * Each menu type is paired with a factory, so the matching screen is built client-side
     * whenever a menu of that type opens.
     */
    private void onRegisterMenuScreens(RegisterMenuScreensEvent event) {
        event.register(
                ModMenuTypes.SELL_BOX.get(),
                (menu, inventory, title) -> new SyveLixScreen(menu, inventory, title)
        );
        event.register(
                PlayerShopRegistry.MARKET_MENU.get(),
                (menu, inventory, title) -> new MarketScreen(menu, inventory, title)
        );
        event.register(
                PlayerShopRegistry.STOCK_MENU.get(),
                (menu, inventory, title) -> new StockScreen(menu, inventory, title)
        );
    }

    /**
     * 商店物品悬浮提示：
     * - 默认显示单价，并提示按住SHIFT查看总价
     * - 按住SHIFT显示总价（单价 × 数量）
     */
    public static class Tooltips {
        @SubscribeEvent
        public static void onItemTooltip(ItemTooltipEvent event) {
            ItemStack stack = event.getItemStack();
            // The registry key has the namespace:path form, for example "minecraft:potion", which
            // matches the base keys in clientPrices.
            String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
            Integer price = ModPayloads.clientPrices.get(id);
            // 药水等带 NBT 的物品：优先使用 "id|nbt" 精确键，未命中回落到基础 id。
            net.minecraft.client.multiplayer.ClientLevel lvl = Minecraft.getInstance().level;
            // The level is null when no world is loaded, so without registry access no NBT string
            // is built and only the base-id price can apply.
            net.minecraft.core.RegistryAccess ra = (lvl != null) ? lvl.registryAccess() : null;
            String nbtStr = (ra != null) ? ItemVariantUtil.brewNbtSnbt(stack, ra) : null;
            // For id "minecraft:potion" and SNBT S, the lookup key is "minecraft:potion|S"; a hit
            // here overrides the base price, and a miss keeps it.
            Integer nbtPrice = (nbtStr != null) ? ModPayloads.clientPrices.get(id + "|" + nbtStr) : null;
            if (nbtPrice != null) price = nbtPrice;

            // No entry, a zero price or a negative price adds no tooltip lines at all.
            if (price != null && price > 0) {
                // With SHIFT held, the total is the unit price times the stack count, for example
                // 12 × 64 = 768; otherwise the unit price is shown along with a hint line.
                if (Screen.hasShiftDown()) {
                    // 按住SHIFT显示总价
                    int total = price * stack.getCount();
                    event.getToolTip().add(
                        Component.translatable("tooltip.syvelix.total_price", String.valueOf(total))
                            .withStyle(ChatFormatting.YELLOW)
                    );
                } else {
                    // 不按SHIFT显示单价
                    event.getToolTip().add(
                        Component.translatable("tooltip.syvelix.unit_price", String.valueOf(price))
                            .withStyle(ChatFormatting.GOLD)
                    );
                    // 提示按住SHIFT查看总价
                    event.getToolTip().add(
                        Component.translatable("tooltip.syvelix.shift_hint")
                            .withStyle(ChatFormatting.GREEN, ChatFormatting.ITALIC)
                    );
                }
            }
        }
    }
}
