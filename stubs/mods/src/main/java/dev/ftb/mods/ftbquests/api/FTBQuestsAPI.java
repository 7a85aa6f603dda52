// Stand-in for FTB Quests 2101 (Minecraft 1.21.1)'s dev.ftb.mods.ftbquests.api.FTBQuestsAPI: the entry point other
// mods use to reach the quest file.
package dev.ftb.mods.ftbquests.api;

import dev.ftb.mods.ftbquests.quest.BaseQuestFile;
import dev.ftb.mods.ftbquests.quest.ServerQuestFile;
import org.jetbrains.annotations.Nullable;

public final class FTBQuestsAPI {
    private static final API INSTANCE = isClient -> ServerQuestFile.INSTANCE;

    private FTBQuestsAPI() {
    }

    public static API api() {
        return INSTANCE;
    }

    public interface API {
        /**
         * The quest file of a side; null while there is none (no server running). The stand-in host's client shares
         * its integrated server's file instead of holding a synced copy.
         */
        @Nullable
        BaseQuestFile getQuestFile(boolean isClient);
    }
}
