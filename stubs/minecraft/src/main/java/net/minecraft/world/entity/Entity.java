// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.Entity: something in a level with an id, a position
// and a facing.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public abstract class Entity {
    protected UUID uuid = UUID.randomUUID();
    private Level level;
    private double x;
    private double y;
    private double z;
    private float yRot;
    private boolean shiftKeyDown;
    private boolean removed;

    protected Entity(Level level) {
        this.level = level;
    }

    public UUID getUUID() {
        return uuid;
    }

    public String getStringUUID() {
        return uuid.toString();
    }

    public Level level() {
        return level;
    }

    public RegistryAccess registryAccess() {
        return level.registryAccess();
    }

    @Nullable
    public MinecraftServer getServer() {
        return level.getServer();
    }

    public abstract Component getName();

    public Component getDisplayName() {
        return getName();
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public int getBlockX() {
        return (int) Math.floor(x);
    }

    public int getBlockZ() {
        return (int) Math.floor(z);
    }

    public ChunkPos chunkPosition() {
        return new ChunkPos(blockPosition());
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public Direction getDirection() {
        return Direction.fromYRot(yRot);
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    public double distanceToSqr(double px, double py, double pz) {
        double dx = x - px;
        double dy = y - py;
        double dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.x, other.y, other.z);
    }

    public boolean isRemoved() {
        return removed;
    }

    /**
     * Only sets the flag here, while the game also takes the entity out of its level.
     */
    public void discard() {
        removed = true;
    }

    public boolean isSpectator() {
        return false;
    }

    public void sendSystemMessage(Component message) {
    }

    /**
     * The source is always NEUTRAL and a silent entity still plays here, while the game uses the
     * entity's own sound source (PLAYERS for players) and plays nothing when it is silent.
     */
    public void playSound(SoundEvent sound, float volume, float pitch) {
        level.playSound(null, x, y, z, sound, net.minecraft.sounds.SoundSource.NEUTRAL, volume, pitch);
    }

    public void tick() {
    }
}
