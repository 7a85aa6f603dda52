// Stand-in for FTB Quests 2101's dev.ftb.mods.ftbquests.quest.BaseQuestFile: the quest book (chapter groups,
// chapters, quests, their titles in the translation manager) and each team's progress.
package dev.ftb.mods.ftbquests.quest;

import dev.ftb.mods.ftbquests.quest.translation.TranslationKey;
import dev.ftb.mods.ftbquests.quest.translation.TranslationManager;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import net.minecraft.world.entity.Entity;
import org.jetbrains.annotations.Nullable;

public abstract class BaseQuestFile extends QuestObject {
    public static final String DEFAULT_LOCALE = "en_us";

    private final ChapterGroup defaultChapterGroup;
    private final List<ChapterGroup> chapterGroups = new ArrayList<>();
    private final Map<Long, QuestObjectBase> objects = new HashMap<>();
    private final TranslationManager translationManager = new TranslationManager();
    private final Map<UUID, TeamData> teamDataMap = new LinkedHashMap<>();

    protected BaseQuestFile() {
        super(1L);
        defaultChapterGroup = new ChapterGroup(0L, this);
        chapterGroups.add(defaultChapterGroup);
        objects.put(id, this);
        objects.put(defaultChapterGroup.id, defaultChapterGroup);
    }

    @Override
    public BaseQuestFile getQuestFile() {
        return this;
    }

    @Override
    public QuestObjectType getObjectType() {
        return QuestObjectType.FILE;
    }

    public String getLocale() {
        return DEFAULT_LOCALE;
    }

    public TranslationManager getTranslationManager() {
        return translationManager;
    }

    public ChapterGroup getDefaultChapterGroup() {
        return defaultChapterGroup;
    }

    /** Every chapter group, the default one (id 0, chapters in no group) first. */
    public List<ChapterGroup> getChapterGroups() {
        return Collections.unmodifiableList(chapterGroups);
    }

    public List<Chapter> getAllChapters() {
        List<Chapter> chapters = new ArrayList<>();
        forAllChapters(chapters::add);
        return chapters;
    }

    public void forAllChapters(Consumer<Chapter> consumer) {
        for (ChapterGroup group : chapterGroups) group.chapters.forEach(consumer);
    }

    @Nullable
    public Quest getQuest(long id) {
        return objects.get(id) instanceof Quest quest ? quest : null;
    }

    @Override
    boolean isCompletedBy(TeamData data) {
        boolean any = false;
        for (Chapter chapter : getAllChapters()) {
            if (chapter.quests.isEmpty()) continue;
            if (!chapter.isCompletedBy(data)) return false;
            any = true;
        }
        return any;
    }

    // ---- teams

    /** The progress of the entity's team (every player is in a team of its own). */
    public TeamData getOrCreateTeamData(Entity player) {
        return teamDataMap.computeIfAbsent(player.getUUID(), uuid -> createTeamData(uuid, player.getName().getString()));
    }

    protected TeamData createTeamData(UUID teamId, String name) {
        return new TeamData(this, teamId, name);
    }

    /** Called when a team's progress changed. */
    protected void onTeamDataChanged(TeamData data) {
    }

    // ---- editing

    /** The group with this title ("-" or "" for the default group), made if there is none. */
    protected ChapterGroup findOrAddGroup(String title) {
        if (title.isEmpty() || title.equals("-")) return defaultChapterGroup;
        for (ChapterGroup group : chapterGroups) if (group.getRawTitle().equals(title)) return group;
        ChapterGroup group = new ChapterGroup(newId("chapter_group:" + title), this);
        register(group, title);
        chapterGroups.add(group);
        return group;
    }

    /** The chapter of the group with this title, made if there is none. */
    protected Chapter findOrAddChapter(ChapterGroup group, String title) {
        for (Chapter chapter : group.chapters) if (chapter.getRawTitle().equals(title)) return chapter;
        Chapter chapter = new Chapter(newId("chapter:" + group.getCodeString() + ":" + title), this, group);
        register(chapter, title);
        group.chapters.add(chapter);
        return chapter;
    }

    /** Adds a quest to a chapter; a quest with the same id is replaced. */
    protected Quest addQuest(long questId, Chapter chapter, String title) {
        QuestObjectBase existing = objects.get(questId);
        if (existing != null && !(existing instanceof Quest)) {
            throw new IllegalArgumentException(getCodeString(questId) + " is the id of a " + existing.getObjectType().getId());
        }
        if (existing instanceof Quest old) {
            old.getChapter().quests.remove(old);
            translationManager.removeAllTranslations(old);
        }
        Quest quest = new Quest(questId, chapter);
        register(quest, title);
        chapter.quests.add(quest);
        return quest;
    }

    private void register(QuestObjectBase object, String title) {
        objects.put(object.id, object);
        if (!title.isEmpty()) translationManager.addTranslation(object, getLocale(), TranslationKey.TITLE, title);
    }

    /** A stable id made from a name, not 0 or 1 and not in use. */
    private long newId(String name) {
        long id = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).getMostSignificantBits();
        while (id == 0L || id == 1L || objects.containsKey(id)) id++;
        return id;
    }
}
