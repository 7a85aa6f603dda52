// Stand-in for Minecraft 1.21.1's net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Unlike Minecraft's packet, this record carries no block entity type.
 */
public record ClientboundBlockEntityDataPacket(BlockPos pos, CompoundTag tag) implements Packet<ClientGamePacketListener> {
    public static ClientboundBlockEntityDataPacket create(BlockEntity blockEntity) {
        RegistryAccess registries = blockEntity.getLevel() != null ? blockEntity.getLevel().registryAccess() : RegistryAccess.BUILTIN;
        return new ClientboundBlockEntityDataPacket(blockEntity.getBlockPos(), blockEntity.getUpdateTag(registries));
    }

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleBlockEntityData(this);
    }
}
