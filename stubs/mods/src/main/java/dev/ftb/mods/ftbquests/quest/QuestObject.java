// Stand-in for FTB Quests 2101's dev.ftb.mods.ftbquests.quest.QuestObject: a quest object a team can complete.
package dev.ftb.mods.ftbquests.quest;

public abstract class QuestObject extends QuestObjectBase {
    protected QuestObject(long id) {
        super(id);
    }

    /** Whether the team has completed it (a quest once marked done; a chapter or file when all its quests are). */
    abstract boolean isCompletedBy(TeamData data);
}
