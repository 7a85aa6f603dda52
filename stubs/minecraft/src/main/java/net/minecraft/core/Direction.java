// Stand-in for Minecraft 1.21.1's net.minecraft.core.Direction: the six block faces.
package net.minecraft.core;

public enum Direction {
    DOWN("down", 0, -1, 0),
    UP("up", 0, 1, 0),
    NORTH("north", 0, 0, -1),
    SOUTH("south", 0, 0, 1),
    WEST("west", -1, 0, 0),
    EAST("east", 1, 0, 0);

    private final String name;
    private final int stepX;
    private final int stepY;
    private final int stepZ;

    Direction(String name, int stepX, int stepY, int stepZ) {
        this.name = name;
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
    }

    public Direction getOpposite() {
        return switch (this) {
            case DOWN -> UP;
            case UP -> DOWN;
            case NORTH -> SOUTH;
            case SOUTH -> NORTH;
            case WEST -> EAST;
            case EAST -> WEST;
        };
    }

    /** The horizontal direction an entity looking along this yaw (degrees, 0 = south) faces. */
    public static Direction fromYRot(double yRot) {
        int index = (int) Math.floor(yRot / 90.0 + 0.5) & 3;
        return new Direction[] {SOUTH, WEST, NORTH, EAST}[index];
    }

    public static Direction byName(String name) {
        for (Direction d : values()) if (d.name.equals(name)) return d;
        return null;
    }

    public int getStepX() {
        return stepX;
    }

    public int getStepY() {
        return stepY;
    }

    public int getStepZ() {
        return stepZ;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
