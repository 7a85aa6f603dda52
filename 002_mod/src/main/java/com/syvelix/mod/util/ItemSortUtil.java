/*
 * Provides a set of sort modes that the caller can cycle through, and builds a comparator for each
 * mode. The comparators use caller-supplied functions that give an object's id and its display
 * name. itemComparator connects these functions to the item registry key and the item's display
 * name.
 */
package com.syvelix.mod.util;

import java.util.Comparator;
import java.util.function.Function;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * 通用列表排序工具
 * 提供可循环切换的排序模式与对应的比较器
 */
public class ItemSortUtil {

    public enum SortMode {
        NAME("名称"),
        ID("ID"),
        MOD("模组"),
        FIRST_LETTER("首字母");

        private final String displayName;

        SortMode(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }

        public SortMode next() {
            SortMode[] values = values();
            // The modes wrap in declaration order, so FIRST_LETTER.next() gives NAME because (3 +
            // 1) % 4 is 0.
            return values[(ordinal() + 1) % values.length];
        }
    }

    /**
     * 创建通用排序比较器
     *
     * @param mode    排序模式
     * @param idFn    从对象获取 ResourceLocation（用于 ID/模组排序）
     * @param nameFn  从对象获取本地化名称字符串（用于名称排序）
     * @return 比较器
     */
    public static <T> Comparator<T> comparator(SortMode mode,
                                                Function<T, ResourceLocation> idFn,
                                                Function<T, String> nameFn) {
        // The functions are called anew on every comparison; nothing is cached between calls.
        return switch (mode) {
            case NAME -> (a, b) -> nameFn.apply(a).compareToIgnoreCase(nameFn.apply(b));
            case ID -> (a, b) -> idFn.apply(a).toString().compareToIgnoreCase(idFn.apply(b).toString());
            case MOD -> (a, b) -> {
                // The namespace is compared without regard to case, and ties are broken by the
                // display name.
                int cmp = idFn.apply(a).getNamespace().compareToIgnoreCase(idFn.apply(b).getNamespace());
                if (cmp != 0) return cmp;
                return nameFn.apply(a).compareToIgnoreCase(nameFn.apply(b));
            };
            case FIRST_LETTER -> (a, b) -> {
                String na = nameFn.apply(a), nb = nameFn.apply(b);
                // An empty name is passed to getFirstLetter as a space, and equal letters fall
                // back to comparing the whole name.
                char fa = PinyinUtil.getFirstLetter(na.isEmpty() ? ' ' : na.charAt(0));
                char fb = PinyinUtil.getFirstLetter(nb.isEmpty() ? ' ' : nb.charAt(0));
                int cmp = Character.compare(fa, fb);
                if (cmp != 0) return cmp;
                return na.compareToIgnoreCase(nb);
            };
        };
    }

    /**
     * 获取原版 Item 的排序比较器
     */
    public static Comparator<Item> itemComparator(SortMode mode) {
        // Each call builds a new ItemStack just to read the item's display name.
        return comparator(mode, BuiltInRegistries.ITEM::getKey, item -> item.getName(new ItemStack(item)).getString());
    }
}
