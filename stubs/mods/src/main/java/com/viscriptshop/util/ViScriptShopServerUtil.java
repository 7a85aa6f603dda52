// Stand-in for ViScriptShop's com.viscriptshop.util.ViScriptShopServerUtil: the server-side money API other mods call.
package com.viscriptshop.util;

import com.viscriptshop.data.MoneyData;
import net.minecraft.server.level.ServerPlayer;

public final class ViScriptShopServerUtil {
    private ViScriptShopServerUtil() {
    }

    public static int getMoney(ServerPlayer player) {
        return MoneyData.of(player.getServer()).get(player.getUUID());
    }

    /** Adds money (a positive amount) and returns the new balance. */
    public static int addMoney(ServerPlayer player, int amount) {
        MoneyData data = MoneyData.of(player.getServer());
        int money = data.get(player.getUUID());
        if (amount <= 0) return money;
        return data.set(player.getUUID(), player.getGameProfile().getName(), (int) Math.min(Integer.MAX_VALUE, (long) money + amount));
    }

    /** Takes money away; false (and nothing taken) when the amount is negative or more than the player has. */
    public static boolean removeMoney(ServerPlayer player, int amount) {
        MoneyData data = MoneyData.of(player.getServer());
        int money = data.get(player.getUUID());
        if (amount < 0 || amount > money) return false;
        data.set(player.getUUID(), player.getGameProfile().getName(), money - amount);
        return true;
    }

    /** Sets the balance; a negative amount sets 0. */
    public static void setMoney(ServerPlayer player, int amount) {
        MoneyData.of(player.getServer()).set(player.getUUID(), player.getGameProfile().getName(), amount);
    }
}
