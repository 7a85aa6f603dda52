/*
 * Answers a client's request to open the shop at a category by sending that category's contents
 * back. On the main thread, handle falls back to the first category when none is named. When FTB
 * Quests is loaded, it fills in missing quest names for entries with a prerequisite and writes
 * them back to ShopConfig. Outside edit mode it also drops entries whose prerequisite
 * isQuestCompleted does not report as done for this player. The reply is a ShopDataPayload with
 * the entries, the balance, all category names and the trade-limit snapshot.
 */
package com.syvelix.mod.shop.network;

import com.syvelix.mod.integration.FTBQuestsIntegration;
import com.syvelix.mod.shop.SyveLixEconomy;
import com.syvelix.mod.shop.ShopConfig;
import com.syvelix.mod.shop.ShopEntry;
import com.syvelix.mod.shop.TradeLimitTracker;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * 客户端 → 服务端：请求打开商店
 */
public record ShopOpenPayload(String category) implements CustomPacketPayload {

    public static final Type<ShopOpenPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("syvelix", "shop_open"));

    /**
     * One UTF-8 string field; an empty string means no category was chosen.
     */
    public static final StreamCodec<FriendlyByteBuf, ShopOpenPayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8, ShopOpenPayload::category,
                    ShopOpenPayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * 服务端处理打开请求
     */
    public static void handle(ShopOpenPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            // Any ServerPlayer is answered; unlike editing, no permission level is checked.
            if (player instanceof ServerPlayer sp) {
                List<String> cats = ShopConfig.getCategoryNames();
                String cat = payload.category();
                // If no category is named, the first name is used; with no categories at all cat
                // stays empty and getCategory is asked for it as is.
                if (cat.isEmpty() && !cats.isEmpty()) {
                    cat = cats.get(0);
                }
                List<ShopEntry> entries = ShopConfig.getCategory(cat);

                // 自动修复：FTB Quests 已加载但 requiredQuestName 缺失时动态解析
                if (entries != null) {
                    if (FTBQuestsIntegration.isLoaded()) {
                        for (int i = 0; i < entries.size(); i++) {
                            ShopEntry e = entries.get(i);
                            // An entry with a prerequisite but a null quest name gets the name
                            // looked up by quest id and stored via updateItem at the same index; a
                            // null or empty lookup leaves it as is.
                            if (e.hasPrerequisite() && e.requiredQuestName() == null) {
                                String name = FTBQuestsIntegration.getQuestNameById(e.requiredQuestId());
                                if (name != null && !name.isEmpty()) {
                                    ShopConfig.updateItem(cat, i,
                                            e.withPrerequisite(e.requiredQuestId(), name));
                                }
                            }
                        }
                    }
                    // 非编辑模式：过滤前置未完成的条目
                    if (!ShopConfig.isEditMode() && FTBQuestsIntegration.isLoaded()) {
                        // An entry is kept if it has no prerequisite or its quest is complete for
                        // this player; Stream.toList yields an unmodifiable list.
                        entries = entries.stream()
                                .filter(e -> !e.hasPrerequisite() ||
                                        FTBQuestsIntegration.isQuestCompleted(sp, e.requiredQuestId()))
                                .toList();
                    }
                }

                int balance = SyveLixEconomy.getBalance(sp);

                // snapshotUsed gets the filtered list, or null when the category was missing,
                // while the payload gets an empty list in that case.
                PacketDistributor.sendToPlayer(sp,
                        new ShopDataPayload(cat, entries != null ? entries : List.of(),
                                balance, cats,
                                TradeLimitTracker.snapshotUsed(entries, cat, sp.getUUID())));
            }
        });
    }
}
