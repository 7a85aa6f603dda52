/*
 * Connects to the FTB Quests mod through reflection so the mod can check quest completion, look up
 * quest names and build a grouped list of every quest without a compile-time dependency. The
 * static initializer resolves every class, method and field handle once; if any lookup fails, the
 * integration stays disabled and each public method returns a fixed default instead. All public
 * methods start from the same quest file, obtained through the API singleton. Titles are resolved
 * by getObjectTitle, which tries the raw title, then the translation tables, then the display
 * component, and returns null so callers can substitute hex ids.
 */
package com.syvelix.mod.integration;

import com.syvelix.mod.SyveLixMod;
import com.syvelix.mod.shop.network.SyncQuestListPacket;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

public class FTBQuestsIntegration {
    
    /**
     * Set true only as the last step of the static block, after every handle below has been
     * resolved, so a true value means none of them is null.
     */
    private static boolean ftbQuestsLoaded = false;
    
    private static Class<?> apiClass;
    private static Class<?> apiInstanceClass;
    private static Class<?> questFileClass;
    private static Class<?> questObjectBaseClass;
    private static Class<?> chapterClass;
    private static Class<?> chapterGroupClass;
    private static Class<?> questClass;
    private static Class<?> teamDataClass;
    private static Class<?> translationManagerClass;
    private static Class<?> translationKeyClass;
    private static Class<?> translationTableClass;
    
    private static Method apiMethod;
    private static Method getQuestFileMethod;
    private static Method forAllChaptersMethod;
    private static Method getAllChaptersMethod;
    private static Method getChapterGroupsMethod;
    private static Method getGroupChaptersMethod;
    private static Method getQuestsMethod;
    private static Method getIdMethod;
    private static Method getTitleMethod;
    private static Method getRawTitleMethod;
    private static Method getTitleStringMethod;
    private static Method teamDataGetPlayerMethod;
    private static Method isCompletedMethod;
    private static Method getQuestMethod;
    private static Method getTranslationManagerMethod;
    private static Field tmMapField;
    private static Method tableGetStringTranslationMethod;
    private static Method makeKeyMethod;
    /**
     * The TITLE constant of the translation key enum, passed to makeKey to build the title key for
     * a quest object.
     */
    private static Object translationKeyTITLE;
    
    static {
        try {
            apiClass = Class.forName("dev.ftb.mods.ftbquests.api.FTBQuestsAPI");
            apiInstanceClass = Class.forName("dev.ftb.mods.ftbquests.api.FTBQuestsAPI$API");
            apiMethod = apiClass.getMethod("api");
            getQuestFileMethod = apiInstanceClass.getMethod("getQuestFile", boolean.class);
            
            questFileClass = Class.forName("dev.ftb.mods.ftbquests.quest.BaseQuestFile");
            forAllChaptersMethod = questFileClass.getMethod("forAllChapters", Consumer.class);
            getAllChaptersMethod = questFileClass.getMethod("getAllChapters");
            getChapterGroupsMethod = questFileClass.getMethod("getChapterGroups");
            getQuestMethod = questFileClass.getMethod("getQuest", long.class);
            
            questObjectBaseClass = Class.forName("dev.ftb.mods.ftbquests.quest.QuestObjectBase");
            getRawTitleMethod = questObjectBaseClass.getMethod("getRawTitle");
            getIdMethod = questObjectBaseClass.getMethod("getId");
            getTitleMethod = questObjectBaseClass.getMethod("getTitle");
            
            chapterGroupClass = Class.forName("dev.ftb.mods.ftbquests.quest.ChapterGroup");
            getGroupChaptersMethod = chapterGroupClass.getMethod("getChapters");
            
            chapterClass = Class.forName("dev.ftb.mods.ftbquests.quest.Chapter");
            getQuestsMethod = chapterClass.getMethod("getQuests");
            
            questClass = Class.forName("dev.ftb.mods.ftbquests.quest.Quest");
            
            getTitleStringMethod = net.minecraft.network.chat.Component.class.getMethod("getString");
            
            translationManagerClass = Class.forName("dev.ftb.mods.ftbquests.quest.translation.TranslationManager");
            translationKeyClass = Class.forName("dev.ftb.mods.ftbquests.quest.translation.TranslationKey");
            // The enum type is only known at runtime, so the raw Class cast is needed to call
            // Enum.valueOf.
            @SuppressWarnings({"unchecked", "rawtypes"})
            Object titleKey = Enum.valueOf((Class<Enum>) translationKeyClass, "TITLE");
            translationKeyTITLE = titleKey;
            
            getTranslationManagerMethod = questFileClass.getMethod("getTranslationManager");
            translationTableClass = Class.forName("dev.ftb.mods.ftbquests.quest.translation.TranslationTable");
            tableGetStringTranslationMethod = translationTableClass.getMethod("getStringTranslation", String.class);
            
            // Private internals of TranslationManager, needed to read titles that only exist as translations
            tmMapField = translationManagerClass.getDeclaredField("map");
            // setAccessible is needed to read a private field; if the module system refuses it,
            // the exception disables the whole integration.
            tmMapField.setAccessible(true);
            
            makeKeyMethod = translationManagerClass.getDeclaredMethod("makeKey", 
                questObjectBaseClass, translationKeyClass);
            makeKeyMethod.setAccessible(true);
            
            teamDataClass = Class.forName("dev.ftb.mods.ftbquests.quest.TeamData");
            teamDataGetPlayerMethod = teamDataClass.getMethod("get", net.minecraft.world.entity.player.Player.class);
            isCompletedMethod = teamDataClass.getMethod("isCompleted", 
                Class.forName("dev.ftb.mods.ftbquests.quest.QuestObject"));
            
            // Reached only if every lookup above succeeded, since any failure jumps straight to
            // the catch.
            ftbQuestsLoaded = true;
            SyveLixMod.LOGGER.info("FTB Quests integration loaded successfully");
        } catch (Exception e) {
            SyveLixMod.LOGGER.info("FTB Quests mod not found, integration disabled: {}", e.getMessage());
            ftbQuestsLoaded = false;
        }
    }
    
    public static boolean isLoaded() {
        return ftbQuestsLoaded;
    }
    
    private static String getObjectTitle(Object obj) {
        return getObjectTitle(obj, null);
    }
    
    private static String getObjectTitle(Object obj, Object questFile) {
        try {
            // A raw title set directly on the object wins over any translation.
            String raw = (String) getRawTitleMethod.invoke(obj);
            if (raw != null && !raw.isEmpty()) return raw;
            
            // Fall back to the first non-empty title found in any translation table
            if (questFile != null) {
                @SuppressWarnings("unchecked")
                String key = (String) makeKeyMethod.invoke(null, obj, translationKeyTITLE);
                Object tm = getTranslationManagerMethod.invoke(questFile);
                @SuppressWarnings("unchecked")
                java.util.Map<String, Object> map = (java.util.Map<String, Object>) tmMapField.get(tm);
                if (map != null) {
                    // Tables are tried in the map's iteration order, so the first non-empty hit
                    // from any language is returned, not necessarily the server's language.
                    for (java.util.Map.Entry<String, Object> entry : map.entrySet()) {
                        Object table = entry.getValue();
                        if (table != null) {
                            Object result = tableGetStringTranslationMethod.invoke(table, key);
                            // Only an Optional result is accepted; any other return type is
                            // skipped rather than cast.
                            if (result instanceof java.util.Optional<?> opt && opt.isPresent()) {
                                String val = (String) opt.get();
                                if (val != null && !val.isEmpty()) return val;
                            }
                        }
                    }
                }
            }
            
            // Last resort is the display component's text, which can be a placeholder for untitled
            // objects.
            Object comp = getTitleMethod.invoke(obj);
            String str = (String) getTitleStringMethod.invoke(comp);
            if (str == null || str.isEmpty()) return null;
            String lower = str.toLowerCase(java.util.Locale.ROOT);
            // Placeholder texts count as no title, so callers fall back to a hex id instead of
            // showing a generic name. The comparison is done in lowercase with the root locale.
            if (lower.equals("ftbquests.unnamed") || lower.equals("unnamed") || lower.equals("未命名")) return null;
            return str;
        } catch (Exception e) {
            SyveLixMod.LOGGER.error("getObjectTitle error", e);
            return null;
        }
    }
    
    public static boolean isQuestCompleted(net.minecraft.server.level.ServerPlayer player, long questId) {
        if (!ftbQuestsLoaded) return true;
        try {
            Object api = apiMethod.invoke(null);
            Object questFile = getQuestFileMethod.invoke(api, false);
            Object quest = getQuestMethod.invoke(questFile, questId);
            if (quest == null) return true;
            // TeamData.get is called statically on the player, so completion is judged by the
            // player's team data.
            Object teamData = teamDataGetPlayerMethod.invoke(null, player);
            return (boolean) isCompletedMethod.invoke(teamData, quest);
        } catch (Exception e) {
            SyveLixMod.LOGGER.error("Failed to check quest completion", e);
            return false;
        }
    }

    @Nullable
    public static String getQuestNameById(long questId) {
        if (!ftbQuestsLoaded) return null;
        try {
            Object api = apiMethod.invoke(null);
            Object questFile = getQuestFileMethod.invoke(api, false);
            Object quest = getQuestMethod.invoke(questFile, questId);
            if (quest == null) return null;
            String name = getObjectTitle(quest, questFile);
            if (name != null) return name;
            // When no title resolves, the uppercase hex id is used, e.g. questId 48879 becomes
            // "BEEF".
            return Long.toHexString(questId).toUpperCase();
        } catch (Exception e) {
            // Unlike isQuestCompleted, a failure here is not logged; the caller just receives
            // null.
            return null;
        }
    }

    /**
     * Quests are flattened per chapter group: each returned group holds the quests of all its
     * chapters, and each quest carries its chapter's name.
     */
    public static List<SyncQuestListPacket.QuestGroupInfo> getAllQuests() {
        List<SyncQuestListPacket.QuestGroupInfo> result = new ArrayList<>();
        // An empty list, never null, is returned when the mod is absent.
        if (!ftbQuestsLoaded) return result;
        
        try {
            Object api = apiMethod.invoke(null);
            Object questFile = getQuestFileMethod.invoke(api, false);
            
            @SuppressWarnings("unchecked")
            List<Object> groups = (List<Object>) getChapterGroupsMethod.invoke(questFile);
            
            for (Object group : groups) {
                long gid = (long) getIdMethod.invoke(group);
                // A group with id 0 and no chapters is skipped without resolving its title; any
                // other group is processed even if empty.
                if (gid == 0 && ((List<?>) getGroupChaptersMethod.invoke(group)).isEmpty()) continue;
                
                String groupName = getObjectTitle(group, questFile);
                // The fallback label is a fixed prefix plus the uppercase hex id, e.g. gid 255
                // gives the prefix followed by "FF".
                if (groupName == null) groupName = "组 #" + Long.toHexString(gid).toUpperCase();
                
                @SuppressWarnings("unchecked")
                List<Object> chapters = (List<Object>) getGroupChaptersMethod.invoke(group);
                List<SyncQuestListPacket.QuestInfo> questList = new ArrayList<>();
                
                for (Object chapter : chapters) {
                    long cid = (long) getIdMethod.invoke(chapter);
                    String chapterName = getObjectTitle(chapter, questFile);
                    // Chapters use the same fallback scheme with their own prefix.
                    if (chapterName == null) chapterName = "章 #" + Long.toHexString(cid).toUpperCase();
                    
                    @SuppressWarnings("unchecked")
                    List<Object> quests = (List<Object>) getQuestsMethod.invoke(chapter);
                    for (Object quest : quests) {
                        long id = (long) getIdMethod.invoke(quest);
                        String title = getObjectTitle(quest, questFile);
                        if (title == null) title = Long.toHexString(id).toUpperCase();
                        questList.add(new SyncQuestListPacket.QuestInfo(id, title, chapterName));
                    }
                }
                
                // Groups with no quests are left out of the result, and the diagnostic log below
                // runs only for groups that were added.
                if (!questList.isEmpty()) {
                    result.add(new SyncQuestListPacket.QuestGroupInfo(groupName, questList));
                    // Diagnostic log of where the group title was resolved from
                    @SuppressWarnings("unchecked")
                    String key = (String) makeKeyMethod.invoke(null, group, translationKeyTITLE);
                    StringBuilder tmInfo = new StringBuilder();
                    Object tm = getTranslationManagerMethod.invoke(questFile);
                    @SuppressWarnings("unchecked")
                    java.util.Map<String, Object> tmMap = (java.util.Map<String, Object>) tmMapField.get(tm);
                    if (tmMap != null) {
                        for (java.util.Map.Entry<String, Object> entry : tmMap.entrySet()) {
                            Object table = entry.getValue();
                            if (table != null) {
                                Object r = tableGetStringTranslationMethod.invoke(table, key);
                                // Records for each table whether the group's title key is present,
                                // even if its value is empty, as HIT or miss per table key.
                                boolean found = r instanceof java.util.Optional && ((java.util.Optional<?>) r).isPresent();
                                tmInfo.append(entry.getKey()).append("=").append(found ? "HIT" : "miss").append(" ");
                            }
                        }
                    }
                    String rawTitle = (String) getRawTitleMethod.invoke(group);
                    Object comp = getTitleMethod.invoke(group);
                    String compTitle = (String) getTitleStringMethod.invoke(comp);
                    SyveLixMod.LOGGER.info("Group {} id={} key='{}' rawTitle='{}' component='{}' TM:{}, using='{}'", 
                        group.getClass().getSimpleName(), Long.toHexString(gid),
                        key, rawTitle, compTitle, tmInfo, groupName);
                }
            }
        } catch (Exception e) {
            SyveLixMod.LOGGER.error("Failed to get quests", e);
        }
        
        return result;
    }
}
