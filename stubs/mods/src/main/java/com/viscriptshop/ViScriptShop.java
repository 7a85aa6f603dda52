// Stand-in for ViScriptShop's entry class (com.viscriptshop.ViScriptShop): loads the world's money when the server
// starts, lets go of it when it stops, and adds the "vss" console action:
//   vss                    every player's ViScriptShop money
//   vss PLAYER [AMOUNT]    reads (or sets) a player's ViScriptShop money; the player may be offline
package com.viscriptshop;

import com.viscriptshop.data.MoneyData;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.main.Console;
import net.minecraft.client.main.GameHost;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

@Mod("viscriptshop")
public class ViScriptShop {
    public ViScriptShop() {
        NeoForge.EVENT_BUS.addListener(ServerStartingEvent.class, event -> MoneyData.of(event.getServer()));
        NeoForge.EVENT_BUS.addListener(ServerStoppedEvent.class, event -> MoneyData.unload());
        GameHost.registerAction("vss", ViScriptShop::perform);
    }

    private static void perform(GameHost host, String[] words) {
        MoneyData data = MoneyData.of(host.server());
        if (words.length == 1) {
            Map<UUID, MoneyData.Account> accounts = data.accounts();
            if (accounts.isEmpty()) Console.println("[vss] nobody has ViScriptShop money yet");
            for (MoneyData.Account account : accounts.values()) {
                Console.println("[vss] " + account.name() + ": " + account.money());
            }
            return;
        }
        ServerPlayer online = host.player(words[1]);
        String name = online != null ? online.getGameProfile().getName() : words[1];
        UUID uuid = online != null ? online.getUUID() : Player.createPlayerUUID(words[1]);
        if (online == null) {
            for (Map.Entry<UUID, MoneyData.Account> e : data.accounts().entrySet()) {
                if (e.getValue().name().equalsIgnoreCase(words[1])) {
                    uuid = e.getKey();
                    name = e.getValue().name();
                }
            }
        }
        if (words.length > 2) {
            int amount;
            try {
                amount = Integer.parseInt(words[2]);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("not an amount: " + words[2]);
            }
            data.set(uuid, name, amount);
        }
        Console.println("[vss] " + name + ": " + data.get(uuid));
    }
}
