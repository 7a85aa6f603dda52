// Stand-in for FTB Quests 2101's dev.ftb.mods.ftbquests.quest.ChapterGroup: a group of chapters; the file's default
// group (id 0) holds the chapters in no group.
package dev.ftb.mods.ftbquests.quest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ChapterGroup extends QuestObjectBase {
    private final BaseQuestFile file;
    final List<Chapter> chapters = new ArrayList<>();

    ChapterGroup(long id, BaseQuestFile file) {
        super(id);
        this.file = file;
    }

    @Override
    public BaseQuestFile getQuestFile() {
        return file;
    }

    @Override
    public QuestObjectType getObjectType() {
        return QuestObjectType.CHAPTER_GROUP;
    }

    public boolean isDefaultGroup() {
        return this == file.getDefaultChapterGroup();
    }

    public List<Chapter> getChapters() {
        return Collections.unmodifiableList(chapters);
    }
}
