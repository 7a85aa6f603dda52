package com.syvelix.mod.integration;

import com.syvelix.mod.SyveLixMod;
import com.syvelix.mod.shop.ShopEntry;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * JEI integration — detection-only.
 *
 * <p>Probes for JEI's presence and exposes a flag other classes
 * consult to decide whether to show JEI-specific UI hints, without
 * importing any mezz.jei class. Also keeps a client-side copy of
 * the shop entries for related-entry lookups.
 */
public class JEIIntegration {

    private static boolean jeiPresent = false;
    private static boolean initialized = false;

    // Shop data pushed to the client.
    private static final Map<String, List<ShopEntry>> clientShopCategories = new ConcurrentHashMap<>();
    // Flat copy for search lookups.
    private static List<ShopEntry> flatShopEntries = Collections.emptyList();

    /** Receive and store shop entries pushed to the client. */
    public static void onShopEntriesUpdated(Map<String, List<ShopEntry>> categories) {
        // The map is cleared first, so a null argument leaves no categories at all.
        clientShopCategories.clear();
        if (categories != null) {
            clientShopCategories.putAll(categories);
        }
        // Build the flat list once for lookups.
        List<ShopEntry> all = new ArrayList<>();
        for (List<ShopEntry> list : clientShopCategories.values()) {
            // Null category lists are skipped when flattening.
            if (list != null) all.addAll(list);
        }
        // A new unmodifiable list replaces the old one, so a lookup already iterating keeps the
        // previous snapshot.
        flatShopEntries = Collections.unmodifiableList(all);
    }

    /**
     * Probe for JEI's presence via {@link net.neoforged.fml.ModList}.
     * Leaves the flag {@code false} silently when the mod is absent.
     */
    public static void init() {
        // Only the first call probes; later calls return at once, even if the probe failed.
        if (initialized) return;
        initialized = true;
        try {
            // Throwable is caught so that an error raised during the lookup also reads as "JEI
            // absent".
            jeiPresent = ModList.get().isLoaded("jei");
        } catch (Throwable t) {
            // ModList unavailable or mod lookup failed — treat as absent.
            jeiPresent = false;
        }
        if (jeiPresent) {
            SyveLixMod.LOGGER.info("JEI detected, admin shop recipe hints enabled");
        }
    }

    public static boolean isJeiPresent() {
        return jeiPresent;
    }

    /**
     * Find other shop entries for the same item that differ in trade type,
     * price, quantity or entry type.
     */
    public static List<ShopEntry> findRelatedEntries(
            ShopEntry entry) {
        if (entry == null) return Collections.emptyList();
        String itemId = entry.itemId().toString();
        List<ShopEntry> related = new ArrayList<>();
        for (ShopEntry e : flatShopEntries) {
            // The entry itself is skipped by identity; an equal copy held as a different instance
            // goes on to the checks below.
            if (e == entry) continue;
            // Only entries for the same item count as related.
            if (!itemId.equals(e.itemId().toString())) continue;
            // Exclude only when all fields are identical (prevents same-item duplicate clicks).
            if (itemId.equals(e.itemId().toString())
                    && e.tradeType() == entry.tradeType()
                    && e.price() == entry.price()
                    && e.quantity() == entry.quantity()
                    && Objects.equals(e.entryType(), entry.entryType())) {
                continue;
            }
            // Same item with different trade metadata.
            related.add(e);
        }
        return related;
    }

    /**
     * Return a SyveLix gold coin ItemStack looked up through reflection.
     */
    public static ItemStack getCoinStack() {
        // Any failure, a field that is not a DeferredHolder, or a held value that is not an Item
        // falls through to the gold nugget. Each call builds a new one-item stack.
        try {
            Class<?> cls = Class.forName("com.syvelix.mod.registry.ModItems");
            Object goldCoin = cls.getField("GOLD_COIN").get(null);
            if (goldCoin instanceof DeferredHolder) {
                Object item = ((DeferredHolder<?, ?>) goldCoin).get();
                if (item instanceof Item itemCast) {
                    return new ItemStack(itemCast);
                }
            }
        } catch (Throwable ignored) {}
        // Vanilla fallback if ModItems loading fails.
        return new ItemStack(Items.GOLD_NUGGET);
    }
}
