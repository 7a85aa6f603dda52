/*
 * Container menu for a player shop screen that carries only the market block position. It adds no
 * slots, so it holds no items of its own. One constructor reads the position from a network buffer
 * and the other takes it directly.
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

public class PlayerShopMenu extends AbstractContainerMenu {

    private final BlockPos marketPos;
    private final Player player;

    public PlayerShopMenu(int id, Inventory playerInv, FriendlyByteBuf buf) {
        super(PlayerShopRegistry.PLAYER_SHOP_MENU.get(), id);
        this.player = playerInv.f_35978_;
        this.marketPos = buf.m_130135_();
    }

    public PlayerShopMenu(int id, Inventory playerInv, BlockPos marketPos) {
        super(PlayerShopRegistry.PLAYER_SHOP_MENU.get(), id);
        this.player = playerInv.f_35978_;
        this.marketPos = marketPos;
    }

    @Override
    public boolean m_6875_(Player player) {
        // Returns true for every player, with no distance or block check.
        return true;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // Returns ItemStack.f_41583_ for every index, since no slots are added.
        return ItemStack.f_41583_;
    }

    public BlockPos getMarketPos() {
        return marketPos;
    }

    @Deprecated
    public void handleTrade(UUID shopOwnerUUID, ShopEntry entry, int quantity) {
        // Intentionally empty.
    }
}
