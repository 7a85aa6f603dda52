// Stand-in for JEI 19's NeoForge entry class (mezz.jei.neoforge.JustEnoughItems): on the client, finds the JEI
// plugins when the mod is constructed, starts JEI when the client's player joins a world and stops it when the last
// one leaves, and adds the "jei" console action.
package mezz.jei.neoforge;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import mezz.jei.library.startup.JeiStarter;
import net.minecraft.client.main.GameHost;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;

@Mod(value = "jei", dist = Dist.CLIENT)
public class JustEnoughItems {
    private final JeiStarter starter;
    /** The clients in a world (the stand-in host runs one client per logged-in player, all in this game). */
    private final Set<UUID> joined = new HashSet<>();

    public JustEnoughItems() {
        this.starter = new JeiStarter(JeiStarter.findModPlugins());
        NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingIn.class, this::onLoggingIn);
        NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingOut.class, this::onLoggingOut);
        GameHost.registerAction("jei", (host, words) -> JeiConsole.perform(starter, host, words));
    }

    private void onLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
        joined.add(event.getPlayer().getUUID());
        if (starter.runtime() == null) starter.start();
    }

    private void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        joined.remove(event.getPlayer().getUUID());
        if (joined.isEmpty()) starter.stop();
    }
}
