// Stand-in for FTB Quests 2101's dev.ftb.mods.ftbquests.quest.ServerQuestFile: the server's quest file. Quests are
// defined one a line in <config>/ftbquests/quests.txt ("ID GROUP CHAPTER TITLE...", ID in hex as FTB Quests writes
// ids, GROUP "-" for no group, quotes around names with spaces), read when the server starts and added to by the
// console; each team's progress is saved in <world>/ftbquests/<team id>.snbt.
package dev.ftb.mods.ftbquests.quest;

import com.mojang.logging.LogUtils;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.nbt.TagParser;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

public final class ServerQuestFile extends BaseQuestFile {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** The file of the running server; null while none runs. */
    @Nullable
    public static ServerQuestFile INSTANCE;

    private final Path definitionsFile;
    private final Path progressDir;

    public ServerQuestFile(Path configDir, Path worldDir) {
        this.definitionsFile = configDir.resolve("ftbquests").resolve("quests.txt");
        this.progressDir = worldDir.resolve("ftbquests");
    }

    /** Reads the quest definitions; a bad line is logged and skipped. */
    public void load() {
        if (!Files.exists(definitionsFile)) return;
        List<String> lines;
        try {
            lines = Files.readAllLines(definitionsFile, StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOGGER.error("Couldn't read the quests from {}", definitionsFile, e);
            return;
        }
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            try {
                define(tokenize(line));
            } catch (RuntimeException e) {
                LOGGER.error("{} line {}: {}", definitionsFile, i + 1, e.getMessage());
            }
        }
    }

    /** Defines a quest from ID GROUP CHAPTER TITLE... and writes the line to the definitions file. */
    public Quest defineAndSave(List<String> args) {
        Quest quest = define(args);
        String line = quest.getCodeString() + " " + quote(args.get(1)) + " " + quote(args.get(2)) + " " + quest.getRawTitle();
        try {
            Files.createDirectories(definitionsFile.getParent());
            Files.writeString(definitionsFile, line.strip() + System.lineSeparator(), StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            LOGGER.error("Couldn't write the quest to {}", definitionsFile, e);
        }
        return quest;
    }

    private Quest define(List<String> args) {
        if (args.size() < 3) throw new IllegalArgumentException("expected ID GROUP CHAPTER TITLE...");
        long questId = parseId(args.get(0));
        ChapterGroup group = findOrAddGroup(args.get(1));
        Chapter chapter = findOrAddChapter(group, args.get(2));
        return addQuest(questId, chapter, String.join(" ", args.subList(3, args.size())));
    }

    /** A quest id in hex (FTB Quests' code string); 0 and 1 belong to the default group and the file. */
    public static long parseId(String text) {
        long id;
        try {
            id = Long.parseUnsignedLong(text.startsWith("#") ? text.substring(1) : text, 16);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("not a hex quest id: " + text);
        }
        if (id == 0L || id == 1L) throw new IllegalArgumentException("quest ids 0 and 1 are taken by FTB Quests");
        return id;
    }

    /** Splits a line into words, a "quoted text" being one word. */
    public static List<String> tokenize(String line) {
        List<String> words = new ArrayList<>();
        StringBuilder word = null;
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (quoted) {
                if (c == '"') quoted = false;
                else word.append(c);
            } else if (c == '"') {
                if (word == null) word = new StringBuilder();
                quoted = true;
            } else if (Character.isWhitespace(c)) {
                if (word != null) words.add(word.toString());
                word = null;
            } else {
                if (word == null) word = new StringBuilder();
                word.append(c);
            }
        }
        if (quoted) throw new IllegalArgumentException("unclosed quote in: " + line);
        if (word != null) words.add(word.toString());
        return words;
    }

    private static String quote(String word) {
        return word.isEmpty() || word.chars().anyMatch(Character::isWhitespace) ? "\"" + word + "\"" : word;
    }

    // ---- progress

    private Path progressFile(UUID teamId) {
        return progressDir.resolve(teamId + ".snbt");
    }

    @Override
    protected TeamData createTeamData(UUID teamId, String name) {
        TeamData data = super.createTeamData(teamId, name);
        Path file = progressFile(teamId);
        if (Files.exists(file)) {
            try {
                data.deserializeNBT(TagParser.parseTag(Files.readString(file, StandardCharsets.UTF_8)));
            } catch (Exception e) {
                LOGGER.error("Couldn't read the progress of {} from {}", name, file, e);
            }
        }
        return data;
    }

    @Override
    protected void onTeamDataChanged(TeamData data) {
        Path file = progressFile(data.getTeamId());
        try {
            Files.createDirectories(progressDir);
            Files.writeString(file, data.serializeNBT().toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOGGER.error("Couldn't save the progress of {} to {}", data.getName(), file, e);
        }
    }
}
