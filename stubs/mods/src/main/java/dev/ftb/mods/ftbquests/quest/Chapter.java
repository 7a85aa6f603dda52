// Stand-in for FTB Quests 2101's dev.ftb.mods.ftbquests.quest.Chapter: a chapter of quests, in a group.
package dev.ftb.mods.ftbquests.quest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Chapter extends QuestObject {
    private final BaseQuestFile file;
    private final ChapterGroup group;
    final List<Quest> quests = new ArrayList<>();

    Chapter(long id, BaseQuestFile file, ChapterGroup group) {
        super(id);
        this.file = file;
        this.group = group;
    }

    @Override
    public BaseQuestFile getQuestFile() {
        return file;
    }

    @Override
    public QuestObjectType getObjectType() {
        return QuestObjectType.CHAPTER;
    }

    public ChapterGroup getGroup() {
        return group;
    }

    public List<Quest> getQuests() {
        return Collections.unmodifiableList(quests);
    }

    @Override
    boolean isCompletedBy(TeamData data) {
        if (quests.isEmpty()) return false;
        for (Quest quest : quests) if (!quest.isCompletedBy(data)) return false;
        return true;
    }
}
