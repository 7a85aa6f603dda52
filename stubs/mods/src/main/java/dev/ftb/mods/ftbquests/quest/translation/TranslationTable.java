// Stand-in for FTB Quests 2101's dev.ftb.mods.ftbquests.quest.translation.TranslationTable: the texts of one
// locale, by key.
package dev.ftb.mods.ftbquests.quest.translation;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public class TranslationTable {
    private final Map<String, String> map = new LinkedHashMap<>();

    public Optional<String> getStringTranslation(String key) {
        return Optional.ofNullable(map.get(key));
    }

    public void put(String key, String value) {
        map.put(key, value);
    }

    public void remove(String key) {
        map.remove(key);
    }
}
