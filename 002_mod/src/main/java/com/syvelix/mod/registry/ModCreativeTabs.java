/*
 * Registers the mod's creative tab, which lists the sell box, gold coin, money and coin bag, then
 * any stacks other code has queued through addToSyveLixTab. The list is built from suppliers
 * whenever the tab's display items are generated, so queued entries appear after the four fixed
 * items, in the order they were added.
 */
package com.syvelix.mod.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModCreativeTabs {
    public static final DeferredRegister<CreativeModeTab> TABS =
        DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "syvelix");

    private static final java.util.List<java.util.function.Supplier<ItemStack>> EXTRA_ITEMS =
        new java.util.ArrayList<>();

    /**
     * Stores a supplier rather than a stack, so the item is only created when the tab fills its
     * list.
     */
    public static void addToSyveLixTab(java.util.function.Supplier<ItemStack> itemSupplier) {
        EXTRA_ITEMS.add(itemSupplier);
    }

    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> SYVELIX_TAB =
        TABS.register("syvelix_tab",
            () -> CreativeModeTab.builder()
                .title(Component.translatable("itemGroup.syvelix"))
                .withTabsBefore(CreativeModeTabs.COMBAT)
                .icon(() -> ModItems.SELL_BOX.get().getDefaultInstance())
                .displayItems((parameters, output) -> {
                    // The four fixed entries always come first; the loop below appends queued
                    // stacks after them.
                    output.accept(ModItems.SELL_BOX.get());
                    output.accept(ModItems.GOLD_COIN.get());
                    output.accept(ModItems.MONEY.get());
                    output.accept(ModItems.COIN_BAG.get());
                    for (java.util.function.Supplier<ItemStack> supplier : EXTRA_ITEMS) {
                        output.accept(supplier.get());
                    }
                })
                .build());
}
