// Stand-in for TAB's NeoForge player (me.neznamy.tab.platforms.neoforge.NeoForgeTabPlayer): a server player as TAB
// sees it.
package me.neznamy.tab.platforms.neoforge;

import java.util.UUID;
import me.neznamy.tab.api.TabPlayer;
import net.minecraft.server.level.ServerPlayer;

public class NeoForgeTabPlayer implements TabPlayer {
    private final ServerPlayer player;

    public NeoForgeTabPlayer(ServerPlayer player) {
        this.player = player;
    }

    @Override
    public UUID getUniqueId() {
        return player.getUUID();
    }

    @Override
    public String getName() {
        return player.getGameProfile().getName();
    }
}
