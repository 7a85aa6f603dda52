package com.syvelix.mod.api;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.Event;

/**
 * 占位符事件：{@link SyveLixPlaceholders#resolve} 对文本中的每个 {@code %key%} 在
 * {@code NeoForge.EVENT_BUS} 上发布一次。
 *
 * <p>{@link #getPlaceholder()} 是去掉两端 % 的 key；handler 用 {@link #setValue} 回填，
 * 无人回填时原文保留。先回填者优先，后续 handler 应先检查 {@link #hasValue()}。</p>
 */
public class SyveLixPlaceholderEvent extends Event {

    private final ServerPlayer player;
    private final String placeholder;
    /**
     * Null means no handler has set a value, so the original %key% text is kept.
     */
    private String value;

    public SyveLixPlaceholderEvent(ServerPlayer player, String placeholder) {
        this.player = player;
        this.placeholder = placeholder;
    }

    /** 占位符所属的玩家。 */
    public ServerPlayer getPlayer() {
        return player;
    }

    /** 不含两端 % 的占位符名，例如 {@code sellboxmoney}。 */
    public String getPlaceholder() {
        return placeholder;
    }

    public boolean hasValue() {
        return value != null;
    }

    /** 回填的值；未回填时为 null。 */
    public String getValue() {
        return value;
    }

    /**
     * Overwrites any earlier value without checking. Setting null makes hasValue false again.
     */
    public void setValue(String value) {
        this.value = value;
    }
}
