// Stand-in for NeoForge 21.1's net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent (mod bus).
package net.neoforged.neoforge.capabilities;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterCapabilitiesEvent extends Event implements IModBusEvent {
    /**
     * NeoForge types the provider on BE; the stand-in, built for Java 17, hands the provider a plain BlockEntity so
     * that the mod's {@code be instanceof TheBlockEntity x} patterns (legal on Java 21) compile here too.
     */
    public <T, C, BE extends BlockEntity> void registerBlockEntity(BlockCapability<T, C> capability,
            BlockEntityType<BE> blockEntityType, ICapabilityProvider<? super BlockEntity, C, T> provider) {
        capability.addProvider(blockEntityType, provider);
    }
}
