/*
 * Builds a map from items to sample stacks by combining creative-tab contents with the local
 * player's inventory. The creative part is cached and rebuilt only when the cache is empty or the
 * level's registry access is a different object. snapshot copies that cache and then writes
 * inventory stacks over it, so a held stack replaces the creative sample for the same item.
 */
package com.syvelix.mod.util;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.HolderLookup;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Client-side lookup of "representative" ItemStacks for items.
 *
 * Sources:
 *  - creative-mode tabs, cached and rebuilt when the registry access changes,
 *  - the player inventory, which overrides the creative samples.
 */
public class ItemSampleStacks {

    /**
     * snapshot copies this map before adding inventory entries, so those entries never end up in
     * the cache.
     */
    private static Map<Item, ItemStack> creativeCache = Map.of();
    private static HolderLookup.Provider cachedHolders;

    private ItemSampleStacks() {}

    /** A fresh sample-stack map: creative tabs + current held inventory (inventory wins). */
    public static Map<Item, ItemStack> snapshot() {
        Map<Item, ItemStack> map = new HashMap<>(creativeSamples());
        collectPlayerInventory(map);
        return map;
    }

    /** A representative ItemStack of the given item, or {@link ItemStack#EMPTY} if none is known. */
    public static ItemStack of(Item item) {
        // Each call builds a full snapshot, so repeated lookups rescan the whole inventory.
        ItemStack s = snapshot().get(item);
        return s == null ? ItemStack.EMPTY : s;
    }

    private static void collectPlayerInventory(Map<Item, ItemStack> out) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        Inventory inv = mc.player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            // Later slots overwrite earlier ones, so the highest-index slot holding an item
            // supplies its sample.
            if (!stack.isEmpty()) out.put(stack.getItem(), stack);
        }
    }

    private static Map<Item, ItemStack> creativeSamples() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return Map.of();
        HolderLookup.Provider holders = mc.level.registryAccess();
        // The provider is compared by identity, and an empty cache is rebuilt on every call, so a
        // build that yielded nothing is retried.
        if (!creativeCache.isEmpty() && cachedHolders == holders) return creativeCache;

        creativeCache = buildCreative(mc.level.enabledFeatures(), holders);
        cachedHolders = holders;
        return creativeCache;
    }

    private static Map<Item, ItemStack> buildCreative(FeatureFlagSet features, HolderLookup.Provider holders) {
        try {
            // A rebuild failure is ignored, and the loop below reads whatever contents the tabs
            // already hold.
            CreativeModeTabs.tryRebuildTabContents(features, true, holders);
        } catch (Throwable ignored) {
        }
        Map<Item, ItemStack> map = new HashMap<>();
        try {
            for (CreativeModeTab tab : CreativeModeTabs.allTabs()) {
                for (ItemStack stack : tab.getDisplayItems()) {
                    // putIfAbsent keeps the first stack seen in tab order, and copying keeps
                    // cached stacks separate from the tab lists.
                    if (!stack.isEmpty()) map.putIfAbsent(stack.getItem(), stack.copy());
                }
            }
        } catch (Throwable ignored) {
        }
        // If iteration throws, the entries gathered so far are still returned and cached.
        return map;
    }
}
