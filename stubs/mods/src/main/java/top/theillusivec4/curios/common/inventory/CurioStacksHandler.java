// Stand-in for Curios 9's top.theillusivec4.curios.common.inventory.CurioStacksHandler: one slot type of an
// entity's curio inventory.
package top.theillusivec4.curios.common.inventory;

import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

public class CurioStacksHandler implements ICurioStacksHandler {
    private final String identifier;
    private final DynamicStackHandler stacks;

    public CurioStacksHandler(String identifier, int size) {
        this.identifier = identifier;
        this.stacks = new DynamicStackHandler(size);
    }

    @Override
    public String getIdentifier() {
        return identifier;
    }

    @Override
    public int getSlots() {
        return stacks.getSlots();
    }

    @Override
    public IDynamicStackHandler getStacks() {
        return stacks;
    }
}
