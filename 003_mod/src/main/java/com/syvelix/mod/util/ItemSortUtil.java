/*
 * Builds comparators that order entries, ignoring case, by display name, by full id, by mod then
 * name, or by a letter derived from the name's first character. The generic method takes accessor
 * functions so any type can be sorted, and itemComparator binds them to the item registry key and
 * the item's name.
 */
package com.syvelix.mod.util;

import java.util.Comparator;
import java.util.function.Function;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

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

        /**
         * Cycles in declaration order and wraps around, so FIRST_LETTER.next() returns NAME.
         */
        public SortMode next() {
            SortMode[] values = values();
            return values[(ordinal() + 1) % values.length];
        }
    }

    public static <T> Comparator<T> comparator(SortMode mode,
                                               Function<T, ResourceLocation> idFn,
                                               Function<T, String> nameFn) {
        return switch (mode) {
            case NAME -> (a, b) -> nameFn.apply(a).compareToIgnoreCase(nameFn.apply(b));
            // Compares the whole id string, so the namespace prefix decides the order before the
            // path does.
            case ID -> (a, b) -> idFn.apply(a).toString().compareToIgnoreCase(idFn.apply(b).toString());
            case MOD -> (a, b) -> {
                int cmp = idFn.apply(a).m_135827_().compareToIgnoreCase(idFn.apply(b).m_135827_());
                return cmp != 0 ? cmp : nameFn.apply(a).compareToIgnoreCase(nameFn.apply(b));
            };
            case FIRST_LETTER -> (a, b) -> {
                // 按拼音首字母排序
                String na = nameFn.apply(a);
                String nb = nameFn.apply(b);
                // An empty name is looked up as a space, so charAt(0) is never called on an empty
                // string.
                char fa = PinyinUtil.getFirstLetter(na.isEmpty() ? ' ' : na.charAt(0));
                char fb = PinyinUtil.getFirstLetter(nb.isEmpty() ? ' ' : nb.charAt(0));
                int cmp = Character.compare(fa, fb);
                // Names with equal first letters fall back to a case-insensitive comparison of the
                // full name.
                return cmp != 0 ? cmp : na.compareToIgnoreCase(nb);
            };
        };
    }

    /**
     * Creates a new ItemStack on every name lookup just to read the item's name.
     */
    public static Comparator<Item> itemComparator(SortMode mode) {
        return comparator(
                mode,
                BuiltInRegistries.f_257033_::m_7981_,
                item -> item.m_7626_(new ItemStack(item)).getString()
        );
    }
}
