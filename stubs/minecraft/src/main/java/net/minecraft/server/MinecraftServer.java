// Stand-in for Minecraft 1.21.1's net.minecraft.server.MinecraftServer, as the integrated server of a singleplayer
// game: one overworld saved in <run>/world, the player list, the commands and the game's tick.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import org.slf4j.Logger;

public class MinecraftServer implements CommandSource {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final Path worldDir;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final Commands commands;
    private final GameProfileCache profileCache;
    private int tickCount;

    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir.toAbsolutePath().normalize();
        this.levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
        this.playerList = new PlayerList(this);
        this.commands = new Commands();
        this.profileCache = new GameProfileCache(this.worldDir.resolveSibling("usercache.json"));
    }

    /** Loads the world and lets the mods register commands and start up. */
    public void startServer() throws Exception {
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
        overworld().load(worldDir.resolve("level.snbt"));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(this));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(this));
    }

    /** One game tick: every level, then every player. */
    public void tickServer() {
        tickCount++;
        for (ServerLevel level : levels.values()) level.tick();
        for (ServerPlayer player : playerList.getPlayers().toArray(new ServerPlayer[0])) player.tick();
    }

    /** Saves players and the world, then tells the mods the server stopped. */
    public void stopServer() throws Exception {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        playerList.saveAll();
        overworld().save(worldDir.resolve("level.snbt"));
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public GameProfileCache getProfileCache() {
        return profileCache;
    }

    public Commands getCommands() {
        return commands;
    }

    public CommandSourceStack createCommandSourceStack() {
        // Fixed position, unlike Minecraft, which places the server source at the overworld's
        // shared spawn.
        return new CommandSourceStack(this, new Vec3(0.5, 64, 0.5), overworld(), 4, "Server",
            Component.literal("Server"), this, null);
    }

    public Path getWorldPath(LevelResource resource) {
        return worldDir.resolve(resource.getId()).normalize();
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public RegistryAccess.Frozen registryAccess() {
        // One fixed built-in set; Minecraft returns the server's layered registries, which include
        // data-pack entries.
        return RegistryAccess.BUILTIN;
    }

    public int getProfilePermissions(GameProfile profile) {
        return playerList.getOpLevel(profile);
    }

    /** The server console: its messages go to the log. */
    @Override
    public void sendSystemMessage(Component message) {
        LOGGER.info("[Server] {}", message.getString());
    }

    @Override
    public boolean acceptsSuccess() {
        return true;
    }

    @Override
    public boolean acceptsFailure() {
        return true;
    }

    @Override
    public boolean shouldInformAdmins() {
        return false;
    }

    public void logCommandError(String command, Exception e) {
        LOGGER.error("Command exception: /{}", command, e);
    }
}
