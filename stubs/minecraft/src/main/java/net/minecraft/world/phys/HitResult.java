// Stand-in for Minecraft 1.21.1's net.minecraft.world.phys.HitResult.
package net.minecraft.world.phys;

public abstract class HitResult {
    /**
     * This stub drops location, so there is no counterpart to Minecraft's getLocation().
     */
    protected HitResult(Vec3 location) {
    }
}
