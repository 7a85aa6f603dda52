package com.syvelix.mod.util;

import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * Detects "variant" items (brew/wine items with per-stack quality levels) and reads/writes
 * their data: the brew level stored as a CUSTOM_DATA int, and the stack's component
 * compound as SNBT.
 */
public final class ItemVariantUtil {

    /** Custom-data int key holding the brew level. */
    public static final String BREW_LEVEL_KEY = "BrewLevel";

    /** Highest brew level: Ⅰ–Ⅵ. */
    public static final int BREW_MAX_LEVEL = 6;

    /** Chinese quality names for levels Ⅰ–Ⅵ (index = level-1). */
    public static final String[] BREW_QUALITY_NAMES = {"难以下咽", "劣质", "普通", "优质", "精酿", "典藏"};

    private ItemVariantUtil() {}

    /**
     * True if the item exposes per-stack brew/wine quality levels: either it has a
     * {@code getBrewLevel(ItemStack)} method, or its registry id belongs to a known brew
     * namespace or contains a known brew token at the start or end of its path.
     */
    public static boolean hasBrewLevel(Item item) {
        try {
            // getMethod sees only public methods, inherited ones included, and the return type is
            // not checked.
            item.getClass().getMethod("getBrewLevel", ItemStack.class);
            return true;
        } catch (NoSuchMethodException ignored) {
        }
        // Registry-id fallback limited to known brew mod families.
        ResourceLocation rl = BuiltInRegistries.ITEM.getKey(item);
        String ns = rl.getNamespace().toLowerCase();
        String path = rl.getPath().toLowerCase();
        for (String n : KNOWN_BREW_NAMESPACES) if (ns.equals(n)) return true;
        // Namespaces must match exactly, but path tokens match only at either end: "red_wine" and
        // "beer_mug" match, "fine_wine_bottle" does not.
        for (String tok : KNOWN_BREW_PATH_TOKENS) {
            if (path.startsWith(tok) || path.endsWith(tok) || path.equals(tok)) return true;
        }
        return false;
    }

    /** Known brew-mod namespaces whose items carry quality levels. */
    private static final String[] KNOWN_BREW_NAMESPACES = {
            "kaleidoscope_tavern", "winecraft", "brewery"
    };
    /** Registry-path tokens indicating an alcoholic-beverage item. */
    private static final String[] KNOWN_BREW_PATH_TOKENS = {
            "wine", "brew", "beer", "tavern", "spirits", "alcohol"
    };

    /** Create a stack of {@code item} carrying a custom-data BREW_LEVEL (clamped to 0..{@value #BREW_MAX_LEVEL}). */
    public static ItemStack withBrewLevel(Item item, int level) {
        // Clamp: 9 becomes 6 and -2 becomes 0; 0 is kept although it has no quality name.
        int lvl = Math.max(0, Math.min(BREW_MAX_LEVEL, level));
        ItemStack stack = new ItemStack(item);
        CustomData data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        // Edit a copy of the tag and set a new CustomData rather than changing the existing
        // component's tag.
        CompoundTag tag = data.copyTag();
        tag.putInt(BREW_LEVEL_KEY, lvl);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return stack;
    }

    /** Brew level stored in the stack's custom data, 0 if none. */
    public static int getBrewLevel(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return 0;
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) return 0;
        try {
            // getUnsafe reads the stored tag without copying; getInt yields 0 when the key is
            // absent or not numeric.
            return data.getUnsafe().getInt(BREW_LEVEL_KEY);
        } catch (Exception noLevel) {
            return 0;
        }
    }

    /** Parse an SNBT string into a compound, or null if it is blank or invalid. */
    public static CompoundTag parseSnbt(String snbt) {
        if (snbt == null || snbt.trim().isEmpty()) return null;
        try {
            return TagParser.parseTag(snbt);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * SNBT of the saved stack's "components" compound; "{}" when it has none, null when the
     * input is missing or saving fails.
     */
    public static String brewNbtSnbt(ItemStack stack, HolderLookup.Provider registries) {
        if (stack == null || stack.isEmpty() || registries == null) return null;
        try {
            // A non-compound save result throws here and, like any other save failure, yields
            // null.
            CompoundTag save = (CompoundTag) stack.save(registries);
            // A stack with no saved components yields "{}" through either branch.
            CompoundTag comps = save.contains("components") ? save.getCompound("components") : new CompoundTag();
            if (comps.isEmpty()) return "{}";
            return comps.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Build a stack of {@code item} with the given components compound applied. Falls back to a
     * plain stack when the compound is missing or empty, registries are null, or parsing fails.
     */
    public static ItemStack stackFromComponentsSnbt(Item item, CompoundTag componentsTag,
                                                     HolderLookup.Provider registries) {
        ItemStack stack = new ItemStack(item);
        if (componentsTag == null || componentsTag.isEmpty() || registries == null) return stack;
        try {
            CompoundTag stTag = new CompoundTag();
            // Wraps the compound in the {id, components} shape that ItemStack.parse decodes.
            stTag.putString("id", BuiltInRegistries.ITEM.getKey(item).toString());
            stTag.put("components", componentsTag);
            Optional<ItemStack> p = ItemStack.parse(registries, stTag);
            // A decode failure drops the components and returns the plain stack.
            if (!p.isPresent()) return stack;
            return p.get();
        } catch (Exception e) {
            return stack;
        }
    }

    /** Quality name for levels 1..6, or an empty string otherwise. */
    public static String brewQualityName(int level) {
        // Levels are 1-based, so level 1 reads index 0; level 0 and anything above 6 give an empty
        // string.
        if (level >= 1 && level <= BREW_MAX_LEVEL) return BREW_QUALITY_NAMES[level - 1];
        return "";
    }
}
