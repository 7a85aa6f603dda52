/*
 * Asks the server for one shop category and answers with a ShopDataPayload. The payload carries
 * only a category name; the handler resolves it against ShopConfig, looks up the sender's balance
 * and sends that category's entries plus all category names back to the same player. Unlike
 * ShopEditPayload, no permission level is checked.
 */
package com.syvelix.mod.shop.network;

import com.syvelix.mod.shop.SyveLixEconomy;
import com.syvelix.mod.shop.ShopConfig;
import com.syvelix.mod.shop.ShopEntry;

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

public record ShopOpenPayload(String category) implements CustomPacketPayload {
    public static final Type<ShopOpenPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("syvelix", "shop_open")
    );

    public static final StreamCodec<FriendlyByteBuf, ShopOpenPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, ShopOpenPayload::category,
            ShopOpenPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(final ShopOpenPayload payload, final IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            if (!(player instanceof ServerPlayer sp)) return;

            List<String> cats = ShopConfig.getCategoryNames();
            String cat = payload.category();
            // An empty name means the first category in ShopConfig's order. With no categories at
            // all the name stays empty, and a null lookup result is sent as an empty list.
            if (cat.isEmpty() && !cats.isEmpty()) cat = cats.get(0);
            List<ShopEntry> entries = ShopConfig.getCategory(cat);
            int balance = SyveLixEconomy.getBalance(sp);
            PacketDistributor.sendToPlayer(sp, new ShopDataPayload(cat, entries != null ? entries : List.of(), balance, cats));
        });
    }
}
