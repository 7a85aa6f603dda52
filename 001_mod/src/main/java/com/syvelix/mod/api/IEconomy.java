package com.syvelix.mod.api;

import net.minecraft.server.level.ServerPlayer;

/**
 * 经济系统接口
 * 供第三方插件调用
 */
public interface IEconomy {
    /** 获取玩家余额 */
    int getBalance(ServerPlayer player);

    /** 判断是否有足够余额 */
    boolean hasBalance(ServerPlayer player, int amount);

    /** 增加余额 */
    void addBalance(ServerPlayer player, int amount);

    /** 扣除余额 */
    boolean deductBalance(ServerPlayer player, int amount);

    /** 尝试扣除余额（返回是否成功） */
    boolean tryDeductBalance(ServerPlayer player, int amount);

    /** 设置余额 */
    void setBalance(ServerPlayer player, int amount);

    /** 格式化金额 */
    String formatMoney(int amount);
}
