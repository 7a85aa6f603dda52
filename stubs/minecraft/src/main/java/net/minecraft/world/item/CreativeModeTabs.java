// Stand-in for Minecraft 1.21.1's net.minecraft.world.item.CreativeModeTabs: the vanilla tabs and rebuilding every
// tab's contents.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.flag.FeatureFlagSet;

public class CreativeModeTabs {
    public static final ResourceKey<CreativeModeTab> BUILDING_BLOCKS = key("building_blocks");
    public static final ResourceKey<CreativeModeTab> INGREDIENTS = key("ingredients");
    public static final ResourceKey<CreativeModeTab> COMBAT = key("combat");

    private static ResourceKey<CreativeModeTab> key(String name) {
        return ResourceKey.create(Registries.CREATIVE_MODE_TAB, ResourceLocation.withDefaultNamespace(name));
    }

    /** Registers the vanilla tabs (called by the bootstrap). */
    public static void bootstrap() {
        // Each tab lists only a few items, far fewer than Minecraft's tabs do.
        register(BUILDING_BLOCKS, CreativeModeTab.builder().title(Component.translatable("itemGroup.buildingBlocks"))
            .icon(() -> new ItemStack(Items.STONE)).displayItems((p, out) -> {
                out.accept(Items.STONE);
                out.accept(Items.DIRT);
                out.accept(Items.COBBLESTONE);
                out.accept(Items.OAK_LOG);
                out.accept(Items.OAK_PLANKS);
                out.accept(Items.GLASS);
            }).build());
        register(INGREDIENTS, CreativeModeTab.builder().title(Component.translatable("itemGroup.ingredients"))
            .icon(() -> new ItemStack(Items.DIAMOND)).displayItems((p, out) -> {
                for (Item item : List.of(Items.COAL, Items.DIAMOND, Items.EMERALD, Items.IRON_INGOT, Items.GOLD_INGOT,
                    Items.GOLD_NUGGET, Items.STICK, Items.WHEAT, Items.PAPER, Items.BOOK)) {
                    out.accept(item);
                }
            }).build());
        register(COMBAT, CreativeModeTab.builder().title(Component.translatable("itemGroup.combat"))
            .icon(() -> new ItemStack(Items.DIAMOND_SWORD)).displayItems((p, out) -> {
                out.accept(Items.DIAMOND_SWORD);
                out.accept(Items.ARROW);
            }).build());
    }

    private static void register(ResourceKey<CreativeModeTab> key, CreativeModeTab tab) {
        Registry.register(BuiltInRegistries.CREATIVE_MODE_TAB, key.location(), tab);
    }

    public static List<CreativeModeTab> allTabs() {
        return new ArrayList<>(BuiltInRegistries.CREATIVE_MODE_TAB.stream().toList());
    }

    public static boolean tryRebuildTabContents(FeatureFlagSet features, boolean hasPermissions,
                                                HolderLookup.Provider holders) {
        // Rebuilds on every call and always returns true. Minecraft skips the rebuild and returns
        // false when the parameters match the last build.
        CreativeModeTab.ItemDisplayParameters params =
            new CreativeModeTab.ItemDisplayParameters(features, hasPermissions, holders);
        for (CreativeModeTab tab : BuiltInRegistries.CREATIVE_MODE_TAB) tab.buildContents(params);
        return true;
    }
}
