// Stand-in for Minecraft 1.21.1's net.minecraft.client.multiplayer.ClientLevel: the client's view of a dimension.
// The stand-in's client sees the server level's blocks and block entities directly (a loopback with no delay).
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import org.jetbrains.annotations.Nullable;

/**
 * Reads day time and chunk presence straight from the wrapped server level, caching one client
 * view per chunk position.
 */
public class ClientLevel extends Level {
    private final ServerLevel world;
    private final Minecraft minecraft;
    private final Supplier<List<? extends Player>> players;
    private final Map<ChunkPos, LevelChunk> views = new HashMap<>();

    public ClientLevel(ServerLevel world, Minecraft minecraft, Supplier<List<? extends Player>> players) {
        super(world.dimension(), true);
        this.world = world;
        this.minecraft = minecraft;
        this.players = players;
    }

    @Override
    public long getDayTime() {
        return world.getDayTime();
    }

    @Override
    @Nullable
    public MinecraftServer getServer() {
        return null;
    }

    @Override
    public List<? extends Player> players() {
        return players.get();
    }

    @Override
    public boolean hasChunk(int chunkX, int chunkZ) {
        return world.hasChunk(chunkX, chunkZ);
    }

    @Override
    public LevelChunk getChunk(int chunkX, int chunkZ) {
        LevelChunk chunk = world.getChunk(chunkX, chunkZ);
        return views.computeIfAbsent(chunk.getPos(), pos -> chunk.viewFrom(this));
    }

    @Override
    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        // Always false and leaves the block unchanged, unlike Minecraft, whose client level sets
        // the block locally.
        return false;
    }

    /** Plays a sound for this client's own player only (what the client predicts for itself). */
    @Override
    public void playSound(@Nullable Player except, double x, double y, double z, SoundEvent sound, SoundSource source,
                          float volume, float pitch) {
        if (except == minecraft.player) minecraft.playLocalSound(sound, volume, pitch);
    }
}
