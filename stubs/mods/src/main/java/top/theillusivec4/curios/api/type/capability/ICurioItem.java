// Stand-in for Curios 9's top.theillusivec4.curios.api.type.capability.ICurioItem: how an item behaves as a curio
// (implemented by an item, or registered for one with CuriosApi.registerCurio). Every method has a default.
package top.theillusivec4.curios.api.type.capability;

import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.SlotContext;

public interface ICurioItem {
    /** Whether the stack may be put into the slot. */
    default boolean canEquip(SlotContext slotContext, ItemStack stack) {
        return true;
    }

    /** Whether the stack may be taken out of the slot. */
    default boolean canUnequip(SlotContext slotContext, ItemStack stack) {
        return true;
    }

    /** Whether right-clicking with the stack puts it into a free valid slot (Curios does it instead of the item). */
    default boolean canEquipFromUse(SlotContext slotContext, ItemStack stack) {
        return false;
    }

    /** Whether the stack acts as a curio at all. */
    default boolean hasCurioCapability(ItemStack stack) {
        return true;
    }
}
