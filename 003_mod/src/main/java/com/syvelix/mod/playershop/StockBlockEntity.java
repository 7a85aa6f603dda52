package com.syvelix.mod.playershop;

import com.syvelix.mod.SyveLixMod;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

import org.jetbrains.annotations.Nullable;

public class StockBlockEntity extends BlockEntity implements Container {

    public static final Map<java.util.UUID, BlockPos> STOCK_POSITIONS = new HashMap<>();

    private static final int CONTAINER_SIZE = 54;
    private static final int MAX_SAVEABLE_STACK = 99;

    private NonNullList<ItemStack> items = NonNullList.m_122780_(CONTAINER_SIZE, ItemStack.f_41583_);
    private java.util.UUID owner = null;
    private String ownerName = "";
    private ItemStackHandler itemHandler;

    public StockBlockEntity(BlockPos pos, BlockState state) {
        super(PlayerShopRegistry.STOCK_BLOCK_ENTITY.get(), pos, state);
        initHandler();
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (owner != null) {
            STOCK_POSITIONS.put(owner, this.f_58858_);
        }
    }

    @Override
    public void m_7651_() {
        if (owner != null && STOCK_POSITIONS.get(owner) == this.f_58858_) {
            STOCK_POSITIONS.remove(owner);
        }
        super.m_7651_();
    }

    private void initHandler() {
        this.itemHandler = new ItemStackHandler(CONTAINER_SIZE) {
            @Override
            protected void onContentsChanged(int slot) {
                m_6596_();
            }

            @Override
            public boolean isItemValid(int slot, ItemStack stack) {
                return true;
            }

            @Override
            public ItemStack getStackInSlot(int slot) {
                if (slot < 0 || slot >= items.size()) {
                    return ItemStack.f_41583_;
                }
                return items.get(slot);
            }

            @Override
            public void setStackInSlot(int slot, ItemStack stack) {
                if (slot < 0 || slot >= items.size()) {
                    return;
                }
                items.set(slot, clampStack(stack));
                onContentsChanged(slot);
            }

            @Override
            public int getSlots() {
                return CONTAINER_SIZE;
            }

            @Override
            public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
                if (slot < 0 || slot >= items.size() || stack.m_41619_()) {
                    return stack;
                }

                int maxWeStillCanHold = stackLimit(stack);
                ItemStack existing = items.get(slot);

                if (existing.m_41619_()) {
                    int limit = Math.min(stack.m_41613_(), maxWeStillCanHold);
                    if (limit <= 0) {
                        return stack;
                    }
                    if (!simulate) {
                        items.set(slot, stack.m_255036_(limit));
                        onContentsChanged(slot);
                    }
                    return limit >= stack.m_41613_() ?
                            ItemStack.f_41583_ : stack.m_255036_(stack.m_41613_() - limit);
                }

                if (ItemStack.m_150942_(existing, stack)) {
                    int limit = Math.min(stack.m_41613_(), maxWeStillCanHold - existing.m_41613_());
                    if (limit > 0) {
                        if (!simulate) {
                            existing.m_41769_(limit);
                            onContentsChanged(slot);
                        }
                        ItemStack remaining = stack.m_41777_();
                        remaining.m_41774_(limit);
                        return remaining.m_41619_() ? ItemStack.f_41583_ : remaining;
                    }
                }

                return stack;
            }

            @Override
            public ItemStack extractItem(int slot, int amount, boolean simulate) {
                if (slot < 0 || slot >= items.size()) {
                    return ItemStack.f_41583_;
                }

                ItemStack stack = items.get(slot);
                if (stack.m_41619_()) {
                    return ItemStack.f_41583_;
                }

                int extract = Math.min(amount, stack.m_41613_());
                ItemStack result = stack.m_41777_();
                result.m_41764_(extract);

                if (!simulate) {
                    stack.m_41774_(extract);
                    if (stack.m_41619_()) {
                        items.set(slot, ItemStack.f_41583_);
                    }
                    onContentsChanged(slot);
                }

                return result;
            }

            @Override
            public int getSlotLimit(int slot) {
                return MAX_SAVEABLE_STACK;
            }
        };
    }

    private static int stackLimit(ItemStack stack) {
        return Math.max(1, Math.min(MAX_SAVEABLE_STACK, stack.m_41741_()));
    }

    private static ItemStack clampStack(ItemStack stack) {
        if (stack.m_41619_()) {
            return stack;
        }
        int limit = stackLimit(stack);
        return stack.m_41613_() > limit ? stack.m_255036_(limit) : stack;
    }

    /**
     * Splits any over-sized stacks into empty slots or matching stacks with room;
     * whatever still doesn't fit is logged and dropped.
     */
    private void sanitizeStacks() {
        for (int slot = 0; slot < items.size(); slot++) {
            ItemStack stack = items.get(slot);
            if (stack.m_41619_() || stack.m_41613_() <= MAX_SAVEABLE_STACK) {
                continue;
            }

            int excess = stack.m_41613_() - MAX_SAVEABLE_STACK;
            items.set(slot, stack.m_255036_(MAX_SAVEABLE_STACK));

            for (int other = 0; other < items.size() && excess > 0; other++) {
                if (other == slot) {
                    continue;
                }
                ItemStack target = items.get(other);
                if (target.m_41619_()) {
                    int move = Math.min(excess, MAX_SAVEABLE_STACK);
                    items.set(other, stack.m_255036_(move));
                    excess -= move;
                } else if (ItemStack.m_150942_(target, stack)
                        && target.m_41613_() < MAX_SAVEABLE_STACK) {
                    int move = Math.min(excess, MAX_SAVEABLE_STACK - target.m_41613_());
                    target.m_41769_(move);
                    excess -= move;
                }
            }

            if (excess > 0) {
                SyveLixMod.LOGGER.error(
                        "Stock at {} had an unsaveable stack of {} x{}; {} item(s) could not be "
                                + "stored and were dropped",
                        f_58858_,
                        stack.m_41720_(),
                        stack.m_41613_(),
                        excess);
            }
        }
    }

    @Nullable
    public IItemHandler getItemHandler() {
        return itemHandler;
    }

    public java.util.UUID getOwner() {
        return owner;
    }

    public void setOwner(java.util.UUID owner) {
        this.owner = owner;
        if (owner != null) {
            STOCK_POSITIONS.put(owner, this.f_58858_);
        }
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public net.minecraft.network.chat.Component getDisplayName() {
        net.minecraft.network.chat.Component base =
                net.minecraft.network.chat.Component.m_237115_("block.syvelix.stock");
        if (ownerName != null && !ownerName.isEmpty()) {
            return net.minecraft.network.chat.Component.m_237113_("")
                    .m_7220_(base)
                    .m_7220_(net.minecraft.network.chat.Component.m_237113_(" - " + ownerName));
        }
        return base;
    }

    /** Push an update packet to clients watching this block. */
    public void sync() {
        if (this.f_58857_ != null && !this.f_58857_.f_46443_) {
            // Server syncs to clients via block entity update packet.
            this.f_58857_.m_7260_(this.f_58858_, this.m_58900_(), this.m_58900_(), 3);
        }
    }

    @Override
    public void m_142466_(CompoundTag pTag) {
        super.m_142466_(pTag);
        items = NonNullList.m_122780_(CONTAINER_SIZE, ItemStack.f_41583_);
        ContainerHelper.m_18980_(pTag, items);
        sanitizeStacks(); // salvage any over-sized stacks
        if (pTag.m_128403_("Owner")) {
            owner = pTag.m_128342_("Owner");
            STOCK_POSITIONS.put(owner, this.f_58858_);
        }
        ownerName = pTag.m_128461_("OwnerName");
        initHandler();
    }

    @Override
    protected void m_183515_(CompoundTag pTag) {
        super.m_183515_(pTag);
        sanitizeStacks();
        ContainerHelper.m_18973_(pTag, items);
        if (owner != null) {
            pTag.m_128362_("Owner", owner);
        }
        pTag.m_128359_("OwnerName", ownerName);
    }

    @Override
    public CompoundTag m_5995_() {
        CompoundTag tag = super.m_5995_();
        m_183515_(tag);
        return tag;
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override
    public int m_6643_() {
        return CONTAINER_SIZE;
    }

    @Override
    public boolean m_7983_() {
        return items.stream().allMatch(ItemStack::m_41619_);
    }

    @Override
    public ItemStack m_8020_(int index) {
        return items.get(index);
    }

    @Override
    public ItemStack m_7407_(int index, int amount) {
        ItemStack result = ContainerHelper.m_18969_(items, index, amount);
        if (!result.m_41619_()) {
            m_6596_();
        }
        return result;
    }

    @Override
    public ItemStack m_8016_(int index) {
        return ContainerHelper.m_18966_(items, index);
    }

    @Override
    public void m_6836_(int index, ItemStack stack) {
        items.set(index, clampStack(stack));
        m_6596_();
    }

    @Override
    public boolean m_6542_(Player player) {
        if (owner == null) {
            return true;
        }
        return owner.equals(player.m_20148_())
                && Container.m_272074_(this, player);
    }

    @Override
    public void m_6211_() {
        items.clear();
        m_6596_();
    }

    @Override
    public int m_6893_() {
        return MAX_SAVEABLE_STACK;
    }
}
