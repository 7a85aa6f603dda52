// Stand-in for Minecraft 1.21.1's net.minecraft.world.inventory.ClickType.
package net.minecraft.world.inventory;

/**
 * Lacks QUICK_CRAFT, Minecraft's drag-to-spread click.
 */
public enum ClickType {
    PICKUP,
    QUICK_MOVE,
    SWAP,
    CLONE,
    THROW,
    PICKUP_ALL
}
