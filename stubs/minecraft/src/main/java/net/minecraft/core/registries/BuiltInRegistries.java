// Stand-in for Minecraft 1.21.1's net.minecraft.core.registries.BuiltInRegistries: the game's registries, filled by
// the vanilla bootstrap and then by the mods' DeferredRegisters during loading.
package net.minecraft.core.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class BuiltInRegistries {
    private static final Map<ResourceKey<?>, MappedRegistry<?>> ALL = new LinkedHashMap<>();

    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = create(Registries.DATA_COMPONENT_TYPE, null);
    public static final Registry<SoundEvent> SOUND_EVENT = create(Registries.SOUND_EVENT, null);
    public static final Registry<Block> BLOCK = create(Registries.BLOCK, "air");
    public static final Registry<Item> ITEM = create(Registries.ITEM, "air");
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = create(Registries.BLOCK_ENTITY_TYPE, null);
    public static final Registry<MenuType<?>> MENU = create(Registries.MENU, null);
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = create(Registries.CREATIVE_MODE_TAB, null);

    private static <T> Registry<T> create(ResourceKey<? extends Registry<T>> key, String defaultId) {
        MappedRegistry<T> registry = new MappedRegistry<>(key,
            defaultId == null ? null : ResourceLocation.withDefaultNamespace(defaultId));
        ALL.put(key, registry);
        return registry;
    }

    @SuppressWarnings("unchecked")
    public static <E> Optional<Registry<E>> byKey(ResourceKey<? extends Registry<? extends E>> key) {
        return Optional.ofNullable((Registry<E>) ALL.get(key));
    }

    public static Iterable<MappedRegistry<?>> all() {
        return ALL.values();
    }

    /** Stops all further registration, as the game does once loading is done. */
    public static void freeze() {
        for (MappedRegistry<?> registry : ALL.values()) registry.freeze();
    }
}
