/*
 * Registers one creative-mode tab under "syvelix". Its icon is the sell box item. Its contents are
 * the four fixed ModItems entries, followed by any stacks that other code queued through
 * addToSyveLixTab. The registry key is built by hand from the "minecraft:creative_mode_tab"
 * location and passed to DeferredRegister.create.
 */
package com.syvelix.mod.registry;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

public class ModCreativeTabs {
    private static final net.minecraft.resources.ResourceKey<net.minecraft.core.Registry<CreativeModeTab>> CREATIVE_TAB_KEY =
        net.minecraft.resources.ResourceKey.m_135788_(new net.minecraft.resources.ResourceLocation("minecraft", "creative_mode_tab"));
    public static final DeferredRegister<CreativeModeTab> TABS = DeferredRegister.create(CREATIVE_TAB_KEY, "syvelix");

    /**
     * A shared static list that the tab's display callback reads on every run, so suppliers added
     * later still show up the next time the contents are built.
     */
    private static final List<java.util.function.Supplier<ItemStack>> extraItems = new ArrayList<>();

    /**
     * Duplicates are not filtered, so adding the same supplier twice lists its stack twice.
     */
    public static void addToSyveLixTab(java.util.function.Supplier<ItemStack> itemSupplier) {
        extraItems.add(itemSupplier);
    }

    public static final RegistryObject<CreativeModeTab> SYVELIX_TAB = TABS.register("syvelix_tab",
        () -> CreativeModeTab.builder()
            .m_257737_(() -> new ItemStack(ModItems.SELL_BOX.get()))
            .m_257941_(Component.m_237115_("itemGroup.syvelix"))
            .m_257501_((params, output) -> {
                output.m_246326_(ModItems.SELL_BOX.get());
                output.m_246326_(ModItems.GOLD_COIN.get());
                output.m_246326_(ModItems.COIN_BAG.get());
                output.m_246326_(ModItems.MONEY.get());
                // Each supplier is called every time the contents are generated, so it may hand
                // back a fresh stack each time. Extras follow the four fixed items in the order
                // they were added.
                for (java.util.function.Supplier<ItemStack> sup : extraItems) {
                    output.m_246342_(sup.get());
                }
            })
            .m_257652_());
}
