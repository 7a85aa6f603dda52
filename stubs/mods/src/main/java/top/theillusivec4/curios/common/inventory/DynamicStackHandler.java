// Stand-in for Curios 9's top.theillusivec4.curios.common.inventory.DynamicStackHandler: the stacks of one slot
// type, one item a slot.
package top.theillusivec4.curios.common.inventory;

import net.neoforged.neoforge.items.ItemStackHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

public class DynamicStackHandler extends ItemStackHandler implements IDynamicStackHandler {
    public DynamicStackHandler(int size) {
        super(size);
    }

    @Override
    public int getSlotLimit(int slot) {
        return 1;
    }
}
