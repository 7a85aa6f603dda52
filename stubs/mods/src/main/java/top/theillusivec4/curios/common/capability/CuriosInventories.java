// Stand-in for how Curios 9 attaches a curio inventory to each player and saves it with the player: one inventory
// per player UUID (the stand-in host's client player sees its server player's, as it does the vanilla inventory),
// read from and written to <world>/playerdata/<uuid>.curios.snbt when the player logs in and out and when the
// server stops.
package top.theillusivec4.curios.common.capability;

import com.mojang.logging.LogUtils;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.nbt.TagParser;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.storage.LevelResource;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import top.theillusivec4.curios.common.CuriosRegistry;

public final class CuriosInventories {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Map<UUID, CuriosItemHandler> INVENTORIES = new ConcurrentHashMap<>();

    private CuriosInventories() {
    }

    /** The entity's curio inventory, made when first asked for; null for entities without curio slots. */
    @Nullable
    public static CuriosItemHandler get(LivingEntity entity) {
        if (!(entity instanceof Player)) return null;
        return INVENTORIES.computeIfAbsent(entity.getUUID(), uuid -> new CuriosItemHandler(CuriosRegistry.PLAYER_SLOTS));
    }

    private static Path file(ServerPlayer player) {
        return player.getServer().getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(player.getUUID() + ".curios.snbt");
    }

    /** Restores what the player had equipped when it last left. */
    public static void load(ServerPlayer player) {
        CuriosItemHandler handler = get(player);
        Path file = file(player);
        if (!Files.exists(file)) return;
        try {
            handler.load(player.registryAccess(), TagParser.parseTag(Files.readString(file, StandardCharsets.UTF_8)));
        } catch (Exception e) {
            LOGGER.error("Couldn't read the curios of {} from {}", player.getScoreboardName(), file, e);
        }
    }

    public static void save(ServerPlayer player) {
        CuriosItemHandler handler = INVENTORIES.get(player.getUUID());
        if (handler == null) return;
        Path file = file(player);
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, handler.save(player.registryAccess()).toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOGGER.error("Couldn't save the curios of {} to {}", player.getScoreboardName(), file, e);
        }
    }

    /** Saves the leaving player's curios and lets go of them. */
    public static void unload(ServerPlayer player) {
        save(player);
        INVENTORIES.remove(player.getUUID());
    }

    public static void clear() {
        INVENTORIES.clear();
    }
}
