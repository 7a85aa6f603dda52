// Stand-in for FTB Quests 2101's NeoForge entry class (dev.ftb.mods.ftbquests.neoforge.FTBQuestsNeoForge): loads the
// server's quest file when the server starts, drops it when it stops, and adds the "quest" console action.
package dev.ftb.mods.ftbquests.neoforge;

import dev.ftb.mods.ftbquests.quest.ServerQuestFile;
import net.minecraft.client.main.GameHost;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

@Mod("ftbquests")
public class FTBQuestsNeoForge {
    public FTBQuestsNeoForge() {
        NeoForge.EVENT_BUS.addListener(ServerStartingEvent.class, event -> {
            ServerQuestFile file = new ServerQuestFile(FMLPaths.CONFIGDIR.get(),
                event.getServer().getWorldPath(LevelResource.ROOT));
            file.load();
            ServerQuestFile.INSTANCE = file;
        });
        NeoForge.EVENT_BUS.addListener(ServerStoppedEvent.class, event -> ServerQuestFile.INSTANCE = null);
        GameHost.registerAction("quest", QuestConsole::perform);
    }
}
