// Stand-in for Minecraft 1.21.1's net.minecraft.server.players.PlayerList: the online players, their saved data
// (<world>/playerdata/<uuid>.snbt) and the operators.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import org.jetbrains.annotations.Nullable;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, Integer> ops = new HashMap<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    @Nullable
    public ServerPlayer getPlayer(UUID uuid) {
        for (ServerPlayer p : players) if (p.getUUID().equals(uuid)) return p;
        return null;
    }

    @Nullable
    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) if (p.getGameProfile().getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    public boolean isOp(GameProfile profile) {
        return ops.containsKey(profile.getId());
    }

    public int getOpLevel(GameProfile profile) {
        return ops.getOrDefault(profile.getId(), 0);
    }

    public void op(GameProfile profile) {
        // Ops live only in memory with a fixed level of 4 here, while the game keeps them in
        // ops.json at the level set in the server properties.
        ops.put(profile.getId(), 4);
    }

    public void deop(GameProfile profile) {
        ops.remove(profile.getId());
    }

    private Path dataFile(UUID uuid) {
        // Player data here is SNBT text, not the compressed NBT .dat files the game writes.
        return server.getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(uuid + ".snbt");
    }

    /** Adds a joining player, restoring the data saved for it. True when the player had been here before. */
    public boolean placeNewPlayer(ServerPlayer player) {
        // Unlike the game's placeNewPlayer, which also takes the connection and returns nothing,
        // this stub reports whether saved data was found.
        boolean known = false;
        Path file = dataFile(player.getUUID());
        if (Files.exists(file)) {
            try {
                player.loadData(TagParser.parseTag(Files.readString(file, StandardCharsets.UTF_8)));
                known = true;
            } catch (Exception e) {
                throw new IllegalStateException("Couldn't read " + file, e);
            }
        }
        players.add(player);
        player.serverLevel().addPlayer(player);
        server.getProfileCache().add(player.getGameProfile());
        return known;
    }

    public void save(ServerPlayer player) {
        Path file = dataFile(player.getUUID());
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, player.saveData().toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Couldn't save " + file, e);
        }
    }

    public void remove(ServerPlayer player) {
        save(player);
        players.remove(player);
        player.serverLevel().removePlayer(player);
    }

    public void saveAll() {
        for (ServerPlayer p : players) save(p);
    }

    public void broadcastSystemMessage(Component message, boolean overlay) {
        server.sendSystemMessage(message);
        for (ServerPlayer p : players) p.sendSystemMessage(message, overlay);
    }
}
