// Stand-in for Minecraft 1.21.1's net.minecraft.world.phys.shapes.VoxelShape: a block's box, in block units (the
// stand-in keeps no geometry: nothing reads it).
package net.minecraft.world.phys.shapes;

public class VoxelShape {
    public VoxelShape(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
    }
}
