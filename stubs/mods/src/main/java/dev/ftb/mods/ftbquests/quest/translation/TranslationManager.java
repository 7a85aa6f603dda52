// Stand-in for FTB Quests 2101's dev.ftb.mods.ftbquests.quest.translation.TranslationManager: the quest file's
// texts (titles), one table per locale, each keyed "<object type>.<code string>.<text>".
package dev.ftb.mods.ftbquests.quest.translation;

import dev.ftb.mods.ftbquests.quest.QuestObjectBase;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public class TranslationManager {
    private final Map<String, TranslationTable> map = new LinkedHashMap<>();

    private static String makeKey(QuestObjectBase object, TranslationKey subKey) {
        return object.getObjectType().getId() + "." + object.getCodeString() + "." + subKey.getName();
    }

    public Optional<String> getStringTranslation(QuestObjectBase object, String locale, TranslationKey subKey) {
        TranslationTable table = map.get(locale);
        return table == null ? Optional.empty() : table.getStringTranslation(makeKey(object, subKey));
    }

    public void addTranslation(QuestObjectBase object, String locale, TranslationKey subKey, String message) {
        map.computeIfAbsent(locale, l -> new TranslationTable()).put(makeKey(object, subKey), message);
    }

    public void removeAllTranslations(QuestObjectBase object) {
        for (TranslationTable table : map.values()) {
            for (TranslationKey key : TranslationKey.values()) table.remove(makeKey(object, key));
        }
    }
}
