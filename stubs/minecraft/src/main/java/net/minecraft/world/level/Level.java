// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.Level (with NeoForge's capability lookup): blocks,
// block entities, time, sounds and players of one dimension, seen from the server or from a client.
package net.minecraft.world.level;

import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.capabilities.BlockCapability;
import org.jetbrains.annotations.Nullable;

public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD =
        ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));

    public final boolean isClientSide;
    private final ResourceKey<Level> dimension;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public RegistryAccess registryAccess() {
        // Always the built-in registries here; Minecraft gives the world's own, datapack entries
        // included.
        return RegistryAccess.BUILTIN;
    }

    public FeatureFlagSet enabledFeatures() {
        return FeatureFlags.DEFAULT_FLAGS;
    }

    public abstract long getDayTime();

    @Nullable
    public abstract MinecraftServer getServer();

    public abstract List<? extends Player> players();

    @Nullable
    public Player getPlayerByUUID(UUID uuid) {
        for (Player p : players()) {
            if (p.getUUID().equals(uuid)) return p;
        }
        return null;
    }

    /** True when the chunk is loaded (near a player or in the spawn chunks). */
    public abstract boolean hasChunk(int chunkX, int chunkZ);

    public abstract LevelChunk getChunk(int chunkX, int chunkZ);

    public LevelChunk getChunkAt(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public boolean isLoaded(BlockPos pos) {
        return hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return getChunkAt(pos).getBlockState(pos);
    }

    @Override
    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        return getChunkAt(pos).getBlockEntity(pos);
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // The flags are ignored and every call goes through setBlockAndUpdate; in Minecraft the
        // flags choose neighbour updates and client syncing.
        return setBlockAndUpdate(pos, state);
    }

    public abstract boolean setBlockAndUpdate(BlockPos pos, BlockState state);

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity be = getChunkAt(pos).removeBlockEntity(pos);
        if (be != null) be.setRemoved();
    }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        if (dropBlock && !isClientSide) {
            // Drops one of the block's own item; Minecraft rolls the block's loot table instead.
            ItemStack drop = new ItemStack(state.getBlock().asItem());
            if (!drop.isEmpty()) Block.popResource(this, pos, drop);
        }
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    /**
     * Does nothing here; on a Minecraft server it sends the change to the clients watching that
     * chunk.
     */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    public void blockEntityChanged(BlockPos pos) {
    }

    public void playSound(@Nullable Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }

    public abstract void playSound(@Nullable Player except, double x, double y, double z, SoundEvent sound,
                                   SoundSource source, float volume, float pitch);

    public boolean addFreshEntity(Entity entity) {
        // Adds nothing and returns false, so drops from popResource never appear; Minecraft spawns
        // the entity.
        return false;
    }

    /** NeoForge: what the block at pos offers for this capability (e.g. its item handler). */
    @Nullable
    public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, @Nullable C context) {
        BlockEntity be = getBlockEntity(pos);
        // Only the block entity is asked here, so a block without one gives null; NeoForge also
        // asks providers registered for the block itself.
        return be == null ? null : capability.getCapability(be, context);
    }
}
