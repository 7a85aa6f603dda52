// Stand-in for NeoForge 21.1's net.neoforged.neoforge.capabilities.BlockCapability: a kind of service a block can
// offer (item handler, ...), with the providers registered for it.
package net.neoforged.neoforge.capabilities;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntityType;
import org.jetbrains.annotations.Nullable;

public final class BlockCapability<T, C> {
    private final Map<BlockEntityType<?>, ICapabilityProvider<?, C, T>> providers = new HashMap<>();

    private BlockCapability(ResourceLocation name) {
    }

    public static <T> BlockCapability<T, net.minecraft.core.Direction> createSided(ResourceLocation name, Class<T> typeClass) {
        return new BlockCapability<>(name);
    }

    void addProvider(BlockEntityType<?> type, ICapabilityProvider<?, C, T> provider) {
        // A second provider for the same type replaces the first. NeoForge keeps both and asks
        // them in registration order.
        providers.put(type, provider);
    }

    /** What the block entity offers, or null when none is registered for its type. */
    @Nullable
    @SuppressWarnings("unchecked")
    public T getCapability(net.minecraft.world.level.block.entity.BlockEntity be, C context) {
        ICapabilityProvider<Object, C, T> provider = (ICapabilityProvider<Object, C, T>) providers.get(be.getType());
        return provider == null ? null : provider.getCapability(be, context);
    }
}
