package com.syvelix.mod.api;

import javax.annotation.Nullable;

/**
 * 经济系统全局 API
 * 第三方插件通过 SyveLixEconomyAPI.get() 获取 IEconomy 实例
 */
public class SyveLixEconomyAPI {
    /**
     * Volatile, so a set() on one thread is seen by get() on others. It is null until set() is
     * called.
     */
    private static volatile IEconomy economy;

    @Nullable
    public static IEconomy get() { return economy; }

    public static void set(IEconomy impl) { economy = impl; }
}
