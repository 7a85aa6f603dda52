/*
 * Carries one shop category to the client: the category name, its entries, the player's balance
 * and the names of all categories. The handlers in ShopOpenPayload and ShopEditPayload build it
 * from ShopConfig and SyveLixEconomy and send it to a ServerPlayer. The codec writes the fields in
 * a fixed order and reads them back in that same order, so a new field must be added at the same
 * spot in both lambdas.
 */
package com.syvelix.mod.shop.network;

import com.syvelix.mod.shop.ShopEntry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ShopDataPayload(String category, List<ShopEntry> entries, int balance, List<String> categories) implements CustomPacketPayload {
    public static final Type<ShopDataPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("syvelix", "shop_data")
    );

    /**
     * Each entry is written as ten fields in the order the ShopEntry constructor takes them. The
     * barter item id is preceded by a presence flag, so a null id is sent as a single false byte.
     */
    public static final StreamCodec<FriendlyByteBuf, ShopDataPayload> CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeUtf(p.category);
                buf.writeVarInt(p.entries.size());
                for (ShopEntry e : p.entries) {
                    buf.writeUtf(e.itemId().toString());
                    buf.writeUtf(e.tradeType().name());
                    buf.writeVarInt(e.price());
                    buf.writeUtf(e.entryType());
                    buf.writeUtf(e.extraData());
                    buf.writeBoolean(e.requireOp());
                    buf.writeVarInt(e.quantity());
                    buf.writeUtf(e.customName());
                    // 写入物物交换数据
                    if (e.barterItemId() != null) {
                        buf.writeBoolean(true);
                        buf.writeUtf(e.barterItemId().toString());
                    } else {
                        buf.writeBoolean(false);
                    }
                    buf.writeVarInt(e.barterItemQty());
                }
                buf.writeVarInt(p.balance);
                buf.writeVarInt(p.categories.size());
                for (String cat : p.categories) {
                    buf.writeUtf(cat);
                }
            },
            buf -> {
                String cat = buf.readUtf();
                int count = buf.readVarInt();
                List<ShopEntry> es = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    ResourceLocation itemId = ResourceLocation.tryParse(buf.readUtf());
                    // valueOf throws on a name that is not a TradeType constant, which aborts
                    // decoding of the whole payload rather than skipping the entry.
                    ShopEntry.TradeType tt = ShopEntry.TradeType.valueOf(buf.readUtf());
                    int pr = buf.readVarInt();
                    String et = buf.readUtf();
                    String ed = buf.readUtf();
                    boolean ro = buf.readBoolean();
                    int qty = buf.readVarInt();
                    String cn = buf.readUtf();
                    // 读取物物交换数据
                    boolean hasB = buf.readBoolean();
                    ResourceLocation bid = hasB ? ResourceLocation.tryParse(buf.readUtf()) : null;
                    // The barter count is read whether or not an id was present, matching the
                    // encoder, which always writes it.
                    int bq = buf.readVarInt();
                    // An item id that fails to parse drops only this entry; all of its fields were
                    // already read, so the buffer stays aligned for the next one. The decoded list
                    // can therefore be shorter than count.
                    if (itemId != null) {
                        es.add(new ShopEntry(itemId, tt, pr, et, ed, ro, qty, cn, bid, bq));
                    }
                }
                int bal = buf.readVarInt();
                int catCount = buf.readVarInt();
                List<String> cats = new ArrayList<>();
                for (int i = 0; i < catCount; i++) {
                    cats.add(buf.readUtf());
                }
                return new ShopDataPayload(cat, es, bal, cats);
            }
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
