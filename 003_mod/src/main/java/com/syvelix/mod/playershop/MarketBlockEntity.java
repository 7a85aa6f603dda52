/*
 * Holds a player market's 54-slot inventory, its owner's UUID and display name, and exposes the
 * same `items` list three ways: the vanilla Container/WorldlyContainer methods, a Forge
 * ItemStackHandler, and server-side helpers that deposit sale proceeds and append receipt pages.
 * Slots 0–51 form the main goods area; slot 52 holds the receipt book and slot 53 the coin bag,
 * and automation is kept out of those two. Stacks are capped at 99, by clamping on the handler's
 * slot writes and on `m_6836_`, and by `sanitizeStacks` on every save and load. A static map from
 * owner UUID to block position is filled on load, on owner assignment and on tag load, and is
 * cleared on removal.
 */
package com.syvelix.mod.playershop;

import com.syvelix.mod.SyveLixMod;
import com.syvelix.mod.registry.ModItems;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

import org.jetbrains.annotations.Nullable;

/**
 * 玩家市场容器：54 个物品槽（主货/库存区 52 个槽 + 账本 1 个 + 钱袋 1 个）+ 1 个 UUID。
 */
public class MarketBlockEntity extends BlockEntity implements WorldlyContainer {
    /**
     * Every slot index derives from this size: 0–51 are goods, 52 is the book and 53 the bag.
     */
    static final int CONTAINER_SIZE = 54;

    /** 主货区以外的两个特殊槽（账本、钱袋），不对自动化开放 */
    public static final int BAG_SLOT = CONTAINER_SIZE - 1;
    /**
     * Equals 52, which matches the literal 52 used by the deposit and overflow loops and by
     * SLOTS_FOR_FACE as the end of the goods area.
     */
    public static final int RECEIPT_BOOK_SLOT = CONTAINER_SIZE - 2;
    /**
     * 普通库存槽所能保存的真正最大数量；每个物品槽的真实上限卡在该值。
     */
    private static final int MAX_SAVEABLE_STACK = 99;

    /** UUID -> 市场位置。仅记录已加载的市场，放置/加载/移除时维护 */
    public static final Map<UUID, BlockPos> MARKET_POSITIONS = new HashMap<>();

    /**
     * The one backing list shared by the handler and the Container methods; the handler reads it
     * through the field, so replacing the list on load is seen by both.
     */
    private NonNullList<ItemStack> items = NonNullList.m_122780_(CONTAINER_SIZE, ItemStack.f_41583_);
    /**
     * Stays null for an unowned market: then any player passes the access check and no map entry
     * is made.
     */
    private UUID owner;
    /** 拥有者名称，用于显示 */
    private String ownerName = "";

    /**
     * Created in the constructor and again after every tag load.
     */
    private ItemStackHandler itemHandler;

    public MarketBlockEntity(BlockPos pos, BlockState state) {
        super(PlayerShopRegistry.MARKET_BLOCK_ENTITY.get(), pos, state);
        initHandler();
    }

    /**
     * Re-registers an owned market once it is loaded; a later put for the same owner replaces any
     * earlier position.
     */
    @Override
    public void onLoad() {
        super.onLoad();
        if (owner != null) {
            MARKET_POSITIONS.put(owner, f_58858_);
        }
    }

    @Override
    public void m_7651_() {
        // The entry is removed only when the stored value is this entity's own position object (a
        // reference comparison), so an entry holding some other position object for the same owner
        // survives.
        if (owner != null && MARKET_POSITIONS.get(owner) == f_58858_) {
            MARKET_POSITIONS.remove(owner);
        }
        super.m_7651_();
    }

    private void initHandler() {
        itemHandler = new ItemStackHandler(CONTAINER_SIZE) {
            @Override
            protected void onContentsChanged(int slot) {
                m_6596_();
            }

            @Override
            public boolean isItemValid(int slot, ItemStack stack) {
                // Same slot rules as the Container validity check further down.
                if (slot == BAG_SLOT) return stack.m_150930_(ModItems.COIN_BAG.get());
                if (slot == RECEIPT_BOOK_SLOT) return stack.m_150930_(Items.f_42615_);
                return true;
            }

            @Override
            public ItemStack getStackInSlot(int slot) {
                if (slot < 0 || slot >= items.size()) return ItemStack.f_41583_;
                return items.get(slot);
            }

            @Override
            public void setStackInSlot(int slot, ItemStack stack) {
                if (slot < 0 || slot >= items.size()) return;
                // Clamps to the per-item limit before storing, then reports the change.
                items.set(slot, clampStack(stack));
                onContentsChanged(slot);
            }

            @Override
            public int getSlots() {
                return CONTAINER_SIZE;
            }

            @Override
            public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
                // 账本/钱袋槽不接受通用物品注入
                if (slot == RECEIPT_BOOK_SLOT || slot == BAG_SLOT) return stack;
                if (slot < 0 || slot >= items.size() || stack.m_41619_()) return stack;
                // The cap is the smaller of 99 and the item's own limit, so an item whose own
                // limit is 64 gets 64 here.
                int maxStackSize = stackLimit(stack);
                ItemStack existing = items.get(slot);
                if (existing.m_41619_()) {
                    int insertCount = Math.min(stack.m_41613_(), maxStackSize);
                    if (insertCount <= 0) return stack;
                    if (!simulate) {
                        items.set(slot, stack.m_255036_(insertCount));
                        onContentsChanged(slot);
                    }
                    // Returns empty when everything fit, otherwise the uninserted part; a
                    // simulated call reports the same result without touching the slot.
                    return insertCount >= stack.m_41613_() ? ItemStack.f_41583_ : stack.m_255036_(stack.m_41613_() - insertCount);
                }

                // Only a stack the library check accepts as the same item and tag can be merged;
                // anything else is returned whole.
                if (!ItemStack.m_150942_(existing, stack)) return stack;
                // Example: existing 50, limit 64, incoming 30 gives space 14, inserts 14 and
                // returns 16.
                int space = maxStackSize - existing.m_41613_();
                int insertCount = Math.min(stack.m_41613_(), space);
                if (insertCount <= 0) return stack;
                if (!simulate) {
                    existing.m_41769_(insertCount);
                    onContentsChanged(slot);
                }
                // Works on a copy so the caller's stack is never shrunk.
                ItemStack remainder = stack.m_41777_();
                remainder.m_41774_(insertCount);
                return remainder.m_41619_() ? ItemStack.f_41583_ : remainder;
            }

            @Override
            public ItemStack extractItem(int slot, int amount, boolean simulate) {
                // 账本/钱袋槽不暴露给通用传输
                if (slot == RECEIPT_BOOK_SLOT || slot == BAG_SLOT) return ItemStack.f_41583_;
                if (slot < 0 || slot >= items.size()) return ItemStack.f_41583_;
                ItemStack existing = items.get(slot);
                if (existing.m_41619_()) return ItemStack.f_41583_;
                // Asking for more than the slot holds returns the whole stack; a real extraction
                // then sets the slot to the empty stack.
                int extractCount = Math.min(amount, existing.m_41613_());
                ItemStack result = existing.m_41777_();
                result.m_41764_(extractCount);
                if (!simulate) {
                    existing.m_41774_(extractCount);
                    if (existing.m_41619_()) {
                        items.set(slot, ItemStack.f_41583_);
                    }
                    onContentsChanged(slot);
                }
                return result;
            }

            @Override
            public int getSlotLimit(int slot) {
                // Reports 99 for every slot, but insertItem still stops at the per-item limit.
                return MAX_SAVEABLE_STACK;
            }
        };
    }

    private static int stackLimit(ItemStack stack) {
        // Never below 1; if the item's own limit is 64 the result is 64, and anything above 99 is
        // cut to 99.
        return Math.max(1, Math.min(MAX_SAVEABLE_STACK, stack.m_41741_()));
    }

    private static ItemStack clampStack(ItemStack stack) {
        if (stack.m_41619_()) return stack;
        int maxStackSize = stackLimit(stack);
        // Returns the same instance when within the limit, otherwise a stack trimmed to the limit.
        return stack.m_41613_() > maxStackSize ? stack.m_255036_(maxStackSize) : stack;
    }

    /** 将历史数据或外部容器接口遗留的不安全堆叠拆分到真实安全上限内。 */
    private void sanitizeStacks() {
        // Checks only against 99, not the item's own limit. Example: 250 in one slot keeps 99,
        // leaving 151 to spread.
        for (int slot = 0; slot < items.size(); slot++) {
            ItemStack stack = items.get(slot);
            if (stack.m_41619_() || stack.m_41613_() <= MAX_SAVEABLE_STACK) continue;

            int excess = stack.m_41613_() - MAX_SAVEABLE_STACK;
            items.set(slot, stack.m_255036_(MAX_SAVEABLE_STACK));
            // Overflow goes only into goods slots 0–51, skipping the source slot; empty slots take
            // up to 99 and matching stacks are topped up to 99.
            for (int i = 0; i < 52 && excess > 0; i++) {
                if (i == slot) continue;
                ItemStack target = items.get(i);
                if (target.m_41619_()) {
                    int moved = Math.min(excess, MAX_SAVEABLE_STACK);
                    items.set(i, stack.m_255036_(moved));
                    excess -= moved;
                } else if (ItemStack.m_150942_(target, stack)
                        && target.m_41613_() < MAX_SAVEABLE_STACK) {
                    int moved = Math.min(excess, MAX_SAVEABLE_STACK - target.m_41613_());
                    target.m_41769_(moved);
                    excess -= moved;
                }
            }
            // Whatever excess is still left after the loop is not written to any slot; only this
            // log line records it.
            if (excess > 0) {
                SyveLixMod.LOGGER.error("Market at {} had an unsaveable stack of {} x{}; {} item(s) could not be stored and were dropped",
                        f_58858_, stack.m_41720_(), stack.m_41613_(), excess);
            }
        }
    }

    @Nullable public IItemHandler getItemHandler() { return itemHandler; }

    public UUID getOwner() { return owner; }

    /**
     * Registering here keeps the map current for a newly placed market before any reload.
     */
    public void setOwner(UUID owner) {
        this.owner = owner;
        if (owner != null) {
            MARKET_POSITIONS.put(owner, f_58858_);
        }
    }

    public String getOwnerName() { return ownerName; }
    public void setOwnerName(String name) { this.ownerName = name; }

    /**
     * With a non-empty owner name the result reads as the translated block name followed by " - "
     * and the name; otherwise just the translated name.
     */
    public Component getDisplayName() {
        Component base = Component.m_237115_("block.syvelix.market");
        if (ownerName != null && !ownerName.isEmpty()) {
            return Component.m_237113_("").m_7220_(base).m_7220_(Component.m_237113_(" - " + ownerName));
        }
        return base;
    }

    /** 卖出回款入金：按物品身份合并进主货区 */
    public void depositEarnedItem(ItemStack stack) {
        // Runs only on the server with a level present; an empty stack is ignored.
        if (f_58857_ == null || f_58857_.f_46443_ || stack.m_41619_()) return;

        // First pass tops up matching goods stacks to 99; the second fills empty goods slots.
        // Example: 150 with one matching stack at 80 adds 19, then 99 and 32 go into two empty
        // slots.
        int remaining = stack.m_41613_();
        // 先合并已有同物品堆叠
        for (int i = 0; i < 52 && remaining > 0; i++) {
            ItemStack existing = items.get(i);
            if (!existing.m_41619_() && ItemStack.m_150942_(existing, stack)) {
                int space = MAX_SAVEABLE_STACK - existing.m_41613_();
                if (space <= 0) continue;
                int move = Math.min(remaining, space);
                existing.m_41769_(move);
                remaining -= move;
            }
        }
        // 再放入空槽
        for (int i = 0; i < 52 && remaining > 0; i++) {
            if (items.get(i).m_41619_()) {
                int move = Math.min(remaining, MAX_SAVEABLE_STACK);
                items.set(i, stack.m_255036_(move));
                remaining -= move;
            }
        }
        m_6596_();
        // Sends the new contents to clients right after marking the entity changed.
        sync();

        if (remaining > 0) {
            // 主货区全满：余量掉落在商店处而非传播异常
            SyveLixMod.LOGGER.error("Market at {} is full; {} x{} could not be stored", f_58858_, remaining, stack.m_41720_());
            // Leftover is spawned above the block's centre (x+0.5, y+1, z+0.5).
            Containers.m_18992_(f_58857_, f_58858_.m_123341_() + 0.5, f_58858_.m_123342_() + 1.0, f_58858_.m_123343_() + 0.5, stack.m_255036_(remaining));
        }
    }

    /** 往账本写收据（最多 100 页，超出丢弃最旧页） */
    public void writeReceipt(String playerName, String receiptText) {
        // Server side only, like the deposit.
        if (f_58857_ == null || f_58857_.f_46443_) return;

        // Keeps the first 16 characters of the local time's text form, the date and hours:minutes,
        // with the 'T' swapped for a space.
        String time = LocalDateTime.now().toString().substring(0, 16).replace("T", " ");
        MutableComponent page = Component.m_237113_("交易收据");
        page = page.m_7220_(Component.m_237113_("\n时间: " + time));
        page = page.m_7220_(Component.m_237113_("\n玩家: " + playerName));
        page = page.m_7220_(Component.m_237113_("\n详情: " + receiptText));

        ListTag pagesTag = new ListTag();
        // Existing pages are read only when the book slot holds the expected item; otherwise the
        // new book starts with this page alone and replaces the slot's content.
        ItemStack existing = items.get(RECEIPT_BOOK_SLOT);
        if (!existing.m_41619_() && existing.m_150930_(Items.f_42615_)) {
            CompoundTag existingTag = existing.m_41783_();
            if (existingTag != null && existingTag.m_128441_("pages")) {
                // 8 = 字符串标签类型
                pagesTag = existingTag.m_128437_("pages", 8);
            }
        }

        // Keeps at most 100 pages: at 100 the oldest is dropped before the append, so the count
        // stays 100.
        if (pagesTag.size() >= 100) {
            pagesTag.remove(0);
        }
        pagesTag.add(StringTag.m_129297_(Component.Serializer.m_130703_(page)));

        // A new book is built on each call; only the page list is carried over from the old one.
        ItemStack book = new ItemStack(Items.f_42615_);
        CompoundTag bookTag = book.m_41784_();
        bookTag.m_128359_("title", "市场收据");
        bookTag.m_128359_("author", "市场");
        bookTag.m_128344_("resolved", (byte) 1);
        bookTag.m_128365_("pages", pagesTag);

        items.set(RECEIPT_BOOK_SLOT, book);
        // Marks the change but does not call sync.
        m_6596_();
    }

    public void sync() {
        if (f_58857_ == null || f_58857_.f_46443_) return;
        // Sends the current state as both old and new to push this entity's data to clients.
        f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
    }

    // ==================== 存档读写 ====================

    @Override
    protected void m_183515_(CompoundTag tag) {
        // Sanitizes first so no saved stack exceeds 99; all 54 slots are written, and the owner
        // key is omitted when there is no owner.
        super.m_183515_(tag);
        sanitizeStacks();
        ContainerHelper.m_18973_(tag, items);
        if (owner != null) tag.m_128362_("Owner", owner);
        tag.m_128359_("OwnerName", ownerName);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // A fresh list means any slot missing from the tag stays empty instead of keeping old
        // contents.
        items = NonNullList.m_122780_(CONTAINER_SIZE, ItemStack.f_41583_);
        ContainerHelper.m_18980_(tag, items);
        sanitizeStacks();
        if (tag.m_128403_("Owner")) {
            owner = tag.m_128342_("Owner");
            // Loading a saved owner also registers the position in the shared map.
            MARKET_POSITIONS.put(owner, f_58858_);
        }
        ownerName = tag.m_128461_("OwnerName");
        // Handler references obtained earlier keep pointing at the previous handler object.
        initHandler();
    }

    @Override
    public CompoundTag m_5995_() {
        // Appends the full save data, items and owner included, for the client copy.
        CompoundTag tag = super.m_5995_();
        m_183515_(tag);
        return tag;
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    // ==================== Container 实现 ====================

    @Override public int m_6643_() { return CONTAINER_SIZE; }
    /**
     * True only if all 54 slots, book and bag included, are empty.
     */
    @Override public boolean m_7983_() { return items.stream().allMatch(ItemStack::m_41619_); }
    @Override public ItemStack m_8020_(int slot) { return items.get(slot); }

    @Override
    public ItemStack m_7407_(int slot, int amount) {
        // Marks the entity changed only when something was actually removed.
        ItemStack result = ContainerHelper.m_18969_(items, slot, amount);
        if (!result.m_41619_()) m_6596_();
        return result;
    }

    @Override
    public ItemStack m_8016_(int slot) {
        // No change is reported here.
        return ContainerHelper.m_18966_(items, slot);
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        // Clamped like the handler's slot write, but no slot validity check runs here.
        items.set(slot, clampStack(stack));
        m_6596_();
    }

    @Override
    public boolean m_6542_(Player player) {
        // An unowned market is open to anyone; an owned one requires the matching UUID and the
        // shared Container check.
        if (owner == null) return true;
        return owner.equals(player.m_20148_()) && Container.m_272074_(this, player);
    }

    @Override
    public boolean m_7013_(int slot, ItemStack stack) {
        if (slot == BAG_SLOT) return stack.m_150930_(ModItems.COIN_BAG.get());
        if (slot == RECEIPT_BOOK_SLOT) return stack.m_150930_(Items.f_42615_);
        return true;
    }

    // ==================== WorldlyContainer 实现 ====================

    private static final int[] SLOTS_FOR_FACE;

    static {
        // Indices 0–51 only, so the book and bag slots are absent from every face.
        int[] slots = new int[52];
        for (int i = 0; i < 52; i++) slots[i] = i;
        SLOTS_FOR_FACE = slots;
    }

    @Override
    public int[] m_7071_(Direction side) {
        // The same array instance is returned for every side.
        return SLOTS_FOR_FACE;
    }

    @Override
    public boolean m_7155_(int slot, ItemStack stack, @Nullable Direction dir) {
        // 两个特殊槽（账本/钱袋）只给专用代码写入，不暴露给自动化
        if (slot == BAG_SLOT || slot == RECEIPT_BOOK_SLOT) return false;
        // Goods slots fall back to the general validity rule, which accepts any item.
        return m_7013_(slot, stack);
    }

    @Override
    public boolean m_7157_(int slot, ItemStack stack, Direction dir) {
        // Automation may pull from any goods slot from any side.
        if (slot == BAG_SLOT || slot == RECEIPT_BOOK_SLOT) return false;
        return true;
    }

    @Override
    public void m_6211_() {
        // Empties all 54 slots, book and bag included; owner and name are untouched.
        items.clear();
        m_6596_();
    }

    @Override
    public int m_6893_() {
        // Matches the cap used everywhere else in this class.
        return MAX_SAVEABLE_STACK;
    }
}
