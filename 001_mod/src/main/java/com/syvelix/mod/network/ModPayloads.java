/*
 * Declares the mod's network payloads, registers each payload with a handler, and offers
 * server-side helpers that send balance, prices, feature flags and screen-close messages to
 * players. Server-to-client payloads that carry state write into the static client cache fields
 * through enqueueWork. The other server-to-client payloads are passed to whatever handler is
 * stored under their ID in clientHandlers. Client-to-server payloads are bound to the handle
 * methods of their own classes. register takes the payload registration event, so the bindings
 * exist only once that event has fired.
 */
package com.syvelix.mod.network;

import com.syvelix.mod.playershop.PlayerShopConfig;
import com.syvelix.mod.playershop.network.OpenPlayerShopScreenPayload;
import com.syvelix.mod.playershop.network.PlayerShopDataPayload;
import com.syvelix.mod.playershop.network.PlayerShopEditPayload;
import com.syvelix.mod.playershop.network.PlayerShopNamePayload;
import com.syvelix.mod.playershop.network.PlayerShopOpenPayload;
import com.syvelix.mod.playershop.network.PlayerShopTradePayload;
import com.syvelix.mod.shop.ShopConfig;
import com.syvelix.mod.shop.network.OpenShopScreenPayload;
import com.syvelix.mod.shop.network.RequestQuestListPacket;
import com.syvelix.mod.shop.network.SetEntryLimitPacket;
import com.syvelix.mod.shop.network.SetEntryQuestPacket;
import com.syvelix.mod.shop.network.ShopDataPayload;
import com.syvelix.mod.shop.network.ShopEditPayload;
import com.syvelix.mod.shop.network.ShopOpenPayload;
import com.syvelix.mod.shop.network.SyncQuestListPacket;
import com.syvelix.mod.shop.network.SyncShopConfigPayload;
import com.syvelix.mod.shop.network.TradePayload;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class ModPayloads {

    /**
     * Carries the complete price table as string keys mapped to integer prices. The keys are
     * either registry item IDs or NBT price keys, as built by the send helpers below.
     */
    public record SyncAllPricesPayload(Map<String, Integer> prices) implements CustomPacketPayload {
        /**
         * TYPE reads SYNC_ALL_PRICES_ID, which is declared further down. This works because the
         * nested record is its own class, initialised on first use, and reading the constant
         * initialises the outer class first.
         */
        public static final CustomPacketPayload.Type<SyncAllPricesPayload> TYPE = new CustomPacketPayload.Type<>(SYNC_ALL_PRICES_ID);
        /**
         * The wire format is a VarInt entry count followed by key/value pairs. For example
         * {"minecraft:stone"→5} is written as count 1, the UTF string, then VarInt 5, and the
         * decoder must read back in exactly this order.
         */
        public static final StreamCodec<FriendlyByteBuf, SyncAllPricesPayload> CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeVarInt(p.prices.size());
                    for (Map.Entry<String, Integer> entry : p.prices.entrySet()) {
                        buf.writeUtf(entry.getKey());
                        buf.writeVarInt(entry.getValue());
                    }
                },
                buf -> {
                    // The map is presized to the announced count. If a key appears twice in the
                    // stream, put keeps the later value, so the map can end up smaller than size.
                    int size = buf.readVarInt();
                    Map<String, Integer> map = new HashMap<>(size);
                    for (int i = 0; i < size; i++) map.put(buf.readUtf(), buf.readVarInt());
                    return new SyncAllPricesPayload(map);
                }
        );
        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
    public static final ResourceLocation SYNC_ALL_PRICES_ID = ResourceLocation.fromNamespaceAndPath("syvelix", "sync_all_prices");

    public record SyncBalancePayload(int balance) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<SyncBalancePayload> TYPE = new CustomPacketPayload.Type<>(SYNC_BALANCE_ID);
        public static final StreamCodec<FriendlyByteBuf, SyncBalancePayload> CODEC = StreamCodec.of(
                (buf, p) -> buf.writeVarInt(p.balance), buf -> new SyncBalancePayload(buf.readVarInt()));
        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
    public static final ResourceLocation SYNC_BALANCE_ID = ResourceLocation.fromNamespaceAndPath("syvelix", "sync_balance");

    // Spieler fordert Balance an
    public record RequestBalancePayload() implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<RequestBalancePayload> TYPE = new CustomPacketPayload.Type<>(REQUEST_BALANCE_ID);
        /**
         * The payload has no fields, so both codec halves do nothing; the packet type alone
         * signals the request.
         */
        public static final StreamCodec<FriendlyByteBuf, RequestBalancePayload> CODEC = StreamCodec.of(
                (buf, p) -> {}, buf -> new RequestBalancePayload());
        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
    public static final ResourceLocation REQUEST_BALANCE_ID = ResourceLocation.fromNamespaceAndPath("syvelix", "request_balance");

    // ─── Client-seitiger Cache ────────────────────────────────────────────────
    // Preise vom Server: Item-ID bzw. NBT-Schlüssel → Preis
    public static Map<String, Integer> clientPrices = new HashMap<>();
    /**
     * -1 means no balance has arrived from the server yet; each SyncBalancePayload overwrites it
     * with the server value.
     */
    public static int clientBalance = -1;
    /** true sobald der Server Preise oder Konfiguration synchronisiert hat */
    public static boolean clientConfigSynced   = false;
    /** true wenn die VSS-Währung auf dem Server aktiviert ist */
    public static boolean clientVssEnabled     = false;
    /** true wenn der Shop-Override auf dem Server aktiv ist */
    public static boolean clientShopOverride   = false;
    /** true wenn SyveLix-Edit-Modus auf dem Server aktiv ist */
    public static boolean clientEditMode       = false;
    /** true wenn AdminEdit auf dem Server aktiv ist */
    public static boolean clientAdminEdit      = false;

    /**
     * messageKey is a localisation key written as a UTF string and handed unchanged to the client
     * handler stored under this ID.
     */
    public record CloseScreenPayload(String messageKey) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<CloseScreenPayload> TYPE = new CustomPacketPayload.Type<>(CLOSE_SCREEN_ID);
        public static final StreamCodec<FriendlyByteBuf, CloseScreenPayload> CODEC = StreamCodec.of(
                (buf, p) -> buf.writeUtf(p.messageKey),
                buf -> new CloseScreenPayload(buf.readUtf())
        );
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
    public static final ResourceLocation CLOSE_SCREEN_ID = ResourceLocation.fromNamespaceAndPath("syvelix", "close_screen");

    // ─── Event-Registrierung ──────────────────────────────────────────────────

    // Client-seitige Handler je Payload-ID; fehlt ein Eintrag, wird das Payload ignoriert
    static final java.util.Map<ResourceLocation, java.util.function.BiConsumer<CustomPacketPayload, IPayloadContext>>
            clientHandlers = new java.util.HashMap<>();

    /**
     * Each playToServer binding runs its handler for packets from clients, and each playToClient
     * binding for packets from the server. Several client bindings only look up clientHandlers by
     * the payload's TYPE id and call the entry directly, without enqueueWork. If no entry has been
     * put for that ID, the packet is silently dropped, so the map must be filled before such
     * packets arrive.
     */
    public static void register(RegisterPayloadHandlersEvent event) {
        // All payloads share the "syvelix" namespace and one version string. Client and server
        // must register the same version for the connection to accept these payloads.
        PayloadRegistrar registrar = event.registrar("syvelix").versioned("1.0.0");

        // SERVER → CLIENT: Kontostand synchronisieren
        registrar.playToClient(
                SyncBalancePayload.TYPE, SyncBalancePayload.CODEC,
                (payload, context) -> context.enqueueWork(() -> clientBalance = payload.balance())
        );

        // SERVER → CLIENT: Vollständige Preisliste synchronisieren
        registrar.playToClient(
                SyncAllPricesPayload.TYPE, SyncAllPricesPayload.CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    // The flag is set here too, so a price sync alone marks the client as synced
                    // even before any SyncShopConfigPayload arrives.
                    clientConfigSynced = true;
                    // Clearing before putAll makes each packet a full replacement. A price missing
                    // from the payload disappears from the client cache rather than keeping its
                    // old value.
                    clientPrices.clear();
                    clientPrices.putAll(payload.prices());
                })
        );

        // CLIENT → SERVER: Neue Preise setzen

        registrar.playToServer(PricingPayload.SetPricesPayload.TYPE,    PricingPayload.SetPricesPayload.CODEC,    PricingPayload::handleSetPrices);
        registrar.playToServer(PricingPayload.DeleteNbtPricesPayload.TYPE, PricingPayload.DeleteNbtPricesPayload.CODEC, PricingPayload::handleDeleteNbtPrices);
        registrar.playToServer(PricingPayload.SetNbtPricesPayload.TYPE, PricingPayload.SetNbtPricesPayload.CODEC, PricingPayload::handleSetNbtPrices);
        registrar.playToServer(ShopOpenPayload.TYPE, ShopOpenPayload.CODEC, ShopOpenPayload::handle);
        registrar.playToServer(TradePayload.TYPE, TradePayload.CODEC, TradePayload::handle);
        registrar.playToServer(ShopEditPayload.TYPE, ShopEditPayload.CODEC, ShopEditPayload::handle);
        registrar.playToServer(PlayerShopEditPayload.TYPE, PlayerShopEditPayload.CODEC, PlayerShopEditPayload::handle);
        registrar.playToServer(PlayerShopOpenPayload.TYPE, PlayerShopOpenPayload.CODEC, PlayerShopOpenPayload::handle);
        registrar.playToServer(PlayerShopTradePayload.TYPE, PlayerShopTradePayload.CODEC, PlayerShopTradePayload::handle);
        registrar.playToServer(PlayerShopNamePayload.TYPE, PlayerShopNamePayload.CODEC, PlayerShopNamePayload::handle);
        registrar.playToServer(
                RequestBalancePayload.TYPE, RequestBalancePayload.CODEC,
                (payload, context) -> {
                    // This handler calls sendBalanceToPlayer directly, without enqueueWork. A
                    // context player that is not a ServerPlayer is ignored and gets no reply.
                    net.minecraft.world.entity.player.Player player = context.player();
                    if (player instanceof net.minecraft.server.level.ServerPlayer serverPlayer) {
                        sendBalanceToPlayer(serverPlayer);
                    }
                }
        );

        // The lambda passes the payload as a plain CustomPacketPayload, so the stored BiConsumer
        // has to cast it to the type it expects.
        registrar.playToClient(CloseScreenPayload.TYPE, CloseScreenPayload.CODEC,
                (payload, ctx) -> { var h = clientHandlers.get(CloseScreenPayload.TYPE.id()); if (h != null) h.accept(payload, ctx); });
        registrar.playToClient(PricingPayload.OpenPricingPayload.TYPE, PricingPayload.OpenPricingPayload.CODEC,
                (payload, ctx) -> { var h = clientHandlers.get(PricingPayload.OpenPricingPayload.TYPE.id()); if (h != null) h.accept(payload, ctx); });

        registrar.playToClient(OpenShopScreenPayload.TYPE, OpenShopScreenPayload.CODEC,
                (payload, ctx) -> { var h = clientHandlers.get(OpenShopScreenPayload.TYPE.id()); if (h != null) h.accept(payload, ctx); });
        registrar.playToClient(ShopDataPayload.TYPE, ShopDataPayload.CODEC,
                (payload, ctx) -> { var h = clientHandlers.get(ShopDataPayload.TYPE.id()); if (h != null) h.accept(payload, ctx); });
        registrar.playToClient(OpenPlayerShopScreenPayload.TYPE, OpenPlayerShopScreenPayload.CODEC,
                (payload, ctx) -> { var h = clientHandlers.get(OpenPlayerShopScreenPayload.TYPE.id()); if (h != null) h.accept(payload, ctx); });
        registrar.playToClient(PlayerShopDataPayload.TYPE, PlayerShopDataPayload.CODEC,
                (payload, ctx) -> { var h = clientHandlers.get(PlayerShopDataPayload.TYPE.id()); if (h != null) h.accept(payload, ctx); });

        // Shop Config Sync: Feature-Flags an Client senden
        registrar.playToClient(SyncShopConfigPayload.TYPE, SyncShopConfigPayload.CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> {
                    // Copies the four feature flags into the client fields. They match, one for
                    // one, the arguments the server passes in sendShopConfigToPlayer.
                    clientConfigSynced = true;
                    clientVssEnabled   = payload.vssCurrencyEnabled();
                    clientShopOverride = payload.shopOverrideEnabled();
                    clientEditMode     = payload.editMode();
                    clientAdminEdit    = payload.adminEditMode();
                }));

        // ── Quest System ──────────────────────────────────────────────────────
        registrar.playToServer(RequestQuestListPacket.TYPE, RequestQuestListPacket.CODEC, RequestQuestListPacket::handle);
        registrar.playToClient(SyncQuestListPacket.TYPE, SyncQuestListPacket.CODEC,
                (payload, ctx) -> { var h = clientHandlers.get(SyncQuestListPacket.TYPE.id()); if (h != null) h.accept(payload, ctx); });
        registrar.playToServer(SetEntryQuestPacket.TYPE, SetEntryQuestPacket.CODEC, SetEntryQuestPacket::handle);
        registrar.playToServer(SetEntryLimitPacket.TYPE, SetEntryLimitPacket.CODEC, SetEntryLimitPacket::handle);
    }

    // ─── Server-seitige Hilfsmethoden ────────────────────────────────────────

    /** Schickt die Standard-Item-Preise an einen einzelnen Spieler */
    public static void sendAllPricesToPlayer(ServerPlayer player) {
        // Item prices are keyed by the item's registry ID string, such as "minecraft:stone", and
        // the NBT prices are then added to the same map.
        Map<net.minecraft.world.item.Item, Integer> prices = com.syvelix.mod.config.SyveLixConfig.getAllPrices();
        Map<String, Integer> stringPrices = new HashMap<>();
        for (var entry : prices.entrySet())
            stringPrices.put(BuiltInRegistries.ITEM.getKey(entry.getKey()).toString(), entry.getValue());
        // NBT entries are put after the item entries. An NBT key equal to an item ID string would
        // therefore replace that item's price in the sent map.
        for (var entry : com.syvelix.mod.config.SyveLixConfig.getAllPricesNbt().entrySet())
            stringPrices.put(entry.getKey(), entry.getValue());
        PacketDistributor.sendToPlayer(player, new SyncAllPricesPayload(stringPrices));
    }

    /** Schließt den Screen des Spielers mit einer Lokalisierungsschlüssel-Nachricht */
    public static void sendCloseScreen(ServerPlayer player, String messageKey) {
        PacketDistributor.sendToPlayer(player, new CloseScreenPayload(messageKey));
    }

    /** Schickt den aktuellen Kontostand an einen einzelnen Spieler */
    public static void sendBalanceToPlayer(ServerPlayer player) {
        // Reads the balance from SyveLixEconomy at call time. The client keeps it in clientBalance
        // until the next sync.
        int balance = com.syvelix.mod.shop.SyveLixEconomy.getBalance(player);
        PacketDistributor.sendToPlayer(player, new SyncBalancePayload(balance));
    }

    /** Broadcastet alle Preise an ALLE Spieler (NBT-Preise inkl.) */
    public static void broadcastAllPrices(MinecraftServer server) {
        // Builds the table the same way as sendAllPricesToPlayer. Changing one without the other
        // gives clients different tables depending on which path sent the sync.
        Map<String, Integer> stringPrices = new HashMap<>();
        // Standard-Item-Preise (ohne NBT)
        for (var entry : com.syvelix.mod.config.SyveLixConfig.getAllPrices().entrySet())
            stringPrices.put(BuiltInRegistries.ITEM.getKey(entry.getKey()).toString(), entry.getValue());

        // NBT-Preise hinzufügen
        for (var entry : com.syvelix.mod.config.SyveLixConfig.getAllPricesNbt().entrySet())
             stringPrices.put(entry.getKey(), entry.getValue());

        // One payload instance is built and sent to each player currently in the player list.
        // Players who join afterwards receive nothing from this call.
        SyncAllPricesPayload payload = new SyncAllPricesPayload(stringPrices);
        for (ServerPlayer player : server.getPlayerList().getPlayers())
            PacketDistributor.sendToPlayer(player, payload);
    }

    /** Sendet Feature-Flags an einen einzelnen Spieler. */
    public static void sendShopConfigToPlayer(ServerPlayer player) {
        // The argument order must match the record's component order: VSS currency, shop override,
        // edit mode, admin edit. The client handler reads them back by accessor name into the
        // matching fields.
        PacketDistributor.sendToPlayer(player, new SyncShopConfigPayload(
                com.syvelix.mod.config.SyveLixConfig.isVssCurrencyEnabled(),
                com.syvelix.mod.config.SyveLixConfig.isShopOverrideEnabled(),
                ShopConfig.isEditMode(),
                PlayerShopConfig.isAdminEditMode()
        ));
    }

}
