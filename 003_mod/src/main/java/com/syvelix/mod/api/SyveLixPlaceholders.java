/*
 * Expands %key% tokens in a string for one player. It posts one SyveLixPlaceholderEvent per token
 * on the Forge event bus and splices in whatever value a handler set. The nested Builtin handler
 * answers the keys "sellboxmoney" and "syvelix_money" with the balance from SyveLixEconomy. It
 * leaves alone events that already carry a value.
 */
package com.syvelix.mod.api;

import com.syvelix.mod.shop.SyveLixEconomy;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 占位符解析。
 *
 *   %sellboxmoney%   或   %sellbox_money%  →  当前玩家余额
 *   其它占位符外部 mod 通过 {@link SyveLixPlaceholderEvent} 注入
 */
public final class SyveLixPlaceholders {

    private SyveLixPlaceholders() {}

    /** 占位符语法 %xxx% */
    private static final Pattern TOKEN = Pattern.compile("%([^%\\s]+)%");

    /**
     * Returns input unchanged when it or the player is null, or when it has no '%' or no matching
     * token, so nothing is built.
     */
    public static String resolve(String input, ServerPlayer player) {
        if (input == null || player == null) return input;
        if (input.indexOf('%') < 0) return input;

        Matcher m = TOKEN.matcher(input);
        if (!m.find()) return input;

        // For example, "Bal: %sellboxmoney%!" with balance 50 appends "Bal: ", then "50", then the
        // tail "!", giving "Bal: 50!".
        StringBuilder sb = new StringBuilder(input.length() + 16);
        int last = 0;
        do {
            sb.append(input, last, m.start());
            String key = m.group(1);
            SyveLixPlaceholderEvent ev = new SyveLixPlaceholderEvent(player, key);
            MinecraftForge.EVENT_BUS.post(ev);
            // 无人处理的占位符原样保留
            sb.append(ev.hasValue() ? ev.getValue() : m.group(0));
            last = m.end();
        } while (m.find());
        sb.append(input, last, input.length());
        return sb.toString();
    }

    /** 内置占位符：%sellboxmoney% / %sellbox_money% */
    @Mod.EventBusSubscriber(modid = "syvelix")
    public static class Builtin {
        @SubscribeEvent
        public static void onPlaceholder(SyveLixPlaceholderEvent ev) {
            // Returning when a value exists lets a value set by a handler that ran earlier stand.
            if (ev.hasValue()) return;
            String k = ev.getPlaceholder();
            if ("sellboxmoney".equals(k) || "syvelix_money".equals(k)) {
                int balance = SyveLixEconomy.getBalance(ev.getPlayer());
                ev.setValue(String.valueOf(balance));
            }
        }
    }
}
