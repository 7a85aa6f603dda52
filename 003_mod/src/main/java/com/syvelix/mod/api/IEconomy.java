/*
 * Declares an economy backend over integer balances keyed by player UUID, with boolean-returning
 * checks and updates, formatting, client sync and an availability flag.
 */
package com.syvelix.mod.api;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * 经济系统后端抽象：余额读写、格式化与同步。
 */
public interface IEconomy {

    /** 读取玩家余额 */
    int getBalance(UUID playerId);

    boolean hasBalance(UUID playerId, int amount);
    boolean addBalance(UUID playerId, int amount);
    boolean deductBalance(UUID playerId, int amount);
    boolean setBalance(UUID playerId, int amount);

    /** 格式化货币显示 */
    String formatMoney(int amount);

    /** 向客户端同步余额 */
    void sendBalanceSync(ServerPlayer player);

    /** 后端是否可用 */
    boolean isAvailable();
}
