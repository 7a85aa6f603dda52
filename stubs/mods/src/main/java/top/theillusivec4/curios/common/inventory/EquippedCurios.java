// Stand-in for the handler Curios 9 returns from ICuriosItemHandler.getEquippedCurios(): every curio slot of an
// entity as one item handler (like NeoForge's CombinedInvWrapper), slot types one after the other.
package top.theillusivec4.curios.common.inventory;

import java.util.List;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

public class EquippedCurios implements IItemHandlerModifiable {
    private final List<? extends IItemHandlerModifiable> handlers;

    public EquippedCurios(List<? extends IItemHandlerModifiable> handlers) {
        this.handlers = List.copyOf(handlers);
    }

    /** The handler holding a combined slot, and the slot's index in it. */
    private record Place(IItemHandlerModifiable handler, int slot) {
    }

    private Place place(int slot) {
        int index = slot;
        if (index >= 0) {
            for (IItemHandlerModifiable handler : handlers) {
                if (index < handler.getSlots()) return new Place(handler, index);
                index -= handler.getSlots();
            }
        }
        throw new IndexOutOfBoundsException("Slot " + slot + " not in valid range - [0," + getSlots() + ")");
    }

    @Override
    public int getSlots() {
        int slots = 0;
        for (IItemHandlerModifiable handler : handlers) slots += handler.getSlots();
        return slots;
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        Place p = place(slot);
        return p.handler.getStackInSlot(p.slot);
    }

    @Override
    public void setStackInSlot(int slot, ItemStack stack) {
        Place p = place(slot);
        p.handler.setStackInSlot(p.slot, stack);
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        Place p = place(slot);
        return p.handler.insertItem(p.slot, stack, simulate);
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        Place p = place(slot);
        return p.handler.extractItem(p.slot, amount, simulate);
    }

    @Override
    public int getSlotLimit(int slot) {
        Place p = place(slot);
        return p.handler.getSlotLimit(p.slot);
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        Place p = place(slot);
        return p.handler.isItemValid(p.slot, stack);
    }
}
