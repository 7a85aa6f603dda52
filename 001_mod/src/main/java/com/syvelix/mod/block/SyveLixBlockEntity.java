/*
 * Runs a sell box: a 54-slot container whose goods are priced and turned into coins for the box's
 * owner. When sellItems runs, it prices every non-empty slot except the coin bag slot through
 * SyveLixConfig and clears the slots that sold. It pays into the bag up to 10,000,000 coins, then
 * to the owner's balance if the owner is a player in this level, or to their pending balance
 * otherwise, and writes a page into the receipt book slot. A static per-dimension set of loaded
 * box positions, kept by setLevel and setRemoved, lets server code visit boxes through
 * forEachLoadedSyveLix. Receipts for online owners collect in a static per-player map until
 * flushPendingReceipts sends them as a title and a framed chat message.
 */
package com.syvelix.mod.block;

import com.syvelix.mod.SyveLixMod;
import com.syvelix.mod.config.SyveLixConfig;
import com.syvelix.mod.item.CoinBagItem;
import com.syvelix.mod.network.ModPayloads;
import com.syvelix.mod.registry.ModBlockEntities;
import com.syvelix.mod.registry.ModItems;
import com.syvelix.mod.shop.SyveLixEconomy;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.jetbrains.annotations.Nullable;

public class SyveLixBlockEntity extends BlockEntity implements Container {
    /**
     * Slots 0 to 51 hold goods, slot 52 the receipt book and slot 53 the coin bag.
     */
    private static final int CONTAINER_SIZE = 54;
    
    /**
     * sellItems never sells this slot and pays into it when it holds a coin bag; setItem placing a
     * coin bag here also pulls in the owner's pending balance.
     */
    private static final int BAG_SLOT = 53;

    /**
     * appendReceiptToBook writes here only when the slot is empty or holds a written book, and
     * sanitizeStacks spills overflow only into slots below this index.
     */
    private static final int RECEIPT_BOOK_SLOT = 52;
    /**
     * Once the book has 100 pages, a sale still pays out but adds no page.
     */
    private static final int MAX_BOOK_PAGES = 100;

    /**
     * Upper bound for every stored stack, used by stackLimit, getSlotLimit, getMaxStackSize and
     * sanitizeStacks.
     */
    private static final int MAX_SAVEABLE_STACK = 99;

    /**
     * The handler below reads and writes this field directly, so the Container methods and the
     * item handler always see the same stacks, even after loadAdditional replaces the list.
     */
    private NonNullList<ItemStack> items = NonNullList.withSize(CONTAINER_SIZE, ItemStack.EMPTY);
    /**
     * Null means unowned: sellItems and tryCollectWithCoinBag then do nothing, and stillValid lets
     * any player use the box.
     */
    private UUID owner = null;
    private String ownerName = "";

    /**
     * Its overrides store into items instead of the handler's own internal list.
     */
    private ItemStackHandler itemHandler;

    public SyveLixBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SELL_BOX.get(), pos, state);
        initHandler();
    }

    // 各维度已加载的出货箱位置
    private static final Map<ResourceKey<Level>, Set<BlockPos>> LOADED_BOXES = new HashMap<>();
    /**
     * Caps the lines per receipt; item groups past the eighth get no line but are still counted in
     * the totals.
     */
    private static final int MAX_RECEIPT_LINES = 8;
    /**
     * Prefix of the chat receipt header, counted in the header's measured width.
     */
    private static final String RECEIPT_ICON = "📦 ";

    @Override
    public void setLevel(Level level) {
        super.setLevel(level);
        // Only server-side instances are registered, so client copies never appear in the
        // registry.
        if (level != null && !level.isClientSide) {
            LOADED_BOXES.computeIfAbsent(level.dimension(), k -> new HashSet<>()).add(this.worldPosition);
        }
    }

    @Override
    public void setRemoved() {
        // Drops the dimension's entry once its set is empty, so the map keeps no empty sets.
        if (this.level != null && !this.level.isClientSide) {
            Set<BlockPos> set = LOADED_BOXES.get(this.level.dimension());
            if (set != null) {
                set.remove(this.worldPosition);
                if (set.isEmpty()) LOADED_BOXES.remove(this.level.dimension());
            }
        }
        super.setRemoved();
    }

    /** 遍历指定维度已加载的出货箱，并移除已失效的位置。 */
    public static void forEachLoadedSyveLix(ServerLevel level, Consumer<SyveLixBlockEntity> action) {
        Set<BlockPos> set = LOADED_BOXES.get(level.dimension());
        if (set == null || set.isEmpty()) return;
        // Iterates over a copy because the loop removes stale positions from the set and the
        // action may change it.
        for (BlockPos pos : new ArrayList<>(set)) {
            // Positions in unloaded chunks are kept; they are pruned only when loaded and no
            // longer holding a sell box.
            if (!level.isLoaded(pos)) continue;
            if (level.getBlockEntity(pos) instanceof SyveLixBlockEntity syveLix) {
                action.accept(syveLix);
            } else {
                set.remove(pos);
            }
        }
        if (set.isEmpty()) LOADED_BOXES.remove(level.dimension());
    }

    /**
     * Empties the registry for every dimension; nothing else clears this static map.
     */
    public static void clearLoadedRegistry() {
        LOADED_BOXES.clear();
    }

    private void initHandler() {
        this.itemHandler = new ItemStackHandler(CONTAINER_SIZE) {
            @Override
            protected void onContentsChanged(int slot) {
                setChanged();
            }

            @Override
            public boolean isItemValid(int slot, ItemStack stack) {
                // Any item is accepted in any slot, including the book and bag slots.
                return true;
            }

            @Override
            public ItemStack getStackInSlot(int slot) {
                // Out-of-range slots read as empty instead of throwing.
                if (slot < 0 || slot >= items.size()) return ItemStack.EMPTY;
                return items.get(slot);
            }

            @Override
            public void setStackInSlot(int slot, ItemStack stack) {
                if (slot < 0 || slot >= items.size()) return;
                items.set(slot, clampStack(stack));
                onContentsChanged(slot);
            }

            @Override
            public int getSlots() {
                return CONTAINER_SIZE;
            }

            @Override
            public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
                if (slot < 0 || slot >= items.size() || stack.isEmpty()) return stack;
                // The per-item limit: a stack whose item allows 16 accepts at most 16, while one
                // allowing 64 accepts 64.
                int max = stackLimit(stack);
                ItemStack existing = items.get(slot);
                if (existing.isEmpty()) {
                    // Example: 20 items whose limit is 16 into an empty slot stores 16 and returns
                    // a copy holding the other 4.
                    int put = Math.min(stack.getCount(), max);
                    if (put <= 0) return stack;
                    if (!simulate) {
                        // Stores a copy, so the caller's stack is never held by the container.
                        items.set(slot, stack.copyWithCount(put));
                        onContentsChanged(slot);
                    }
                    return put >= stack.getCount() ? ItemStack.EMPTY : stack.copyWithCount(stack.getCount() - put);
                }
                // Merges only with the same item and components; if the existing stack already
                // meets or exceeds the limit, put is zero or less and the input comes back
                // unchanged.
                if (ItemStack.isSameItemSameComponents(existing, stack)) {
                    int space = max - existing.getCount();
                    int put = Math.min(stack.getCount(), space);
                    if (put <= 0) return stack;
                    if (!simulate) {
                        existing.grow(put);
                        onContentsChanged(slot);
                    }
                    // The remainder is cut from a copy, so the caller's stack is not modified.
                    ItemStack rem = stack.copy();
                    rem.shrink(put);
                    return rem.isEmpty() ? ItemStack.EMPTY : rem;
                }
                return stack;
            }

            @Override
            public ItemStack extractItem(int slot, int amount, boolean simulate) {
                if (slot < 0 || slot >= items.size()) return ItemStack.EMPTY;
                ItemStack existing = items.get(slot);
                if (existing.isEmpty()) return ItemStack.EMPTY;
                // The requested amount is not capped by the stack size, only by what the slot
                // holds.
                int take = Math.min(amount, existing.getCount());
                ItemStack out = existing.copy();
                out.setCount(take);
                if (!simulate) {
                    existing.shrink(take);
                    // Replaces the emptied stack with the EMPTY constant.
                    if (existing.isEmpty()) items.set(slot, ItemStack.EMPTY);
                    onContentsChanged(slot);
                }
                return out;
            }

        @Override
        public int getSlotLimit(int slot) {
            // Reports 99 for every slot, while insertItem applies the lower per-item limit from
            // stackLimit.
            return MAX_SAVEABLE_STACK;
        }
    };
    }

    /**
     * Takes the item's own maximum, caps it at 99 and never goes below 1; a maximum of 64 gives
     * 64, and a maximum of 0 gives 1.
     */
    private static int stackLimit(ItemStack stack) {
        return Math.max(1, Math.min(MAX_SAVEABLE_STACK, stack.getMaxStackSize()));
    }

    /**
     * Returns the same instance when it fits; otherwise returns a trimmed copy, and the excess is
     * not kept anywhere.
     */
    private static ItemStack clampStack(ItemStack stack) {
        if (stack.isEmpty()) return stack;
        int max = stackLimit(stack);
        if (stack.getCount() <= max) return stack;
        return stack.copyWithCount(max);
    }

    /**
     * Splits any stack above 99, the fixed cap rather than the per-item limit, into other goods
     * slots. Example: slot 5 holding 250 keeps 99 and leaves 151; the first empty slot gets 99,
     * the next matching or empty slot takes the remaining 52. Whatever finds no room is logged and
     * lost.
     */
    private void sanitizeStacks() {
        for (int i = 0; i < items.size(); i++) {
            ItemStack stack = items.get(i);
            if (stack.isEmpty() || stack.getCount() <= MAX_SAVEABLE_STACK) continue;

            int originalCount = stack.getCount();
            int remainder = originalCount - MAX_SAVEABLE_STACK;
            // The trimmed copy keeps the original item and components, as do the spill copies
            // below.
            items.set(i, stack.copyWithCount(MAX_SAVEABLE_STACK));

            // Stops before the book slot, so overflow never lands in the book or bag slots.
            for (int j = 0; j < RECEIPT_BOOK_SLOT && remainder > 0; j++) {
                if (j == i) continue;
                ItemStack target = items.get(j);
                if (target.isEmpty()) {
                    int add = Math.min(remainder, MAX_SAVEABLE_STACK);
                    items.set(j, stack.copyWithCount(add));
                    remainder -= add;
                } else if (ItemStack.isSameItemSameComponents(target, stack) && target.getCount() < MAX_SAVEABLE_STACK) {
                    int add = Math.min(remainder, MAX_SAVEABLE_STACK - target.getCount());
                    target.grow(add);
                    remainder -= add;
                }
            }

            // Count left after every goods slot was tried; only a log line records it.
            if (remainder > 0) {
                SyveLixMod.LOGGER.error(
                    "Sell box at {} had an unsaveable stack of {} x{}; {} item(s) could not be stored and were dropped",
                    worldPosition,
                    stack.getItem(),
                    originalCount,
                    remainder);
            }
        }
    }

    @Nullable
    public IItemHandler getItemHandler() {
        return itemHandler;
    }

    public UUID getOwner() {
        return owner;
    }

    public void setOwner(UUID owner) {
        this.owner = owner;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    /**
     * Shows the owner's pending balance in the name whenever it is positive; an unowned box uses
     * the plain name.
     */
    public Component getDisplayName() {
        int pending = owner != null ? SyveLixConfig.getPendingBalance(owner) : 0;
        if (pending > 0) {
            return Component.translatable("block.syvelix.sell_box_with_balance", String.valueOf(pending));
        }
        return Component.translatable("block.syvelix.sell_box");
    }

    /**
     * One receipt line, with count and value clamped to int.
     */
    public record SoldEntry(Component itemName, int count, int totalValue, ResourceLocation itemId) {}

    /**
     * Accumulates per item registry id in longs, so stacks of one item with different components
     * merge under the first stack's hover name.
     */
    private static final class SoldGroup {
        final Component itemName;
        final ResourceLocation itemId;
        long count = 0;
        long value = 0;

        SoldGroup(Component itemName, ResourceLocation itemId) {
            this.itemName = itemName;
            this.itemId = itemId;
        }
    }

    /**
     * All checks that can cancel the sale run before any slot changes: the int overflow check and
     * saving the pending balance for an absent owner. Only after both pass are slots cleared, the
     * bag filled, the online owner paid and the receipts recorded. A failed check leaves every
     * item in place.
     */
    public void sellItems() {
        if (level == null || level.isClientSide) return;
        if (owner == null) return;

        Map<ResourceLocation, SoldGroup> soldGroups = new LinkedHashMap<>();
        long totalValue = 0;
        int totalCount = 0;

        List<Integer> cleared = new ArrayList<>();
        for (int i = 0; i < CONTAINER_SIZE; i++) {
            // Only the bag slot is skipped; the receipt book slot is priced like any other slot.
            if (i == BAG_SLOT) continue;
            ItemStack stack = items.get(i);
            if (stack.isEmpty()) continue;

            // Stacks with a price of zero or less stay in their slots and do not count toward the
            // totals.
            int price = SyveLixConfig.getPrice(stack, level.registryAccess());
            if (price > 0) {
                long itemValue = (long) price * stack.getCount();
                totalValue += itemValue;
                totalCount += stack.getCount();

                ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
                SoldGroup group = soldGroups.get(itemId);
                if (group == null) {
                    group = new SoldGroup(stack.getHoverName(), itemId);
                    soldGroups.put(itemId, group);
                }
                group.count += stack.getCount();
                group.value += itemValue;

                cleared.add(i);
            }
        }

        // Nothing sellable, so nothing changes.
        if (totalValue <= 0 || totalCount <= 0) return;
        // Refuses payouts that would not fit in an int, before any item is touched.
        if (totalValue > Integer.MAX_VALUE) {
            SyveLixMod.LOGGER.error("Sell box payout {} exceeds int limit, sale cancelled (items kept) @ {}", totalValue, worldPosition);
            return;
        }

        List<SoldEntry> entries = new ArrayList<>();
        for (SoldGroup g : soldGroups.values()) {
            // Keeps the first eight groups in slot order; later groups are counted in the totals
            // but get no line.
            if (entries.size() >= MAX_RECEIPT_LINES) break;
            entries.add(new SoldEntry(g.itemName, (int) Math.min(g.count, Integer.MAX_VALUE), (int) Math.min(g.value, Integer.MAX_VALUE), g.itemId));
        }

        int intTotalValue = (int) totalValue;

        int bagFillAmount = 0;
        ItemStack bagStack = items.get(BAG_SLOT);
        // Anything other than a coin bag in this slot means every coin goes out as cash.
        boolean hasCoinBag = !bagStack.isEmpty() && bagStack.is(ModItems.COIN_BAG.get());

        if (hasCoinBag) {
            int currentBagCoins = CoinBagItem.getCoins(bagStack);
            // Example: a bag holding 9,999,500 coins and a sale of 1,200 gives 500 to the bag and
            // 700 as cash.
            int bagSpace = 10_000_000 - currentBagCoins;
            bagFillAmount = Math.min(intTotalValue, bagSpace);
        }

        int cashAmount = intTotalValue - bagFillAmount;

        // Only players in this level are found, so an owner who is elsewhere is handled like an
        // offline owner.
        Player ownerPlayer = level.getPlayerByUUID(owner);
        boolean ownerOnline = (ownerPlayer instanceof ServerPlayer);

        // The pending balance is credited first, so a failed save cancels the sale with no items
        // removed.
        if (!ownerOnline && cashAmount > 0) {
            if (!SyveLixConfig.addPendingBalance(owner, cashAmount)) {
                SyveLixMod.LOGGER.error("Pending balance save failed, sale cancelled (items kept) owner={} @ {}", owner, worldPosition);
                return;
            }
        }

        // Clears only the slots that were priced and sold.
        for (int i : cleared) items.set(i, ItemStack.EMPTY);
        if (hasCoinBag && bagFillAmount > 0) {
            // Writes into the stack that sits in the slot, so the new coin count stays in the box.
            int currentCoins = CoinBagItem.getCoins(bagStack);
            CoinBagItem.setCoins(bagStack, currentCoins + bagFillAmount);
        }

        // The receipt is queued for the next flushPendingReceipts call rather than sent at once.
        if (ownerPlayer instanceof ServerPlayer serverPlayer) {
            if (cashAmount > 0) {
                SyveLixEconomy.addBalance(serverPlayer, cashAmount);
                ModPayloads.sendBalanceToPlayer(serverPlayer);
            }
            level.playSound(null, worldPosition, SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 0.5f, 1.2f);
            sendOnlineReceipt(serverPlayer, entries, totalCount, intTotalValue, bagFillAmount, worldPosition);
        }

        // A book page is written whether or not the owner is present; the offline flag only
        // changes its wording.
        appendReceiptToBook(entries, intTotalValue, bagFillAmount, !ownerOnline);

        // setChanged marks the block entity for saving, and sync pushes the new contents to
        // clients.
        setChanged();
        sync();
    }

    /**
     * Gathers the receipts of every box and every sale for one player between two flushes.
     */
    private static final Map<UUID, PendingReceipt> pendingReceipts = new HashMap<>();

    private static final class PendingReceipt {
        final LinkedHashMap<ResourceLocation, SoldGroup> groups = new LinkedHashMap<>();
        /**
         * Records each box that filled a bag once, in first-seen order.
         */
        final LinkedHashSet<BlockPos> bagDepositPositions = new LinkedHashSet<>();
        long totalItems = 0;
        long totalValue = 0;

        /**
         * Applies the eight-line cap again, since several sales may have added more groups.
         */
        void sendTo(ServerPlayer player) {
            List<SoldEntry> merged = new ArrayList<>();
            for (SoldGroup g : groups.values()) {
                if (merged.size() >= MAX_RECEIPT_LINES) break;
                merged.add(new SoldEntry(g.itemName, (int) Math.min(g.count,Integer.MAX_VALUE), (int) Math.min(g.value,Integer.MAX_VALUE), g.itemId));
            }
            sendReceiptToPlayer(player, merged, totalItems, totalValue, new ArrayList<>(bagDepositPositions));
        }
    }

    /**
     * Players in this level get their receipt and leave the map. Players off the server are
     * dropped without a receipt. Entries for players online in another dimension stay queued for
     * the flush of that player's level.
     */
    public static void flushPendingReceipts(ServerLevel level) {
        if (pendingReceipts.isEmpty()) return;
        var iterator = pendingReceipts.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            UUID playerId = entry.getKey();
            Player player = level.getPlayerByUUID(playerId);

            if (player instanceof ServerPlayer serverPlayer) {
                iterator.remove();
                sendPendingSafely(entry.getValue(), serverPlayer);
            } else if (level.getServer() == null || level.getServer().getPlayerList().getPlayer(playerId) == null) {
                iterator.remove();
            }
        }
    }

    /**
     * The entry is already removed before sending, so a failing send loses that receipt but is
     * logged, and the flush goes on with the other players.
     */
    private static void sendPendingSafely(PendingReceipt pending, ServerPlayer player) {
        try {
            pending.sendTo(player);
        } catch (Exception e) {
            SyveLixMod.LOGGER.warn("Failed to send sell box receipt to {}", player.getName().getString(), e);
        }
    }

    /**
     * Merges one sale into the player's queued receipt by item id; totals cover all sold items,
     * including groups cut by the line cap.
     */
    private static void sendOnlineReceipt(ServerPlayer player, List<SoldEntry> mergedEntries,
                                         int totalItemCount, int totalValue,int bagDepositAmount,
                                         BlockPos boxPos) {
        PendingReceipt pending = pendingReceipts.computeIfAbsent(player.getUUID(), k -> new PendingReceipt());

        for (SoldEntry e : mergedEntries) {
            SoldGroup group = pending.groups.get(e.itemId());
            if (group == null) {
                group = new SoldGroup(e.itemName(), e.itemId());
                pending.groups.put(e.itemId(), group);
            }
            group.count += e.count();
            group.value += e.totalValue();
        }
        pending.totalItems += totalItemCount;
        pending.totalValue += totalValue;

        if (bagDepositAmount > 0) {
            // Stores an immutable copy, so a mutable position passed in cannot change the stored
            // value.
            pending.bagDepositPositions.add(boxPos.immutable());
        }
    }

    private static void sendReceiptToPlayer(ServerPlayer player, List<SoldEntry> mergedList,
                                            long totalItems, long totalValue, List<BlockPos> bagDepositPositions) {
        Component mainTitle = Component.literal("✦ ").append(Component.translatable("message.syvelix.receipt_title")).append(Component.literal(" ✦"))
            .withStyle(ChatFormatting.GREEN);
        Component subTitleLine = Component.translatable("message.syvelix.receipt_sold", totalItems)
            .append(Component.literal("  "))
            .append(Component.translatable("item.syvelix.gold_coin"))
            .append(Component.literal(" x" + totalValue))
            .withStyle(ChatFormatting.YELLOW);

        // Fade in 10 ticks, stay 60 and fade out 15; the subtitle goes before the title because
        // clients show it with the next title.
        player.connection.send(new ClientboundSetTitlesAnimationPacket(10, 60, 15));
        player.connection.send(new ClientboundSetSubtitleTextPacket(subTitleLine));
        player.connection.send(new ClientboundSetTitleTextPacket(mainTitle));

        Component receiptComp = buildReceiptChat(mergedList, totalValue, bagDepositPositions, "message.syvelix.receipt_header");
        player.displayClientMessage(receiptComp, false);
    }

    /**
     * Builds a plain-string twin of every styled line only to measure widths. The widest line sets
     * the width of the dash header and footer that frame the receipt.
     */
    private static MutableComponent buildReceiptChat(List<SoldEntry> mergedList, long totalValue,
                                                     List<BlockPos> bagDepositPositions, String headerKey) {
        // Falls back to fixed RGB values if the formatting has no color.
        int green = ChatFormatting.GREEN.getColor() != null ? ChatFormatting.GREEN.getColor() : 0x00AA00;
        int yellow = ChatFormatting.YELLOW.getColor() != null ? ChatFormatting.YELLOW.getColor() : 0xFFFF55;

        List<String> lineStrings = new ArrayList<>();
        List<MutableComponent> lineComponents = new ArrayList<>();

        for (SoldEntry e : mergedList) {
            String name = e.itemName().getString();
            String ls = "※ " + name + " x" + e.count() + "  ◆" + e.totalValue();
            lineStrings.add(ls);

            MutableComponent lc = Component.literal("※ ").withColor(green)
                    .append(e.itemName().copy().withColor(green))
                    .append(Component.literal(" x" + e.count()).withColor(yellow))
                    .append(Component.literal("  ◆" + e.totalValue()).withColor(yellow));
            lineComponents.add(lc);
        }

        ItemStack goldCoinStack = new ItemStack(ModItems.GOLD_COIN.get());
        String totalStr = Component.translatable("message.syvelix.receipt_total", totalValue).getString() + " " + goldCoinStack.getHoverName().getString();
        lineStrings.add(totalStr);
        lineComponents.add(Component.translatable("message.syvelix.receipt_total", totalValue).withColor(yellow)
                .append(Component.literal(" ").withColor(yellow))
                .append(goldCoinStack.getHoverName().copy().withColor(yellow)));

        if (!bagDepositPositions.isEmpty()) {
            StringBuilder coords = new StringBuilder();
            for (BlockPos pos : bagDepositPositions) {
                // Separates multiple box positions, each written as x y z.
                if (coords.length() > 0) coords.append("、");
                coords.append(pos.getX()).append(" ").append(pos.getY()).append(" ").append(pos.getZ());
            }
            String coordStr = coords.toString();
            String bagStr = Component.translatable("message.syvelix.receipt_bag_deposit", coordStr).getString();
            lineStrings.add(bagStr);
            lineComponents.add(Component.translatable("message.syvelix.receipt_bag_deposit", coordStr).withColor(green));
        }

        int contentWidth = 0;
        for (String s : lineStrings) {
            contentWidth = Math.max(contentWidth, visualWidth(s));
        }

        String headerRaw = RECEIPT_ICON + Component.translatable(headerKey).getString();
        Component headerComp = Component.literal(RECEIPT_ICON)
            .withStyle(s -> s.withColor(TextColor.fromRgb(0xFFFFFF)))
            .append(Component.translatable(headerKey).withColor(green));

        LineData headerLine = centeredLine(headerRaw, contentWidth);
        LineData footerLine = centeredLine("", contentWidth);

        MutableComponent result = Component.literal(headerLine.left).withColor(green)
                .append(headerComp)
                .append(Component.literal(headerLine.right).withColor(green));

        for (MutableComponent lc : lineComponents) {
            result = result.append(Component.literal("\n")).append(lc);
        }

        // Footer — visual counterpart to header
        result = result.append(Component.literal("\n"))
                .append(Component.literal(footerLine.left + footerLine.text + footerLine.right).withColor(green));

        return result;
    }

    private record LineData(String left, String text, String right) {}

    /**
     * Counts CJK ideographs, CJK punctuation, full-width forms and the em dash as width 2, and
     * every other char as 1; "x12" measures 3 and "—" measures 2.
     */
    private static int visualWidth(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= '\u4e00' && c <= '\u9fff') || (c >= '\u3000' && c <= '\u303f') ||
                (c >= '\uff00' && c <= '\uffef') || (c == '—')) {
                w += 2;
            } else {
                w += 1;
            }
        }
        return w;
    }

    private static String repeatDash(int count) {
        return "—".repeat(count);
    }

    /**
     * Example: target 20 and text width 6 leave 14, which gives 7 dashes of width 2, split 3 left
     * and 4 right. A remainder of 1 still gets one dash, and text at or past the target gets none.
     */
    private static LineData centeredLine(String text, int targetWidth) {
        int textW = visualWidth(text);
        int remaining = targetWidth - textW;
        if (remaining <= 0) return new LineData("", text, "");
        int dashW = visualWidth("—");
        int dashes = remaining / dashW;
        if (dashes < 1) dashes = 1;
        int left = dashes / 2;
        int right = dashes - left;
        return new LineData(repeatDash(left), text, repeatDash(right));
    }

    /**
     * Values outside 1 to 99 fall back to decimal digits; 10 gives 十, 13 gives 十三, 20 gives 二十 and
     * 47 gives 四十七.
     */
    private static String toChineseNumeral(int num) {
        if (num < 1 || num > 99) return String.valueOf(num);
        String[] digits = {"", "一", "二", "三", "四", "五", "六", "七", "八", "九"};
        if (num <= 10) {
            return num == 10 ? "十" : digits[num];
        }
        int tens = num / 10;
        int ones = num % 10;
        if (tens == 1) return "十" + digits[ones];
        return digits[tens] + "十" + (ones == 0 ? "" : digits[ones]);
    }

    /**
     * Builds a new written book from the existing pages plus one new page, with fixed title and
     * author, generation 0 and resolved set to true. It then replaces the slot's stack, so only
     * the page contents carry over. A slot holding anything but a written book or nothing gets no
     * page.
     */
    private void appendReceiptToBook(List<SoldEntry> mergedList, int totalValue,
                                      int bagGained, boolean ownerOffline) {
        if (level == null || level.isClientSide) return;

        // Numbered 1 for a new book, or for a written book that has no content component.
        MutableComponent pageText = Component.literal("收据" + toChineseNumeral(1));

        int pageNum = 1;
        ItemStack bookStack = items.get(RECEIPT_BOOK_SLOT);
        if (!bookStack.isEmpty() && !bookStack.is(Items.WRITTEN_BOOK)) return;
        if (!bookStack.isEmpty() && bookStack.is(Items.WRITTEN_BOOK)) {
            WrittenBookContent existing = bookStack.get(DataComponents.WRITTEN_BOOK_CONTENT);
            if (existing != null) {
                // The page number follows the existing page count; 100 existing pages makes it
                // 101, and then no page is added.
                pageNum = existing.pages().size() + 1;
                if (pageNum > MAX_BOOK_PAGES) return;
                pageText = Component.literal("收据" + toChineseNumeral(pageNum));
            }
        }

        // Local server time in ISO form, cut to minutes, with the T replaced by a space.
        String timeStr = LocalDateTime.now().toString().substring(0, 16).replace('T', ' ');
        pageText = pageText.append(Component.literal("\n时间: " + timeStr));
        for (SoldEntry e : mergedList) {
            pageText = pageText.append(Component.literal("\n"))
                    .append(e.itemName())
                    .append(Component.literal(" x" + e.count() + "  "))
                    .append(Component.literal("" + e.totalValue()));
        }
        pageText = pageText.append(Component.literal("\n"))
                .append(Component.literal("总收益 " + totalValue + " "))
                .append(new ItemStack(ModItems.GOLD_COIN.get()).getHoverName());

        String payoutStr;
        // Four wordings, chosen by whether the bag took coins and whether the owner was not found
        // in this level.
        if (bagGained > 0) {
            payoutStr = ownerOffline
                ? "货币已存入钱袋，其余将于上线后存入余额"
                : "货币已存入钱袋";
        } else {
            payoutStr = ownerOffline
                ? "货币将于上线后存入余额"
                : "货币已存入余额";
        }
        pageText = pageText.append(Component.literal("\n")).append(Component.literal(payoutStr));

        List<Filterable<Component>> pages;
        if (bookStack.isEmpty() || !bookStack.is(Items.WRITTEN_BOOK)) {
            pages = new ArrayList<>();
        } else {
            WrittenBookContent existing = bookStack.get(DataComponents.WRITTEN_BOOK_CONTENT);
            if (existing != null) {
                pages = new ArrayList<>(existing.pages());
            } else {
                pages = new ArrayList<>();
            }
        }
        pages.add(Filterable.passThrough(pageText));

        ItemStack newBook = new ItemStack(Items.WRITTEN_BOOK);
        // Title, author, generation 0, the page list and the resolved flag.
        WrittenBookContent content = new WrittenBookContent(
                Filterable.passThrough("收据"),
                "出货箱",
                0,
                pages,
                true
        );
        newBook.set(DataComponents.WRITTEN_BOOK_CONTENT, content);
        items.set(RECEIPT_BOOK_SLOT, newBook);

        setChanged();
    }
    
    /**
     * Moves the owner's pending balance into the given bag, changing that stack in place, up to
     * the 10,000,000 cap. Example: pending 3,000 with a bag holding 9,999,000 asks for 1,000, and
     * the bag gets whatever amount deductPendingBalance returns.
     */
    public boolean tryCollectWithCoinBag(ItemStack bag) {
        if (owner == null || bag.isEmpty() || level == null) return false;
        if (level.isClientSide) return false;
        
        int balance = SyveLixConfig.getPendingBalance(owner);
        if (balance <= 0) return false;
        
        int currentCoins = CoinBagItem.getCoins(bag);
        int space = 10_000_000 - currentCoins;
        if (space <= 0) return false;
        
        int actualDeducted = SyveLixConfig.deductPendingBalance(owner, space);
        
        // Nothing could be taken, so the bag is left unchanged.
        if (actualDeducted <= 0) return false;

        CoinBagItem.setCoins(bag, currentCoins + actualDeducted);
        syncAllForPlayer(owner);
        
        Player player = level.getPlayerByUUID(owner);
        if (player instanceof ServerPlayer sp) {
            sp.displayClientMessage(
                Component.translatable("message.syvelix.bag_collected", actualDeducted),
                false
            );
        }
        return true;
    }
    
    public void sync() {
        if (level != null && !level.isClientSide) {
            // Flag 3 both notifies neighbors and sends the update to clients.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }

    public static void syncAllForPlayer(UUID playerUuid) {
        // Intentionally does nothing.
    }

    @Override
    public void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        
        this.items = NonNullList.withSize(CONTAINER_SIZE, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag, this.items, registries);
        sanitizeStacks();
        
        if (tag.hasUUID("Owner")) {
            owner = tag.getUUID("Owner");
        }
        ownerName = tag.getString("OwnerName");
        
        initHandler();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        sanitizeStacks();
        ContainerHelper.saveAllItems(tag, items, registries);
        
        if (owner != null) {
            tag.putUUID("Owner", owner);
        }
        tag.putString("OwnerName", ownerName);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Sends the full saved state, items and owner included, to clients.
        CompoundTag tag = super.getUpdateTag(registries);
        saveAdditional(tag, registries);
        return tag;
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet's data comes from getUpdateTag.
        return ClientboundBlockEntityDataPacket.create(this);
    }
    
    @Override
    public int getContainerSize() {
        return CONTAINER_SIZE;
    }
    
    @Override
    public boolean isEmpty() {
        return items.stream().allMatch(ItemStack::isEmpty);
    }
    
    @Override
    public ItemStack getItem(int slot) {
        return items.get(slot);
    }
    
    @Override
    public ItemStack removeItem(int slot, int amount) {
        // Marks the box changed only when something was actually removed.
        ItemStack result = ContainerHelper.removeItem(items, slot, amount);
        if (!result.isEmpty()) {
            setChanged();
        }
        return result;
    }
    
    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        // Does not mark the box changed.
        return ContainerHelper.takeItem(items, slot);
    }
    
    @Override
    public void setItem(int slot, ItemStack stack) {
        // Clamps before storing; placing a coin bag in the bag slot at once pulls the owner's
        // pending balance into the stored stack.
        ItemStack clamped = clampStack(stack);
        items.set(slot, clamped);
        setChanged();

        if (slot == BAG_SLOT && !clamped.isEmpty() && clamped.is(ModItems.COIN_BAG.get())) {
            tryCollectWithCoinBag(clamped);
        }
    }
    
    @Override
    public boolean stillValid(Player player) {
        // Unowned boxes stay usable by anyone with no distance check; owned boxes only by the
        // owner within reach.
        if (owner == null) return true;
        return owner.equals(player.getUUID()) && Container.stillValidBlockEntity(this, player);
    }
    
    @Override
    public void clearContent() {
        // NonNullList clear fills every slot with EMPTY, so the list keeps its 54 slots.
        items.clear();
        setChanged();
    }

    @Override
    public int getMaxStackSize() {
        // Every slot reports the 99 cap, as getSlotLimit does.
        return MAX_SAVEABLE_STACK;
    }

    /**
     * Returns the live list, so writes through it skip clamping and setChanged.
     */
    public NonNullList<ItemStack> getItems() {
        return items;
    }
}
