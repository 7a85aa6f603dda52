// Stand-in for FTB Quests 2101's dev.ftb.mods.ftbquests.quest.QuestObjectBase: anything in the quest file, with
// its id and its title (kept in the file's translation manager, under the file's locale).
package dev.ftb.mods.ftbquests.quest;

import dev.ftb.mods.ftbquests.quest.translation.TranslationKey;
import net.minecraft.network.chat.Component;

public abstract class QuestObjectBase {
    public final long id;

    protected QuestObjectBase(long id) {
        this.id = id;
    }

    public final long getId() {
        return id;
    }

    public abstract BaseQuestFile getQuestFile();

    public abstract QuestObjectType getObjectType();

    public static String getCodeString(long id) {
        return String.format("%016X", id);
    }

    public final String getCodeString() {
        return getCodeString(id);
    }

    /** The title as written, or "" when it has none in the file's locale. */
    public final String getRawTitle() {
        BaseQuestFile file = getQuestFile();
        return file.getTranslationManager().getStringTranslation(this, file.getLocale(), TranslationKey.TITLE).orElse("");
    }

    /** The title to show: the raw title, or the alternative title when there is none. */
    public Component getTitle() {
        String raw = getRawTitle();
        return raw.isEmpty() ? getAltTitle() : Component.literal(raw);
    }

    public Component getAltTitle() {
        return Component.translatable("ftbquests.unnamed");
    }

    @Override
    public String toString() {
        return getCodeString();
    }
}
