// Stand-in for FTB Quests 2101's dev.ftb.mods.ftbquests.quest.Quest: one quest of a chapter.
package dev.ftb.mods.ftbquests.quest;

public final class Quest extends QuestObject {
    private final Chapter chapter;

    Quest(long id, Chapter chapter) {
        super(id);
        this.chapter = chapter;
    }

    @Override
    public BaseQuestFile getQuestFile() {
        return chapter.getQuestFile();
    }

    @Override
    public QuestObjectType getObjectType() {
        return QuestObjectType.QUEST;
    }

    public Chapter getChapter() {
        return chapter;
    }

    @Override
    boolean isCompletedBy(TeamData data) {
        return data.getCompletionTime(id).isPresent();
    }
}
