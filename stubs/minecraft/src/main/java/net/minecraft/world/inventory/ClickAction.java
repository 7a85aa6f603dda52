// Stand-in for Minecraft 1.21.1's net.minecraft.world.inventory.ClickAction: left (primary) or right click.
package net.minecraft.world.inventory;

public enum ClickAction {
    PRIMARY,
    SECONDARY
}
