package com.syvelix.mod.util;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Client-side info sampling: never copies anything INTO the player inventory.
 *
 * Samples come from the creative-tab cache, overridden by stacks from the live
 * player inventory; unknown items yield an empty stack.
 */
public class ItemSampleStacks {

    /**
     * Rebuilt when empty or when the registry object changes. The check compares references, not
     * contents.
     */
    private static Map<Item, ItemStack> creativeCache = Map.of();
    private static HolderLookup.Provider cachedHolders = null;

    private ItemSampleStacks() {}

    /** Best-known sample per item: player inventory > creative tab. */
    public static Map<Item, ItemStack> snapshot() {
        // Copied so callers never mutate the cache. Player entries then overwrite creative ones.
        Map<Item, ItemStack> map = new HashMap<>(creativeSamples());
        collectPlayerInventory(map);
        return map;
    }

    /**
     * Each call builds a full snapshot. Unknown items fall back to ItemStack.f_41583_.
     */
    public static ItemStack of(Item item) {
        ItemStack s = snapshot().get(item);
        return s == null ? ItemStack.f_41583_ : s;
    }

    private static void collectPlayerInventory(Map<Item, ItemStack> out) {
        Minecraft mc = Minecraft.m_91087_();
        // With no player, only creative samples are returned.
        if (mc.f_91074_ == null) return;
        Inventory inv = mc.f_91074_.m_150109_();
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack stack = inv.m_8020_(i);
            // When several slots hold the same item, the last slot wins.
            if (!stack.m_41619_()) out.put(stack.m_41720_(), stack);
        }
    }

    private static Map<Item, ItemStack> creativeSamples() {
        Minecraft mc = Minecraft.m_91087_();
        // With no level, this returns an empty map and leaves the cache untouched.
        if (mc.f_91073_ == null) return Map.of();
        RegistryAccess access = mc.f_91073_.m_9598_();
        // An empty build result is retried on every call.
        if (creativeCache.isEmpty() || cachedHolders != access) {
            creativeCache = buildCreative(mc.f_91073_.m_246046_(), (HolderLookup.Provider) access);
            cachedHolders = (HolderLookup.Provider) access;
        }
        return creativeCache;
    }

    private static Map<Item, ItemStack> buildCreative(FeatureFlagSet features, HolderLookup.Provider holders) {
        // Populate tab display items, then scan. Everything guarded so a failing mod
        // generator can never block the catalog.
        try {
            // A failure here is swallowed, and scanning uses whatever the tabs already hold.
            CreativeModeTabs.m_269226_(features, true, holders);
        } catch (Throwable ignored) {
        }
        Map<Item, ItemStack> map = new HashMap<>();
        try {
            for (CreativeModeTab tab : CreativeModeTabs.m_257478_()) {
                for (ItemStack stack : tab.m_260957_()) {
                    // The first tab listing an item wins.
                    if (!stack.m_41619_()) map.putIfAbsent(stack.m_41720_(), stack.m_41777_());
                }
            }
        } catch (Throwable ignored) {
        }
        return map;
    }
}
