package com.syvelix.mod.api;

import com.syvelix.mod.shop.SyveLixEconomy;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.NeoForge;

/**
 * 占位符解析。
 *
 * <p>对字符串中的每个 {@code %x%} token 发布一次 {@link SyveLixPlaceholderEvent}，
 * handler 通过 {@link SyveLixPlaceholderEvent#setValue} 回填值。
 * 未被任何 handler 认领的 token 按原样保留（含两端 %）。</p>
 *
 * <p>内置 provider {@link Builtin} 对 {@code sellboxmoney} / {@code syvelix_money} 回填余额。</p>
 */
public final class SyveLixPlaceholders {

    /** {%key%}：key 内禁止空白与 %。 */
    private static final Pattern TOKEN = Pattern.compile("%([^%\\s]+)%");

    private SyveLixPlaceholders() {}

    /**
     * 解析一串文本中所有 {@code %x%} token。
     *
     * @param text   原文（为 {@code null} 或不含 {@code %} 时原样返回）
     * @param player 事件携带的玩家上下文；为 {@code null} 时原样返回 {@code text}
     * @return 展开后的字符串；无 token 时返回 {@code text} 本身，未被认领的 token 原样保留
     */
    public static String resolve(String text, ServerPlayer player) {
        // With no player there is no context for events, so nothing is resolved and no events are
        // posted.
        if (text == null || player == null || text.indexOf('%') < 0) return text;
        Matcher m = TOKEN.matcher(text);
        if (!m.find()) return text;                       // 快路：无 token，零分配

        // The 16 extra chars are headroom for values longer than their tokens.
        StringBuilder sb = new StringBuilder(text.length() + 16);
        int last = 0;
        do {
            sb.append(text, last, m.start());
            // group(1) is the key without the % signs.
            SyveLixPlaceholderEvent ev = new SyveLixPlaceholderEvent(player, m.group(1));
            // One event per occurrence: a key that appears twice is posted twice. E.g. "Balance:
            // %syvelix_money% %foo%" with balance 120 becomes "Balance: 120 %foo%".
            NeoForge.EVENT_BUS.post(ev);
            // 未被认领：原样保留 {%key%}
            sb.append(ev.hasValue() ? ev.getValue() : m.group(0));
            // last marks the end of the text already copied.
            last = m.end();
        } while (m.find());
        // Copies the literal tail after the final token.
        sb.append(text, last, text.length());
        return sb.toString();
    }

    /**
     * SyveLix 内置 provider：余额。对 {@code sellboxmoney} / {@code syvelix_money}
     * 写入 {@link SyveLixEconomy#getBalance}。
     */
    @EventBusSubscriber(modid = "syvelix")
    public static class Builtin {
        @SubscribeEvent
        public static void onPlaceholder(SyveLixPlaceholderEvent ev) {
            if (ev.hasValue()) return;                    // 已被前序 handler 认领
            String key = ev.getPlaceholder();
            // Both keys resolve to the same balance value.
            if ("sellboxmoney".equals(key) || "syvelix_money".equals(key)) {
                ev.setValue(String.valueOf(SyveLixEconomy.getBalance(ev.getPlayer())));
            }
        }
    }
}
