// Stand-in for Curios 9's top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler: the stacks of one slot
// type of an entity.
package top.theillusivec4.curios.api.type.inventory;

import net.neoforged.neoforge.items.IItemHandlerModifiable;

public interface IDynamicStackHandler extends IItemHandlerModifiable {
}
