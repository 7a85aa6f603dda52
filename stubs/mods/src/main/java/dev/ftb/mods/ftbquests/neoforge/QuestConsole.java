// Stand-in for FTB Quests' quest book and its commands, as console actions of the stand-in host:
//   quest [list [PLAYER]]                 the groups, chapters and quests (with PLAYER: which ones it completed)
//   quest add ID GROUP CHAPTER TITLE...   defines a quest (ID in hex; GROUP "-" for no group; "quoted names")
//   quest complete PLAYER ID              completes a quest for the player's team
//   quest reset PLAYER ID                 takes the completion back
package dev.ftb.mods.ftbquests.neoforge;

import dev.ftb.mods.ftbquests.quest.Chapter;
import dev.ftb.mods.ftbquests.quest.ChapterGroup;
import dev.ftb.mods.ftbquests.quest.Quest;
import dev.ftb.mods.ftbquests.quest.QuestObjectBase;
import dev.ftb.mods.ftbquests.quest.ServerQuestFile;
import dev.ftb.mods.ftbquests.quest.TeamData;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import net.minecraft.client.main.Console;
import net.minecraft.client.main.GameHost;
import net.minecraft.server.level.ServerPlayer;
import org.jetbrains.annotations.Nullable;

final class QuestConsole {
    private QuestConsole() {
    }

    static void perform(GameHost host, String[] words) {
        ServerQuestFile file = ServerQuestFile.INSTANCE;
        if (file == null) throw new IllegalStateException("no quest file is loaded (the server isn't running)");
        String sub = words.length > 1 ? words[1].toLowerCase(Locale.ROOT) : "list";
        switch (sub) {
            case "list" -> list(file, words.length > 2 ? team(host, words[2]) : null);
            // FTB Quests defines quests in its in-game quest book editor and has no command like
            // this one.
            case "add" -> {
                List<String> args = ServerQuestFile.tokenize(String.join(" ", List.of(words).subList(2, words.length)));
                Quest quest = file.defineAndSave(args);
                println("defined quest " + describe(quest) + " in chapter " + title(quest.getChapter()) + " of group "
                    + groupTitle(quest.getChapter().getGroup()));
            }
            // FTB Quests' change_progress command can also complete or reset chapters and other
            // quest objects for several players at once; only one quest and one online player are
            // handled here.
            case "complete", "reset" -> {
                if (words.length < 4) throw new IllegalArgumentException("usage: quest " + sub + " PLAYER ID");
                TeamData team = team(host, words[2]);
                Quest quest = file.getQuest(ServerQuestFile.parseId(words[3]));
                if (quest == null) throw new IllegalArgumentException("no quest " + words[3]);
                boolean complete = sub.equals("complete");
                boolean changed = team.setCompleted(quest.id, complete ? new Date() : null);
                println(team.getName() + (changed ? (complete ? " completed " : " no longer has completed ")
                    : (complete ? " had already completed " : " hadn't completed ")) + describe(quest));
            }
            default -> throw new IllegalArgumentException(
                "usage: quest [list [PLAYER]] | quest add ID GROUP CHAPTER TITLE... | quest complete|reset PLAYER ID");
        }
    }

    private static void println(String line) {
        Console.println("[ftbquests] " + line);
    }

    private static TeamData team(GameHost host, String name) {
        ServerPlayer player = host.player(name);
        if (player == null) throw new IllegalArgumentException(name + " is not logged in");
        return TeamData.get(player);
    }

    private static void list(ServerQuestFile file, @Nullable TeamData team) {
        int quests = 0;
        for (ChapterGroup group : file.getChapterGroups()) {
            if (group.getChapters().isEmpty()) continue;
            println("group " + groupTitle(group) + (group.isDefaultGroup() ? "" : " (" + group.getCodeString() + ")") + ":");
            for (Chapter chapter : group.getChapters()) {
                println("  chapter " + title(chapter) + " (" + chapter.getCodeString() + ")"
                    + (team != null && team.isCompleted(chapter) ? " [completed]" : "") + ":");
                for (Quest quest : chapter.getQuests()) {
                    quests++;
                    String mark = team == null ? "" : team.isCompleted(quest) ? "[x] " : "[ ] ";
                    println("    " + mark + describe(quest));
                }
            }
        }
        if (quests == 0) println("no quests (define one: quest add ID GROUP CHAPTER TITLE...)");
        else if (team != null) println("progress of " + team.getName());
    }

    private static String describe(Quest quest) {
        return "quest " + quest.getCodeString() + " " + title(quest);
    }

    private static String title(QuestObjectBase object) {
        return "\"" + Console.plain(object.getTitle()) + "\"";
    }

    private static String groupTitle(ChapterGroup group) {
        return group.isDefaultGroup() ? "(no group)" : title(group);
    }
}
