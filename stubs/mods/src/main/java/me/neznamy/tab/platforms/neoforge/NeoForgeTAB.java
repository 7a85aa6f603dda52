// Stand-in for TAB's NeoForge entry class (me.neznamy.tab.platforms.neoforge.NeoForgeTAB): loads TAB when the server
// starts and unloads it when it stops, keeps its list of online players, and adds the "placeholder" console action:
//   placeholder                 the registered placeholders and their refresh intervals
//   placeholder PLAYER TEXT...  the text as TAB shows it to the player, placeholders replaced
//                               (e.g. placeholder Alice %sellboxmoney%)
package me.neznamy.tab.platforms.neoforge;

import java.util.List;
import me.neznamy.tab.api.TabPlayer;
import me.neznamy.tab.api.placeholder.PlayerPlaceholder;
import me.neznamy.tab.shared.TAB;
import net.minecraft.client.main.Console;
import net.minecraft.client.main.GameHost;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

@Mod("tab")
public class NeoForgeTAB {
    public NeoForgeTAB() {
        NeoForge.EVENT_BUS.addListener(ServerStartingEvent.class, event -> TAB.load());
        NeoForge.EVENT_BUS.addListener(ServerStoppedEvent.class, event -> TAB.unload());
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedInEvent.class, event -> {
            TAB tab = TAB.get();
            if (tab != null && event.getEntity() instanceof ServerPlayer player) tab.addPlayer(new NeoForgeTabPlayer(player));
        });
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedOutEvent.class, event -> {
            TAB tab = TAB.get();
            if (tab != null) tab.removePlayer(event.getEntity().getUUID());
        });
        GameHost.registerAction("placeholder", NeoForgeTAB::perform);
    }

    private static void perform(GameHost host, String[] words) {
        TAB tab = TAB.get();
        if (tab == null) throw new IllegalStateException("TAB is not loaded (the server isn't running)");
        if (words.length == 1) {
            List<PlayerPlaceholder> placeholders = tab.getPlaceholderManager().getPlaceholders();
            if (placeholders.isEmpty()) Console.println("[tab] no placeholders registered");
            for (PlayerPlaceholder p : placeholders) {
                Console.println("[tab] " + p.getIdentifier() + " (player placeholder, refresh " + p.getRefresh() + " ms)");
            }
            return;
        }
        if (words.length < 3) throw new IllegalArgumentException("usage: placeholder [PLAYER TEXT...]");
        TabPlayer player = tab.getPlayer(words[1]);
        if (player == null) throw new IllegalArgumentException(words[1] + " is not online");
        String text = String.join(" ", List.of(words).subList(2, words.length));
        Console.println("[tab] " + player.getName() + ": " + tab.getPlaceholderManager().replaceAll(text, player));
    }
}
