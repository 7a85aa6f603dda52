// Stand-in for FTB Quests 2101's dev.ftb.mods.ftbquests.quest.QuestObjectType: the kinds of quest objects.
package dev.ftb.mods.ftbquests.quest;

public enum QuestObjectType {
    FILE("file"),
    CHAPTER_GROUP("chapter_group"),
    CHAPTER("chapter"),
    /**
     * FTB Quests also has task and reward object types, among others, which this stub leaves out.
     */
    QUEST("quest");

    private final String id;

    QuestObjectType(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
