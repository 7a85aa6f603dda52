// Stand-in for FTB Quests 2101's dev.ftb.mods.ftbquests.quest.TeamData: a team's progress (which quests it
// completed and when). Every player is in a team of its own, whose id is the player's UUID.
package dev.ftb.mods.ftbquests.quest;

import dev.ftb.mods.ftbquests.api.FTBQuestsAPI;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import org.jetbrains.annotations.Nullable;

public class TeamData {
    private final BaseQuestFile file;
    private final UUID teamId;
    private final String name;
    private final Map<Long, Long> completed = new LinkedHashMap<>();

    public TeamData(BaseQuestFile file, UUID teamId, String name) {
        this.file = file;
        this.teamId = teamId;
        this.name = name;
    }

    /** The progress of the player's team, from the quest file of the player's side. */
    public static TeamData get(Player player) {
        BaseQuestFile file = FTBQuestsAPI.api().getQuestFile(player.level().isClientSide);
        if (file == null) throw new IllegalStateException("No quest file is loaded");
        return file.getOrCreateTeamData(player);
    }

    public UUID getTeamId() {
        return teamId;
    }

    public String getName() {
        return name;
    }

    public boolean isCompleted(QuestObject object) {
        return object.isCompletedBy(this);
    }

    public Optional<Date> getCompletionTime(long id) {
        Long time = completed.get(id);
        return time == null ? Optional.empty() : Optional.of(new Date(time));
    }

    /** Marks a quest completed at the time, or not completed (null); true when that changed anything. */
    public boolean setCompleted(long id, @Nullable Date time) {
        boolean changed = time == null ? completed.remove(id) != null : !Long.valueOf(time.getTime()).equals(completed.put(id, time.getTime()));
        if (changed) file.onTeamDataChanged(this);
        return changed;
    }

    /** {name: "...", completed: {"<quest code>": <time in ms>, ...}} */
    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        tag.putString("name", name);
        CompoundTag done = new CompoundTag();
        for (Map.Entry<Long, Long> e : completed.entrySet()) done.putLong(QuestObjectBase.getCodeString(e.getKey()), e.getValue());
        tag.put("completed", done);
        return tag;
    }

    public void deserializeNBT(CompoundTag tag) {
        completed.clear();
        CompoundTag done = tag.getCompound("completed");
        for (String key : done.getAllKeys()) completed.put(Long.parseUnsignedLong(key, 16), done.getLong(key));
    }
}
