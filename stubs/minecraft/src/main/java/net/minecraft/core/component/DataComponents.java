// Stand-in for Minecraft 1.21.1's net.minecraft.core.component.DataComponents: the item data kinds SyveLix uses.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.WrittenBookContent;

public class DataComponents {
    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data", CustomData.CODEC);
    /**
     * Any int decodes here; the game's codec accepts only 1 to 99.
     */
    public static final DataComponentType<Integer> MAX_STACK_SIZE = register("max_stack_size", Codec.INT);
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name", ComponentSerialization.FLAT_CODEC);
    public static final DataComponentType<WrittenBookContent> WRITTEN_BOOK_CONTENT =
        register("written_book_content", WrittenBookContent.CODEC);

    private static <T> DataComponentType<T> register(String name, Codec<T> codec) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, name,
            DataComponentType.<T>builder().persistent(codec).build());
    }

    /** Loads the class, so every type above is registered. */
    public static void bootstrap() {
    }
}
