/*
 * Carries quest groups as one payload: each group has a name and its quests, with an id, name and
 * chapter name for each. The codec writes the group count and, for each group, its name, its quest
 * count and each quest's fields. It reads them back in the same nested order into new ArrayLists.
 * QuestGroupInfo and QuestInfo are holders with final public fields that the codec reads and
 * builds.
 */
package com.syvelix.mod.shop.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * 任务列表：按任务组分组的任务（ID、名称、章节名）。
 */
public record SyncQuestListPacket(List<QuestGroupInfo> groups)
        implements CustomPacketPayload {

    public static final Type<SyncQuestListPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("syvelix", "sync_quest_list"));

    public static final StreamCodec<FriendlyByteBuf, SyncQuestListPacket> CODEC =
            StreamCodec.of(
                (buf, payload) -> {
                    // Layout: VarInt group count; per group a UTF name and a VarInt quest count;
                    // per quest an 8-byte id, a UTF name and a UTF chapter. One group with two
                    // quests writes 1, name, 2, then two triples.
                    buf.writeVarInt(payload.groups.size());
                    for (QuestGroupInfo g : payload.groups) {
                        buf.writeUtf(g.groupName);
                        buf.writeVarInt(g.quests.size());
                        for (QuestInfo q : g.quests) {
                            buf.writeLong(q.questId);
                            buf.writeUtf(q.questName);
                            buf.writeUtf(q.chapterName);
                        }
                    }
                },
                buf -> {
                    // Counts are read first and drive the loops, so the reader must mirror the
                    // writer's nesting exactly.
                    int gCount = buf.readVarInt();
                    List<QuestGroupInfo> groups = new ArrayList<>();
                    for (int i = 0; i < gCount; i++) {
                        String gName = buf.readUtf();
                        int qCount = buf.readVarInt();
                        List<QuestInfo> quests = new ArrayList<>();
                        for (int j = 0; j < qCount; j++) {
                            // A fixed eight-byte long, so the full range of quest ids survives the
                            // trip.
                            long id = buf.readLong();
                            String name = buf.readUtf();
                            String ch = buf.readUtf();
                            quests.add(new QuestInfo(id, name, ch));
                        }
                        groups.add(new QuestGroupInfo(gName, quests));
                    }
                    return new SyncQuestListPacket(groups);
                });

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static class QuestGroupInfo {
        public final String groupName;
        /**
         * Holds the list it was given; the reference is stored, not a copy.
         */
        public final List<QuestInfo> quests;

        public QuestGroupInfo(String groupName, List<QuestInfo> quests) {
            this.groupName = groupName;
            this.quests = quests;
        }
    }

    public static class QuestInfo {
        public final long questId;
        public final String questName;
        public final String chapterName;

        public QuestInfo(long questId, String questName, String chapterName) {
            this.questId = questId;
            this.questName = questName;
            this.chapterName = chapterName;
        }
    }
}
