// Stand-in for Curios 9's top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler: one slot type of an
// entity's curio inventory (e.g. "charm") and its stacks.
package top.theillusivec4.curios.api.type.inventory;

public interface ICurioStacksHandler {
    String getIdentifier();

    int getSlots();

    IDynamicStackHandler getStacks();
}
