// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.chunk.LevelChunk: the blocks and block entities of one
// 16x16 column (kept sparse: only non-air blocks are stored).
package net.minecraft.world.level.chunk;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

public class LevelChunk {
    private final ChunkPos pos;
    private final Map<BlockPos, BlockState> states;
    private final Map<BlockPos, BlockEntity> blockEntities;

    public LevelChunk(Level level, ChunkPos pos, Map<BlockPos, BlockState> states, Map<BlockPos, BlockEntity> blockEntities) {
        this.pos = pos;
        this.states = states;
        this.blockEntities = blockEntities;
    }

    public LevelChunk(Level level, ChunkPos pos) {
        this(level, pos, new LinkedHashMap<>(), new LinkedHashMap<>());
    }

    public ChunkPos getPos() {
        return pos;
    }

    public BlockState getBlockState(BlockPos pos) {
        return states.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    /** Stores the state; returns the previous one. */
    public BlockState setBlockStateRaw(BlockPos pos, BlockState state) {
        BlockState old = state.isAir() ? states.remove(pos) : states.put(pos.immutable(), state);
        return old == null ? Blocks.AIR.defaultBlockState() : old;
    }

    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() {
        // A read-only view here; Minecraft hands back the chunk's own map.
        return Collections.unmodifiableMap(blockEntities);
    }

    public Map<BlockPos, BlockState> getBlockStates() {
        return Collections.unmodifiableMap(states);
    }

    /**
     * Minecraft skips a block entity whose position holds no block-entity block, sets its level
     * and marks any replaced one removed; the stub only stores it.
     */
    public void setBlockEntity(BlockEntity be) {
        blockEntities.put(be.getBlockPos(), be);
    }

    @Nullable
    public BlockEntity removeBlockEntity(BlockPos pos) {
        return blockEntities.remove(pos);
    }

    /** The same stored column seen from another side (the client's level shares the server's blocks). */
    public LevelChunk viewFrom(Level other) {
        return new LevelChunk(other, pos, states, blockEntities);
    }
}
