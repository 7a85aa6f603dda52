// Stand-in for Minecraft 1.21.1's net.minecraft.server.players.GameProfileCache: names of players who have joined,
// by UUID, kept in usercache.json beside the world folder.
package net.minecraft.server.players;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public class GameProfileCache {
    private final Path file;
    private final Map<UUID, GameProfile> profiles = new LinkedHashMap<>();

    public GameProfileCache(Path file) {
        this.file = file;
        if (Files.exists(file)) {
            try {
                for (JsonElement e : JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonArray()) {
                    JsonObject o = e.getAsJsonObject();
                    UUID id = UUID.fromString(o.get("uuid").getAsString());
                    profiles.put(id, new GameProfile(id, o.get("name").getAsString()));
                }
            } catch (IOException | RuntimeException e) {
                throw new IllegalStateException("Couldn't read " + file, e);
            }
        }
    }

    public Optional<GameProfile> get(UUID uuid) {
        return Optional.ofNullable(profiles.get(uuid));
    }

    public void add(GameProfile profile) {
        profiles.put(profile.getId(), profile);
        JsonArray array = new JsonArray();
        for (GameProfile p : profiles.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("name", p.getName());
            // Entries get no expiresOn date here, unlike the game's cache, which writes one for
            // each profile.
            o.addProperty("uuid", p.getId().toString());
            array.add(o);
        }
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, array.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Couldn't save " + file, e);
        }
    }
}
