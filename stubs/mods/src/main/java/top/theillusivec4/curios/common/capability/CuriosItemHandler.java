// Stand-in for Curios 9's curio inventory of an entity (top.theillusivec4.curios.common.capability
// .CurioInventoryCapability's handler): its slot types with their stacks, saved as a CompoundTag.
package top.theillusivec4.curios.common.capability;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandlerModifiable;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.common.CuriosRegistry;
import top.theillusivec4.curios.common.inventory.CurioStacksHandler;
import top.theillusivec4.curios.common.inventory.EquippedCurios;

public class CuriosItemHandler implements ICuriosItemHandler {
    private final Map<String, ICurioStacksHandler> curios = new LinkedHashMap<>();

    public CuriosItemHandler(List<CuriosRegistry.SlotType> slotTypes) {
        for (CuriosRegistry.SlotType type : slotTypes) {
            curios.put(type.identifier(), new CurioStacksHandler(type.identifier(), type.size()));
        }
    }

    @Override
    public Map<String, ICurioStacksHandler> getCurios() {
        return Collections.unmodifiableMap(curios);
    }

    @Override
    public Optional<ICurioStacksHandler> getStacksHandler(String identifier) {
        return Optional.ofNullable(curios.get(identifier));
    }

    @Override
    public IItemHandlerModifiable getEquippedCurios() {
        List<IItemHandlerModifiable> handlers = new ArrayList<>();
        for (ICurioStacksHandler handler : curios.values()) handlers.add(handler.getStacks());
        return new EquippedCurios(handlers);
    }

    /** {slot type: [{Slot: index, id, count, components}...]}, only the filled slots. */
    public CompoundTag save(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        for (ICurioStacksHandler handler : curios.values()) {
            ListTag list = new ListTag();
            for (int i = 0; i < handler.getSlots(); i++) {
                ItemStack stack = handler.getStacks().getStackInSlot(i);
                if (stack.isEmpty()) continue;
                CompoundTag slot = new CompoundTag();
                slot.putInt("Slot", i);
                list.add(stack.save(registries, slot));
            }
            tag.put(handler.getIdentifier(), list);
        }
        return tag;
    }

    /** Replaces the stacks with the saved ones; stacks of slot types or slots the entity no longer has are dropped. */
    public void load(HolderLookup.Provider registries, CompoundTag tag) {
        for (ICurioStacksHandler handler : curios.values()) {
            for (int i = 0; i < handler.getSlots(); i++) handler.getStacks().setStackInSlot(i, ItemStack.EMPTY);
            ListTag list = tag.getList(handler.getIdentifier(), Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag slot = list.getCompound(i);
                int index = slot.getInt("Slot");
                if (index < 0 || index >= handler.getSlots()) continue;
                handler.getStacks().setStackInSlot(index, ItemStack.parseOptional(registries, slot));
            }
        }
    }
}
