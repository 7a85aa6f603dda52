package com.syvelix.mod.api;

/**
 * SyveLix 经济 API。
 *
 * <p>第三方模组可以这样替换经济系统后端：
 *
 * <pre>
 * public class MyMod {
 *     public MyMod() {
 *         SyveLixEconomyAPI.set(new MyMoneyEconomy());
 *     }
 * }
 * </pre>
 */
public class SyveLixEconomyAPI {

    /**
     * volatile, so a backend set on one thread is seen by readers on any other. It stays null
     * until set is called.
     */
    private static volatile IEconomy economy;

    /** 取当前激活的经济后端，未设置时为 null */
    public static IEconomy get() {
        return economy;
    }

    /** 替换经济后端 */
    public static void set(IEconomy impl) {
        economy = impl;
    }
}
