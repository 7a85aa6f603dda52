/*
 * A container menu with no slots that only carries the block position of the market it was opened
 * for. The server builds it from a known position, and the client builds it from the position read
 * off the opening packet buffer.
 */
package com.syvelix.mod.playershop;

import com.syvelix.mod.shop.ShopEntry;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

/**
 * Slotless menu for a market's shop; only carries the market position.
 */
public class PlayerShopMenu extends AbstractContainerMenu {

    private final BlockPos marketPos;
    private final Player player;

    // Client-side constructor (from packet)
    public PlayerShopMenu(int containerId, Inventory playerInv, FriendlyByteBuf buf) {
        super(PlayerShopRegistry.PLAYER_SHOP_MENU.get(), containerId);
        this.player = playerInv.player;
        // The buffer constructor is the one the menu type factory in PlayerShopRegistry calls, so
        // the position must be the first thing written to the buffer.
        this.marketPos = buf.readBlockPos();
    }

    // Server-side constructor
    public PlayerShopMenu(int containerId, Inventory playerInv, BlockPos marketPos) {
        super(PlayerShopRegistry.PLAYER_SHOP_MENU.get(), containerId);
        this.player = playerInv.player;
        this.marketPos = marketPos;
    }

    public BlockPos getMarketPos() {
        return marketPos;
    }

    /**
     * Does nothing.
     */
    @Deprecated
    public void handleTrade(UUID shopOwnerUUID, ShopEntry entry, int quantity) {
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // There are no slots, so a shift-click transfer always yields nothing.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // Always true, so the menu stays open however far the player moves.
        return true; // could check distance to marketPos
    }
}
