/*
 * Reads quests from FTB Quests through reflection so the mod still loads when FTB Quests is
 * absent. The static initializer resolves its Method handles once and sets classFound only as its
 * last step, so any failure in it leaves the public methods returning null or false. getAllQuests
 * walks quest file, chapters and quests into QuestInfo snapshots and refills serverQuestNameCache,
 * which getQuestNameById reads before doing its own lookup; isQuestCompleted resolves a quest by
 * id, then the player's team data, then calls whichever completion method the initializer chose.
 */
package com.syvelix.mod.integration;

import com.syvelix.mod.SyveLixMod;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

/** Reflection-based FTB Quests integration. */
public class FTBQuestsIntegration {

    // API classes and methods (from dev.ftb.mods.ftbquests.api.FTBQuestsAPI)
    private static boolean classFound = false;
    private static Object apiInstance;
    private static Method getQuestFileMethod;  // getQuestFile(boolean) -> QuestFile
    private static Method getAllChaptersMethod; // QuestFile.getAllChapters() -> List<Chapter>
    private static Method getChapterNameMethod; // Chapter.getTitle()
    private static Method getChapterQuestsMethod; // Chapter.getQuests() -> Collection<Quest>
    private static Method getChapterGroupMethod; // Chapter.getGroup() -> ChapterGroup (compat: nullable)
    private static Method getGroupNameMethod;    // ChapterGroup.getTitle() (compat: nullable)
    /**
     * True only when both getGroup and the group type's getTitle exist; otherwise chapter group
     * names stay empty.
     */
    private static boolean hasGroupSupport = false;
    private static Method getQuestNameMethod; // Quest.getTitle()
    private static Method questIdMethod;        // QuestObjectBase.getId() -> long
    private static Method getOrCreateTeamDataMethod; // QuestFile.getOrCreateTeamData(Entity) -> TeamData
    private static Method isCompletedMethod;   // TeamData.isCompleted(QuestObjectBase/Quest) -> boolean
    /**
     * Set when no completion method of any of the three shapes exists; isQuestCompleted then
     * returns false for every quest.
     */
    private static boolean useAlternativeCheck = false;

    /** Quest snapshot. */
    public static class QuestInfo {
        public final long questId;
        public final String questName;
        public final String chapterName;
        public final String chapterGroupName; // May be empty if no group.

        public QuestInfo(long questId, String questName, String chapterName, String chapterGroupName) {
            this.questId = questId;
            this.questName = questName;
            this.chapterName = chapterName;
            this.chapterGroupName = chapterGroupName;
        }
    }

    static {
        try {
            Class<?> apiClass = Class.forName("dev.ftb.mods.ftbquests.api.FTBQuestsAPI");
            Method apiMethod = apiClass.getMethod("api");
            apiInstance = apiMethod.invoke(null);

            // Core API: api.getQuestFile(false)
            getQuestFileMethod = apiInstance.getClass().getMethod("getQuestFile", boolean.class);
            // The quest file class is taken from the declared return type of getQuestFile, so
            // getAllChapters must be declared on that type.
            Class<?> questFileClass = getQuestFileMethod.getReturnType();

            // Quest-related classes (grouped by function)
            Class<?> questClass = Class.forName("dev.ftb.mods.ftbquests.quest.Quest");
            Class<?> questObjectBaseClass = Class.forName("dev.ftb.mods.ftbquests.quest.QuestObjectBase");
            questIdMethod = questObjectBaseClass.getMethod("getId");

            Class<?> chapterClass = Class.forName("dev.ftb.mods.ftbquests.quest.Chapter");

            // Quest file traversal: file -> chapters -> quests
            getAllChaptersMethod = questFileClass.getMethod("getAllChapters");
            getChapterNameMethod = chapterClass.getMethod("getTitle");
            getChapterQuestsMethod = chapterClass.getMethod("getQuests");

            // Chapter group methods (availability varies)
            try {
                getChapterGroupMethod = chapterClass.getMethod("getGroup");
                Class<?> groupClass = getChapterGroupMethod.getReturnType();
                getGroupNameMethod = groupClass.getMethod("getTitle");
                hasGroupSupport = true;
            } catch (NoSuchMethodException ignored) {
                // Only NoSuchMethodException is absorbed here; any other error in the group lookup
                // reaches the outer catch and disables the whole integration.
                hasGroupSupport = false;
            }

            getQuestNameMethod = questClass.getMethod("getTitle");

            // Quest completion check: TeamData.isCompleted(QuestObjectBase/Quest).
            Class<?> questFileInterface = Class.forName("dev.ftb.mods.ftbquests.api.QuestFile");
            Class<?> teamDataClass = Class.forName("dev.ftb.mods.ftbquests.quest.TeamData");

            // Looked up on the QuestFile interface rather than the concrete file class, so it can
            // be invoked on whatever object getQuestFile returns as long as it implements that
            // interface.
            getOrCreateTeamDataMethod = questFileInterface.getMethod("getOrCreateTeamData", Entity.class);

            // Prefer the QuestObjectBase parameter; keep Quest fallback for compatibility.
            isCompletedMethod = tryGetIsCompleted(teamDataClass, questObjectBaseClass);
            // Resolution order: isCompleted or isComplete taking QuestObjectBase, then the same
            // two names taking Quest. Example: if TeamData only has isComplete(Quest), the first
            // call returns null and the second returns that method.
            if (isCompletedMethod == null) {
                isCompletedMethod = tryGetIsCompleted(teamDataClass, questClass);
            }
            // Final fallback: Quest.allTasksCompleted(TeamData).
            if (isCompletedMethod == null) {
                try {
                    // This fallback is declared on Quest, not TeamData, which is why
                    // isQuestCompleted retries with swapped receiver and argument.
                    isCompletedMethod = questClass.getMethod("allTasksCompleted", teamDataClass);
                    SyveLixMod.LOGGER.info("FTB Quests: using Quest.allTasksCompleted");
                } catch (NoSuchMethodException ex) {
                    useAlternativeCheck = true;
                    SyveLixMod.LOGGER.warn("FTB Quests: no completion check method found, quest filtering disabled");
                }
            }

            // Set last, so an exception anywhere above leaves classFound false even though some
            // Method fields may already be assigned.
            classFound = true;
            SyveLixMod.LOGGER.info("FTB Quests integration class found");
        } catch (Exception e) {
            SyveLixMod.LOGGER.info("FTB Quests not found, quest prerequisite integration disabled: {}", e.getMessage());
        }
    }

    @Nullable
    private static Method tryGetIsCompleted(Class<?> teamDataClass, Class<?> paramType) {
        try {
            // Tries the name isCompleted, then isComplete, with the one given parameter type;
            // returns null when neither exists so the caller can try the next shape.
            return teamDataClass.getMethod("isCompleted", paramType);
        } catch (NoSuchMethodException e1) {
            try {
                return teamDataClass.getMethod("isComplete", paramType);
            } catch (NoSuchMethodException e2) {
                return null;
            }
        }
    }

    public static boolean isLoaded() {
        return classFound;
    }

    /** Return quest snapshot, or null when unavailable. */
    @Nullable
    public static List<QuestInfo> getAllQuests() {
        if (!classFound) return null;
        try {
            Object file = getQuestFile();
            if (file == null) return null;

            // Cleared before rebuilding so names of quests no longer in the file drop out; on an
            // exception partway, the cache keeps only the quests read so far.
            serverQuestNameCache.clear();
            List<QuestInfo> result = new ArrayList<>();
            List<?> chapters = (List<?>) getAllChaptersMethod.invoke(file);
            for (Object chapter : chapters) {
                // Title text is read reflectively through getString().
                Object titleObj = getChapterNameMethod.invoke(chapter);
                // Titles are converted by calling a public getString() found on the title object's
                // runtime class; the same pattern is used for group and quest titles.
                String chapterName = (String) titleObj.getClass().getMethod("getString").invoke(titleObj);
                String groupName = "";
                if (hasGroupSupport) {
                    try {
                        Object group = getChapterGroupMethod.invoke(chapter);
                        Object groupTitle = getGroupNameMethod.invoke(group);
                        // A chapter with a null group makes invoke throw, caught below, and since
                        // groupName is assigned last it stays empty.
                        groupName = (String) groupTitle.getClass().getMethod("getString").invoke(groupTitle);
                    } catch (Exception ignored) {
                        // Chapter has no usable group.
                    }
                }
                Collection<?> quests = (Collection<?>) getChapterQuestsMethod.invoke(chapter);
                for (Object quest : quests) {
                    // invoke boxes the long id, so it is cast to Long and unboxed.
                    long id = (Long) questIdMethod.invoke(quest);
                    Object questTitleObj = getQuestNameMethod.invoke(quest);
                    String questName = (String) questTitleObj.getClass().getMethod("getString").invoke(questTitleObj);
                    // Keep names for getQuestNameById lookups.
                    serverQuestNameCache.put(id, questName);
                    // One QuestInfo per quest, in chapter order and then in each chapter's quest
                    // collection order.
                    result.add(new QuestInfo(id, questName, chapterName, groupName));
                }
            }
            return result;
        } catch (Exception e) {
            SyveLixMod.LOGGER.error("Failed to get FTB Quests list", e);
            // Any failure during traversal discards the partial list; callers get null, the same
            // as when FTB Quests is absent.
            return null;
        }
    }

    /** Server-side completion check. */
    public static boolean isQuestCompleted(ServerPlayer player, long questId) {
        if (!classFound) return false;
        if (useAlternativeCheck) return false;

        try {
            Object file = getQuestFile();
            if (file == null) return false;

            // QuestFile.getQuest(long) -> Quest (method name may vary).
            Object quest = null;
            try {
                Method getQuestMethod = file.getClass().getMethod("getQuest", long.class);
                // getQuest(long) is preferred, then get(long); if neither exists the quest counts
                // as not completed.
                quest = getQuestMethod.invoke(file, questId);
            } catch (NoSuchMethodException e) {
                // Alternative method name.
                try {
                    Method getMethod = file.getClass().getMethod("get", long.class);
                    quest = getMethod.invoke(file, questId);
                } catch (NoSuchMethodException e2) {
                    return false;
                }
            }

            if (quest == null) return false;

            // Get per-team state.
            Object teamData = getOrCreateTeamDataMethod.invoke(file, player);

            // TeamData.isCompleted(quest), or Quest.allTasksCompleted(teamData) with swapped arguments.
            try {
                try {
                    // When the selected method is on TeamData this call succeeds; when it is
                    // Quest.allTasksCompleted, teamData is not an instance of Quest, so invoke
                    // throws IllegalArgumentException and the catch retries with quest as receiver
                    // and teamData as argument.
                    return (boolean) isCompletedMethod.invoke(teamData, quest);
                } catch (IllegalArgumentException argErr) {
                    // Fallback order for allTasksCompleted.
                    return (boolean) isCompletedMethod.invoke(quest, teamData);
                }
            } catch (Exception e) {
                SyveLixMod.LOGGER.error("Failed to invoke quest completion check", e);
                // Errors from either invocation are logged and reported as not completed.
                return false;
            }
        } catch (Exception e) {
            SyveLixMod.LOGGER.error("Failed to check quest completion", e);
            return false;
        }
    }

    /**
     * Returns null on any failure, which every caller treats as no quest data available.
     */
    @Nullable
    private static Object getQuestFile() {
        try {
            return getQuestFileMethod.invoke(apiInstance, false);
        } catch (Exception e) {
            return null;
        }
    }

    // Server-side quest id → display name cache.
    private static final Map<Long, String> serverQuestNameCache = new HashMap<>();

    /**
     * Checks serverQuestNameCache first, then looks the quest up with the same getQuest/get
     * fallback as isQuestCompleted and stores the name; a missing quest or a lookup failure
     * returns null and is not cached, so the next call tries again.
     */
    @Nullable
    public static String getQuestNameById(long questId) {
        if (!classFound) return null;
        // Cache hit avoids FTB lookup and repeated string extraction.
        String cached = serverQuestNameCache.get(questId);
        if (cached != null) return cached;
        try {
            Object file = getQuestFile();
            if (file == null) return null;
            Object quest = null;
            try {
                quest = file.getClass().getMethod("getQuest", long.class).invoke(file, questId);
            } catch (NoSuchMethodException e) {
                try {
                    quest = file.getClass().getMethod("get", long.class).invoke(file, questId);
                } catch (NoSuchMethodException e2) {
                    // No quest getter available.
                    return null;
                }
            }
            if (quest == null) return null;
            Object titleObj = getQuestNameMethod.invoke(quest);
            String name = (String) titleObj.getClass().getMethod("getString").invoke(titleObj);
            if (name != null) serverQuestNameCache.put(questId, name);
            return name;
        } catch (Exception e) {
            SyveLixMod.LOGGER.error("getQuestNameById({}) failed", questId, e);
            return null;
        }
    }
}
