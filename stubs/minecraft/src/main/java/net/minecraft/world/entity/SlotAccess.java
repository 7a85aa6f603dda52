// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.SlotAccess: access to the stack on the cursor, handed to
// an item a stack is clicked onto (nothing reads or writes through it in SyveLix).
package net.minecraft.world.entity;

/**
 * Empty here, unlike Minecraft's SlotAccess, which has get and set.
 */
public interface SlotAccess {
}
