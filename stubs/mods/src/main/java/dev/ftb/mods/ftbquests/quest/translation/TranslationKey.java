// Stand-in for FTB Quests 2101's dev.ftb.mods.ftbquests.quest.translation.TranslationKey: the translated texts of
// a quest object (only its title here).
package dev.ftb.mods.ftbquests.quest.translation;

public enum TranslationKey {
    TITLE("title");

    private final String name;

    TranslationKey(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
