/*
 * Runs a sell box: a 54-slot inventory that turns priced items into coins for its owner. sellItems
 * empties every priced slot except the bag slot and totals the value. The total fills a coin bag
 * in the bag slot first, and the rest goes to the owner's balance if online or to a pending
 * balance if offline. Each sale also appends a page to a receipt book kept in a fixed slot. The
 * Container methods and the item-handler view read and write the same item list.
 */
package com.syvelix.mod.block;

import com.syvelix.mod.config.SyveLixConfig;
import com.syvelix.mod.item.CoinBagItem;
import com.syvelix.mod.network.ModPayloads;
import com.syvelix.mod.registry.ModBlockEntities;
import com.syvelix.mod.registry.ModItems;
import com.syvelix.mod.shop.SyveLixEconomy;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceLocation;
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
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.jetbrains.annotations.Nullable;

public class SyveLixBlockEntity extends BlockEntity implements Container {
    /**
     * Slot count for both the Container interface and the item handler; slots run 0 to 53.
     */
    private static final int CONTAINER_SIZE = 54;
    /**
     * Last slot, reserved for a coin bag; sales skip it, and the handler and the placement/take
     * checks refuse it.
     */
    private static final int BAG_SLOT = 53;
    /**
     * Slot holding the generated receipt book; a non-receipt item here stops receipts from being
     * written.
     */
    private static final int RECEIPT_BOOK_SLOT = 52;
    /**
     * Page cap for the receipt book; a sale whose page would be number 101 gets no page.
     */
    private static final int MAX_BOOK_PAGES = 100;
    private NonNullList<ItemStack> items = NonNullList.withSize(CONTAINER_SIZE, ItemStack.EMPTY);
    private UUID owner = null;
    private String ownerName = "";
    /**
     * Rebuilt by initHandler after every load, so callers should fetch it again rather than keep
     * an old reference.
     */
    private ItemStackHandler itemHandler;

    public SyveLixBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SELL_BOX.get(), pos, state);
        initHandler();
    }

    private void initHandler() {
        // Handler view backed directly by this block entity's item list
        itemHandler = new ItemStackHandler(CONTAINER_SIZE) {
            @Override
            protected void onContentsChanged(int slot) {
                // Every handler mutation goes through here, so the block entity is marked dirty
                // and gets saved.
                setChanged();
            }

            @Override
            public boolean isItemValid(int slot, ItemStack stack) {
                return slot != BAG_SLOT;
            }

            @Override
            public ItemStack getStackInSlot(int slot) {
                // Out-of-range slots read as empty instead of throwing, unlike getItem below.
                if (slot < 0 || slot >= items.size()) return ItemStack.EMPTY;
                return items.get(slot);
            }

            @Override
            public void setStackInSlot(int slot, ItemStack stack) {
                if (slot < 0 || slot >= items.size()) return;
                items.set(slot, stack);
                onContentsChanged(slot);
            }

            @Override
            public int getSlots() {
                return CONTAINER_SIZE;
            }

            @Override
            public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
                // Invalid slots and the bag slot hand the whole stack back unchanged, meaning
                // nothing was inserted.
                if (slot < 0 || slot >= items.size()) return stack;
                if (!isItemValid(slot, stack)) return stack;
                ItemStack existing = items.get(slot);
                // An empty slot takes a copy of the whole stack at once; the slot limit is not
                // checked on this path.
                if (existing.isEmpty()) {
                    if (!simulate) {
                        items.set(slot, stack.copy());
                        onContentsChanged(slot);
                    }
                    return ItemStack.EMPTY;
                }
                if (ItemStack.isSameItemSameComponents(existing, stack)) {
                    // Limited by the remaining room under the 1,000,000 slot limit; for example
                    // 999,990 held and 64 offered gives canInsert 10 and returns 54.
                    int canInsert = Math.min(stack.getCount(), getSlotLimit(slot) - existing.getCount());
                    if (canInsert > 0) {
                        if (!simulate) {
                            existing.grow(canInsert);
                            onContentsChanged(slot);
                        }
                        // The remainder is computed even when simulating, so callers learn how
                        // much would be left over without changing the slot.
                        ItemStack remaining = stack.copy();
                        remaining.shrink(canInsert);
                        return remaining.isEmpty() ? ItemStack.EMPTY : remaining;
                    }
                }
                return stack;
            }

            @Override
            public ItemStack extractItem(int slot, int amount, boolean simulate) {
                if (slot < 0 || slot >= items.size()) return ItemStack.EMPTY;
                // The bag cannot be pulled out through the handler, which matches the refusal in
                // isItemValid.
                if (slot == BAG_SLOT) return ItemStack.EMPTY;
                ItemStack existing = items.get(slot);
                if (existing.isEmpty()) return ItemStack.EMPTY;

                // Asking for more than the slot holds returns only what is there, as a copy with
                // the requested count.
                int toExtract = Math.min(amount, existing.getCount());
                ItemStack extracted = existing.copy();
                extracted.setCount(toExtract);

                if (!simulate) {
                    existing.shrink(toExtract);
                    // Drained slots are reset to the shared EMPTY stack rather than left holding a
                    // zero-count stack.
                    if (existing.isEmpty()) {
                        items.set(slot, ItemStack.EMPTY);
                    }
                    onContentsChanged(slot);
                }
                return extracted;
            }

            @Override
            public int getSlotLimit(int slot) {
                // Far above the vanilla stack size, so one slot can hold a large pile of a single
                // item.
                return 1000000;
            }
        };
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

    public Component getDisplayName() {
        // Pending balance is only looked up for owned boxes; an unowned box always shows the plain
        // name.
        int pending = owner != null ? SyveLixConfig.getPendingBalance(owner) : 0;
        if (pending > 0) {
            return Component.translatable("block.syvelix.sell_box_with_balance", String.valueOf(pending));
        }
        return Component.translatable("block.syvelix.sell_box");
    }

    /**
     * One line of a receipt; totalValue is clamped to int range.
     */
    public record SoldEntry(Component itemName, int count, int totalValue, ResourceLocation itemId) {}

    /**
     * Server only and owned only; returns early with the inventory untouched otherwise.
     */
    public void sellItems() {
        if (level == null || level.isClientSide) return;
        if (owner == null) return;

        List<SoldEntry> soldEntries = new ArrayList<>();
        long totalValue = 0;
        int soldCount = 0;

        // Slot index runs 0 to 53 with the bag slot skipped; the receipt book slot is priced like
        // any other item.
        for (int i = 0; i < CONTAINER_SIZE; i++) {
            if (i == BAG_SLOT) continue;
            ItemStack stack = items.get(i);
            if (stack.isEmpty()) continue;

            // Items with no positive price stay in the box and do not count toward the sale.
            int price = SyveLixConfig.getPrice(stack.getItem());
            if (price <= 0) continue;

            // Computed in long so price times count cannot overflow; for example a price of 5 on a
            // stack of 1,000,000 gives 5,000,000.
            long stackValue = (long) price * stack.getCount();
            totalValue += stackValue;
            soldCount += stack.getCount();

            // Only the first eight priced stacks go onto the receipt, but every priced stack is
            // counted, paid for and removed.
            if (soldEntries.size() < 8) {
                ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
                soldEntries.add(new SoldEntry(stack.getHoverName(), stack.getCount(), (int) Math.min(stackValue, Integer.MAX_VALUE), itemId));
            }

            // Stacks are cleared as they are priced, so a later early return still leaves them
            // removed.
            items.set(i, ItemStack.EMPTY);
        }

        // Covers the case where no slot had a priced item; nothing is paid and no receipt is
        // written.
        if (totalValue <= 0 || soldCount <= 0) return;

        // The long total is capped at Integer.MAX_VALUE before being split between the bag and the
        // balance.
        int value = (int) Math.min(totalValue, Integer.MAX_VALUE);

        // Fill the coin bag first; the rest goes to the owner's balance
        int bagFill = 0;
        ItemStack bagStack = items.get(BAG_SLOT);
        if (!bagStack.isEmpty() && bagStack.is(ModItems.COIN_BAG.get())) {
            int bagCoins = CoinBagItem.getCoins(bagStack);
            // Bags hold at most 10,000,000 coins; with 9,999,900 already inside and a sale worth
            // 500, bagFill is 100 and 400 goes to the balance.
            int canFit = 10000000 - bagCoins;
            bagFill = Math.min(value, canFit);
            if (bagFill > 0) {
                CoinBagItem.setCoins(bagStack, bagCoins + bagFill);
            }
        }

        int remainder = value - bagFill;

        // The owner is looked up only in this block entity's level, so an owner online in another
        // dimension takes the offline path.
        Player player = level.getPlayerByUUID(owner);
        if (player instanceof ServerPlayer sp) {
            if (remainder > 0) {
                SyveLixEconomy.addBalance(sp, remainder);
                ModPayloads.sendBalanceToPlayer(sp);
            }

            // Played at the box for any nearby player, whether or not the remainder was zero.
            level.playSound(null, worldPosition, SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 0.5f, 1.2f);

            sendOnlineReceipt(sp, soldEntries, soldCount, value, bagFill);
        } else {
            // The offline share waits in the config's pending balance until collectOfflineBalance
            // or tryCollectWithCoinBag moves it.
            if (remainder > 0) {
                SyveLixConfig.addPendingBalance(owner, remainder);
            }
        }

        // Runs for both online and offline owners, so the book records every paid sale.
        appendReceiptToBook(soldEntries, value, bagFill);

        setChanged();
        // Pushes the emptied slots and any changed bag or book to clients.
        sync();
    }

    /**
     * Shows a title and subtitle with the sold count and total, then the boxed chat receipt.
     */
    private void sendOnlineReceipt(ServerPlayer player, List<SoldEntry> entries, int totalCount, int totalValue, int bagFill) {
        Component titleMain = Component.literal("✦ ")
            .append(Component.translatable("message.syvelix.receipt_title"))
            .append(Component.literal(" ✦"))
            .withStyle(ChatFormatting.GREEN);

        Component titleSub = Component.translatable("message.syvelix.receipt_sold", totalCount)
            .append(Component.literal("  "))
            .append(Component.translatable("item.syvelix.gold_coin"))
            .append(Component.literal(" x" + totalValue))
            .withStyle(ChatFormatting.YELLOW);

        // Timings are in ticks: 10 fade in, 60 stay, 15 fade out; sent before the text so the new
        // timing applies to this title.
        player.connection.send(new ClientboundSetTitlesAnimationPacket(10, 60, 15));
        player.connection.send(new ClientboundSetSubtitleTextPacket(titleSub));
        player.connection.send(new ClientboundSetTitleTextPacket(titleMain));

        Component chat = buildReceiptChat(entries, totalValue, bagFill, worldPosition,
            "message.syvelix.receipt_header");
        player.displayClientMessage(chat, false);
    }

    private static final int MAX_RECEIPT_LINES = 8;

    /**
     * Builds plain strings alongside the styled lines only to measure widths, so the dashed header
     * and footer match the widest line.
     */
    private MutableComponent buildReceiptChat(List<SoldEntry> entries, int totalValue, int bagFill, BlockPos pos, String headerKey) {
        // Falls back to fixed RGB values if the formatting entry reports no colour.
        int greenColor = ChatFormatting.GREEN.getColor() != null ? ChatFormatting.GREEN.getColor() : 0x00AA00;
        int yellowColor = ChatFormatting.YELLOW.getColor() != null ? ChatFormatting.YELLOW.getColor() : 0xFFFF55;

        List<String> contentStrs = new ArrayList<>();
        List<MutableComponent> contentComps = new ArrayList<>();

        for (SoldEntry entry : entries) {
            String itemName = entry.itemName().getString();
            String lineStr = "※ " + itemName + " x" + entry.count() + "  ◆" + entry.totalValue();
            contentStrs.add(lineStr);

            MutableComponent comp = Component.literal("※ ").withColor(greenColor)
                .append(entry.itemName().copy().withColor(greenColor))
                .append(Component.literal(" x" + entry.count()).withColor(yellowColor))
                .append(Component.literal("  ◆" + entry.totalValue()).withColor(yellowColor));
            contentComps.add(comp);
        }

        // A fresh gold coin stack is used only to get its display name for the total line.
        ItemStack goldCoin = new ItemStack(ModItems.GOLD_COIN.get());
        String totalStr = Component.translatable("message.syvelix.receipt_total", totalValue).getString()
            + " " + goldCoin.getHoverName().getString();
        contentStrs.add(totalStr);
        contentComps.add(Component.translatable("message.syvelix.receipt_total", totalValue).withColor(yellowColor)
            .append(Component.literal(" ").withColor(yellowColor))
            .append(goldCoin.getHoverName().copy().withColor(yellowColor)));

        // Adds a line naming this box's coordinates as "x y z" whenever part of the sale went into
        // the bag.
        if (bagFill > 0) {
            String coord = pos.getX() + " " + pos.getY() + " " + pos.getZ();
            String bagStr = Component.translatable("message.syvelix.receipt_bag_deposit", coord).getString();
            contentStrs.add(bagStr);
            contentComps.add(Component.translatable("message.syvelix.receipt_bag_deposit", coord).withColor(greenColor));
        }

        int maxWidth = 0;
        for (String s : contentStrs) {
            maxWidth = Math.max(maxWidth, visualWidth(s));
        }

        // The header title is padded with dashes to the widest content width.
        String title = Component.translatable(headerKey).getString();
        LineData headerLine = centeredLine(title, maxWidth);
        // An empty text makes the footer a plain dash rule of the same width.
        LineData footerLine = centeredLine("", maxWidth);

        MutableComponent result = Component.literal(headerLine.left + headerLine.text + headerLine.right).withColor(greenColor);
        for (MutableComponent line : contentComps) {
            result = result.append(Component.literal("\n")).append(line);
        }
        result = result.append(Component.literal("\n")).append(
            Component.literal(footerLine.left + footerLine.text + footerLine.right).withColor(greenColor));
        return result;
    }

    private record LineData(String left, String text, String right) {}

    // CJK, fullwidth characters and the em dash count as two columns
    private static int visualWidth(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // The em dash counts as two, so centeredLine works out one dash per two columns.
            w += (c >= 0x4E00 && c <= 0x9FFF) || (c >= 0x3000 && c <= 0x303F) || (c >= 0xFF00 && c <= 0xFFEF) || c == 0x2014 ? 2 : 1;
        }
        return w;
    }

    private static String repeatDash(int count) {
        return "—".repeat(count);
    }

    /**
     * Splits the spare width into dashes, the odd one going right; for width 20 and a title of
     * width 8 there are 12 spare columns, 6 dashes, 3 left and 3 right.
     */
    private static LineData centeredLine(String text, int targetWidth) {
        int textW = visualWidth(text);
        int needed = targetWidth - textW;
        // Text already as wide as the target gets no padding.
        if (needed <= 0) {
            return new LineData("", text, "");
        }
        int dashW = visualWidth("—");
        int totalDashes = needed / dashW;
        // At least one dash is added whenever any width is spare, even a single column.
        if (totalDashes < 1) totalDashes = 1;

        int left = totalDashes / 2;
        int right = totalDashes - left;
        return new LineData(repeatDash(left), text, repeatDash(right));
    }

    /**
     * Outside 1 to 99 the plain decimal string is returned.
     */
    private static String toChineseNumeral(int n) {
        if (n < 1 || n > 99) return String.valueOf(n);
        String[] digits = {"", "一", "二", "三", "四", "五", "六", "七", "八", "九"};
        if (n <= 10) {
            return n == 10 ? "十" : digits[n];
        }
        // For 23, tens is 2 and ones is 3, giving the digit for 2, the ten character, then the
        // digit for 3; for 20 the ones digit is dropped, and 10 to 19 start with the ten character
        // alone.
        int tens = n / 10;
        int ones = n % 10;
        if (tens == 1) return "十" + digits[ones];
        return digits[tens] + "十" + (ones == 0 ? "" : digits[ones]);
    }

    /**
     * A book counts as a receipt only when it is a written book whose author is the fixed string
     * this class writes.
     */
    private static boolean isReceiptBook(ItemStack stack) {
        if (!stack.is(Items.WRITTEN_BOOK)) return false;
        WrittenBookContent c = stack.get(DataComponents.WRITTEN_BOOK_CONTENT);
        return c != null && "出货箱".equals(c.author());
    }

    /**
     * Always replaces the slot with a freshly built book that keeps the old pages and adds one.
     */
    private void appendReceiptToBook(List<SoldEntry> entries, int totalValue, int bagFill) {
        if (level == null || level.isClientSide) return;

        MutableComponent page = Component.literal("收据" + toChineseNumeral(1));

        int startNum = 1;
        ItemStack existing = items.get(RECEIPT_BOOK_SLOT);
        // Any other item in the receipt slot is left alone, and no receipt is written.
        if (!existing.isEmpty() && !isReceiptBook(existing)) return;
        if (!existing.isEmpty() && existing.is(Items.WRITTEN_BOOK)) {
            WrittenBookContent existingContent = existing.get(DataComponents.WRITTEN_BOOK_CONTENT);
            if (existingContent != null) {
                // The new page number is one past the existing page count, so the fourth receipt
                // is numbered 4.
                startNum = existingContent.pages().size() + 1;
                if (startNum > MAX_BOOK_PAGES) return;
                page = Component.literal("收据" + toChineseNumeral(startNum));
            }
        }

        // ISO local date-time cut to minutes, with the T replaced by a space.
        String time = LocalDateTime.now().toString().substring(0, 16).replace("T", " ");
        page = page.append(Component.literal("\n时间: " + time));

        for (SoldEntry entry : entries) {
            page = page.append(Component.literal("\n"))
                .append(entry.itemName())
                .append(Component.literal(" x" + entry.count() + "  "))
                .append(Component.literal(String.valueOf(entry.totalValue())));
        }

        page = page.append(Component.literal("\n"))
            .append(Component.literal("总收益 " + totalValue + " "))
            .append(new ItemStack(ModItems.GOLD_COIN.get()).getHoverName());

        page = page.append(Component.literal("\n"))
            .append(Component.literal(bagFill > 0 ? "货币已存入钱袋" : "货币已存入余额"));

        // The existing pages are copied into a new list so the old book's content is not modified.
        var pages = new ArrayList<net.minecraft.server.network.Filterable<Component>>();
        if (!existing.isEmpty() && existing.is(Items.WRITTEN_BOOK)) {
            WrittenBookContent existingContent = existing.get(DataComponents.WRITTEN_BOOK_CONTENT);
            if (existingContent != null) {
                pages = new ArrayList<>(existingContent.pages());
            }
        }
        pages.add(net.minecraft.server.network.Filterable.passThrough(page));

        // Generation 0 and resolved true; the title and author are fixed strings.
        ItemStack book = new ItemStack(Items.WRITTEN_BOOK);
        WrittenBookContent content = new WrittenBookContent(
            net.minecraft.server.network.Filterable.passThrough("收据"),
            "出货箱",
            0,
            pages,
            true
        );
        book.set(DataComponents.WRITTEN_BOOK_CONTENT, content);
        items.set(RECEIPT_BOOK_SLOT, book);

        setChanged();
    }

    /**
     * Only the owner can collect; the full pending amount moves to their balance and is then
     * deducted from pending.
     */
    public void collectOfflineBalance(ServerPlayer player) {
        if (owner == null) return;
        if (!owner.equals(player.getUUID())) return;

        int pending = SyveLixConfig.getPendingBalance(owner);
        if (pending <= 0) return;

        SyveLixEconomy.addBalance(player, pending);
        SyveLixConfig.deductPendingBalance(owner, pending);

        // Sends the new balance to the client straight away.
        ModPayloads.sendBalanceToPlayer(player);
        syncAllForPlayer(owner);

        player.displayClientMessage(
            Component.translatable("message.syvelix.offline_balance_collected", pending), false);
    }

    /**
     * Moves as much pending balance into the bag as it can hold; returns true only if some coins
     * moved.
     */
    public boolean tryCollectWithCoinBag(ItemStack bagStack) {
        if (owner == null) return false;
        if (bagStack.isEmpty()) return false;
        if (level == null) return false;
        if (level.isClientSide) return false;

        int pending = SyveLixConfig.getPendingBalance(owner);
        if (pending <= 0) return false;

        int bagCoins = CoinBagItem.getCoins(bagStack);
        // Same 10,000,000 bag cap as sellItems; a full bag gives toAdd 0 and returns false.
        int canFit = 10000000 - bagCoins;
        int toAdd = Math.min(pending, canFit);

        if (toAdd <= 0) return false;

        CoinBagItem.setCoins(bagStack, bagCoins + toAdd);
        // Only the amount that fit is deducted, so the rest stays pending.
        SyveLixConfig.deductPendingBalance(owner, toAdd);
        syncAllForPlayer(owner);

        Player player = level.getPlayerByUUID(owner);
        if (player instanceof ServerPlayer sp) {
            sp.displayClientMessage(
                Component.translatable("message.syvelix.bag_collected", toAdd), false);
        }

        return true;
    }

    /**
     * Server only; the block update makes the client receive getUpdatePacket.
     */
    public void sync() {
        if (level != null && !level.isClientSide) {
            // Flag 3 updates neighbours and sends the change to clients.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }

    public static void syncAllForPlayer(UUID playerUuid) {
    }

    @Override
    public void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A new list is made before loading so slots missing from the tag end up empty rather than
        // keeping old stacks.
        items = NonNullList.withSize(CONTAINER_SIZE, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag, items, registries);
        // A tag without an owner leaves the current owner value as it was.
        if (tag.hasUUID("Owner")) {
            owner = tag.getUUID("Owner");
        }
        ownerName = tag.getString("OwnerName");
        // Replaces the handler after loading.
        initHandler();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        ContainerHelper.saveAllItems(tag, items, registries);
        if (owner != null) {
            tag.putUUID("Owner", owner);
        }
        tag.putString("OwnerName", ownerName);
    }

    /**
     * The update tag holds the full save data, so clients receive all slots, the owner and the
     * owner name.
     */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        saveAdditional(tag, registries);
        return tag;
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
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
        ItemStack result = ContainerHelper.removeItem(items, slot, amount);
        if (!result.isEmpty()) {
            setChanged();
        }
        return result;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        return ContainerHelper.takeItem(items, slot);
    }

    /**
     * Used by menus; unlike the handler, this accepts the bag slot.
     */
    @Override
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        // Clamps the stack after storing it, to the 1,000,000 limit.
        if (stack.getCount() > getMaxStackSize()) {
            stack.setCount(getMaxStackSize());
        }
        setChanged();

        // Placing a coin bag in its slot immediately moves pending balance into it.
        if (slot == BAG_SLOT && !stack.isEmpty() && stack.is(ModItems.COIN_BAG.get())) {
            tryCollectWithCoinBag(stack);
        }
    }

    /**
     * Blocks automated insertion into the bag slot only; every other slot accepts anything.
     */
    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        return slot != BAG_SLOT;
    }

    @Override
    public boolean canTakeItem(Container target, int slot, ItemStack stack) {
        return slot != BAG_SLOT;
    }

    /**
     * Anyone may use an unowned box; an owned one needs the owner and the standard distance check.
     */
    @Override
    public boolean stillValid(Player player) {
        if (owner == null) return true;
        return owner.equals(player.getUUID()) && Container.stillValidBlockEntity(this, player);
    }

    @Override
    public void clearContent() {
        items.clear();
        setChanged();
    }

    @Override
    public int getMaxStackSize() {
        return 1000000;
    }

    /**
     * Gives direct access to the live list, not a copy.
     */
    public net.minecraft.core.NonNullList<ItemStack> getItems() {
        return items;
    }
}
