// Stand-in for ViScriptShop's money store (com.viscriptshop.data.MoneyData): each player's ViScriptShop money, kept
// in memory and written to <world>/viscriptshop/money.json whenever it changes.
package com.viscriptshop.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

public final class MoneyData {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    @Nullable
    private static MoneyData current;

    private final Path file;
    private final Map<UUID, Account> accounts = new LinkedHashMap<>();

    /** A player's money and the name it had when last seen. */
    public static final class Account {
        private String name;
        private int money;

        Account(String name, int money) {
            this.name = name;
            this.money = money;
        }

        public String name() {
            return name;
        }

        public int money() {
            return money;
        }
    }

    private MoneyData(Path file) {
        this.file = file;
    }

    /** The money of the server's world, read from its file the first time. */
    public static synchronized MoneyData of(MinecraftServer server) {
        Path file = server.getWorldPath(LevelResource.ROOT).resolve("viscriptshop").resolve("money.json").normalize();
        if (current == null || !current.file.equals(file)) {
            current = new MoneyData(file);
            current.load();
        }
        return current;
    }

    /** Forgets the loaded world's money (it is already on disk). */
    public static synchronized void unload() {
        current = null;
    }

    private void load() {
        if (!Files.exists(file)) return;
        try {
            JsonObject json = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, com.google.gson.JsonElement> e : json.entrySet()) {
                JsonObject account = e.getValue().getAsJsonObject();
                accounts.put(UUID.fromString(e.getKey()), new Account(account.get("name").getAsString(),
                    account.get("money").getAsInt()));
            }
        } catch (Exception e) {
            LOGGER.error("Couldn't read ViScriptShop money from {}", file, e);
        }
    }

    private void save() {
        JsonObject json = new JsonObject();
        for (Map.Entry<UUID, Account> e : accounts.entrySet()) {
            JsonObject account = new JsonObject();
            account.addProperty("name", e.getValue().name);
            account.addProperty("money", e.getValue().money);
            json.add(e.getKey().toString(), account);
        }
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(json), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOGGER.error("Couldn't save ViScriptShop money to {}", file, e);
        }
    }

    public synchronized int get(UUID player) {
        Account account = accounts.get(player);
        return account == null ? 0 : account.money;
    }

    /** Sets a player's money (never below 0) and saves; the name is remembered for listings. */
    public synchronized int set(UUID player, String name, int money) {
        Account account = accounts.computeIfAbsent(player, uuid -> new Account(name, 0));
        account.name = name;
        account.money = Math.max(0, money);
        save();
        return account.money;
    }

    public synchronized Map<UUID, Account> accounts() {
        return Map.copyOf(accounts);
    }
}
