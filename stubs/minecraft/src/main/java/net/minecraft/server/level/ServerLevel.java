// Stand-in for Minecraft 1.21.1's net.minecraft.server.level.ServerLevel: the server's copy of a dimension, the
// one that changes. Chunks are loaded near players and around spawn; the level is saved as SNBT in the world folder.
package net.minecraft.server.level;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import org.jetbrains.annotations.Nullable;

public class ServerLevel extends Level {
    public static final int VIEW_DISTANCE = 10;
    public static final int SPAWN_CHUNK_RADIUS = 2;

    private final MinecraftServer server;
    private final Map<ChunkPos, LevelChunk> chunks = new LinkedHashMap<>();
    private final List<ServerPlayer> players = new ArrayList<>();
    private final List<Entity> entities = new ArrayList<>();
    private long dayTime;
    private long gameTime;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public List<ServerPlayer> players() {
        return players;
    }

    public void addPlayer(ServerPlayer player) {
        players.add(player);
    }

    public void removePlayer(ServerPlayer player) {
        players.remove(player);
    }

    @Override
    public long getDayTime() {
        return dayTime;
    }

    public void setDayTime(long time) {
        this.dayTime = time;
    }

    @Override
    public boolean hasChunk(int chunkX, int chunkZ) {
        // Loaded chunks are computed here: a square around chunk 0,0 and one of VIEW_DISTANCE
        // around each player; Minecraft asks its chunk source and centres spawn chunks on the
        // world spawn.
        if (Math.abs(chunkX) <= SPAWN_CHUNK_RADIUS && Math.abs(chunkZ) <= SPAWN_CHUNK_RADIUS) return true;
        for (ServerPlayer p : players) {
            ChunkPos c = p.chunkPosition();
            if (Math.abs(c.x - chunkX) <= VIEW_DISTANCE && Math.abs(c.z - chunkZ) <= VIEW_DISTANCE) return true;
        }
        return false;
    }

    @Override
    public LevelChunk getChunk(int chunkX, int chunkZ) {
        // Creates an empty chunk on first use; Minecraft loads it from disk or generates terrain.
        return chunks.computeIfAbsent(new ChunkPos(chunkX, chunkZ), pos -> new LevelChunk(this, pos));
    }

    /**
     * Unlike Minecraft, sends nothing to clients and updates no neighbours or light.
     */
    @Override
    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        LevelChunk chunk = getChunkAt(pos);
        BlockState old = chunk.getBlockState(pos);
        if (old == state) return false;
        chunk.setBlockStateRaw(pos, state);
        boolean blockChanged = old.getBlock() != state.getBlock();
        if (blockChanged) old.onRemove(this, pos, state, false);
        if (state.hasBlockEntity()) {
            BlockEntity be = chunk.getBlockEntity(pos);
            if (be == null) {
                be = ((EntityBlock) state.getBlock()).newBlockEntity(pos, state);
                if (be != null) addBlockEntity(be);
            } else {
                be.setBlockState(state);
            }
        }
        if (blockChanged) state.onPlace(this, pos, old, false);
        return true;
    }

    private void addBlockEntity(BlockEntity be) {
        be.setLevel(this);
        be.clearRemoved();
        getChunkAt(be.getBlockPos()).setBlockEntity(be);
        be.onLoad();
    }

    @Override
    public void playSound(@Nullable Player except, double x, double y, double z, SoundEvent sound, SoundSource source,
                          float volume, float pitch) {
        double range = volume > 1 ? 16 * volume : 16;
        for (ServerPlayer p : players) {
            if (p == except || p.distanceToSqr(x, y, z) > range * range) continue;
            p.connection.send(new ClientboundSoundPacket(sound, source, x, y, z, volume, pitch));
        }
    }

    @Override
    public boolean addFreshEntity(Entity entity) {
        entities.add(entity);
        return true;
    }

    public List<Entity> getAllEntities() {
        return entities;
    }

    /** One game tick: the mods' level tick events around the clock advancing. */
    public void tick() {
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(this));
        // dayTime advances every tick, ignoring the daylight-cycle game rule, and entities are
        // pruned but never ticked, unlike Minecraft.
        gameTime++;
        dayTime++;
        entities.removeIf(Entity::isRemoved);
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(this));
    }

    /**
     * Minecraft stores chunks in region files; here one SNBT file keeps blocks, block entities and
     * item entities, and other entities are not saved.
     */
    public void save(Path file) throws IOException {
        CompoundTag root = new CompoundTag();
        root.putLong("DayTime", dayTime);
        root.putLong("Time", gameTime);
        ListTag blocks = new ListTag();
        ListTag blockEntities = new ListTag();
        for (LevelChunk chunk : chunks.values()) {
            for (Map.Entry<BlockPos, BlockState> e : chunk.getBlockStates().entrySet()) {
                CompoundTag b = new CompoundTag();
                b.putInt("x", e.getKey().getX());
                b.putInt("y", e.getKey().getY());
                b.putInt("z", e.getKey().getZ());
                b.putString("Name", BuiltInRegistries.BLOCK.getKey(e.getValue().getBlock()).toString());
                CompoundTag props = new CompoundTag();
                for (Map.Entry<Property<?>, Comparable<?>> p : e.getValue().getValues().entrySet()) {
                    props.putString(p.getKey().getName(), nameOf(p.getKey(), p.getValue()));
                }
                if (!props.isEmpty()) b.put("Properties", props);
                blocks.add(b);
            }
            for (BlockEntity be : chunk.getBlockEntities().values()) {
                blockEntities.add(be.saveWithFullMetadata(registryAccess()));
            }
        }
        root.put("Blocks", blocks);
        root.put("BlockEntities", blockEntities);
        ListTag items = new ListTag();
        for (Entity entity : entities) {
            if (entity instanceof ItemEntity item && !item.isRemoved() && !item.getItem().isEmpty()) {
                CompoundTag t = new CompoundTag();
                t.putDouble("x", item.getX());
                t.putDouble("y", item.getY());
                t.putDouble("z", item.getZ());
                t.put("Item", item.getItem().save(registryAccess()));
                items.add(t);
            }
        }
        root.put("Items", items);
        Files.createDirectories(file.getParent());
        Files.writeString(file, root.toString(), StandardCharsets.UTF_8);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static String nameOf(Property property, Comparable value) {
        return property.getName(value);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void load(Path file) throws Exception {
        if (!Files.exists(file)) return;
        CompoundTag root = TagParser.parseTag(Files.readString(file, StandardCharsets.UTF_8));
        dayTime = root.getLong("DayTime");
        gameTime = root.getLong("Time");
        ListTag blocks = root.getList("Blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag b = blocks.getCompound(i);
            Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(b.getString("Name")));
            BlockState state = block.defaultBlockState();
            CompoundTag props = b.getCompound("Properties");
            for (Property property : block.getStateDefinition().getProperties()) {
                if (props.contains(property.getName(), Tag.TAG_STRING)) {
                    java.util.Optional value = property.getValue(props.getString(property.getName()));
                    if (value.isPresent()) state = state.setValue(property, (Comparable) value.get());
                }
            }
            BlockPos pos = new BlockPos(b.getInt("x"), b.getInt("y"), b.getInt("z"));
            getChunkAt(pos).setBlockStateRaw(pos, state);
        }
        ListTag bes = root.getList("BlockEntities", Tag.TAG_COMPOUND);
        for (int i = 0; i < bes.size(); i++) {
            CompoundTag t = bes.getCompound(i);
            BlockPos pos = new BlockPos(t.getInt("x"), t.getInt("y"), t.getInt("z"));
            BlockEntity be = BlockEntity.loadStatic(pos, getBlockState(pos), t, registryAccess());
            if (be != null) addBlockEntity(be);
        }
        ListTag items = root.getList("Items", Tag.TAG_COMPOUND);
        for (int i = 0; i < items.size(); i++) {
            CompoundTag t = items.getCompound(i);
            ItemStack stack = ItemStack.parseOptional(registryAccess(), t.getCompound("Item"));
            if (!stack.isEmpty()) entities.add(new ItemEntity(this, t.getDouble("x"), t.getDouble("y"), t.getDouble("z"), stack));
        }
    }
}
