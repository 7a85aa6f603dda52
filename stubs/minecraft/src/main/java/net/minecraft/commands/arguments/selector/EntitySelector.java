// Stand-in for Minecraft 1.21.1's net.minecraft.commands.arguments.selector.EntitySelector: a player name or one of
// @s (the source), @p (the nearest player), @r (a random player), @a (all players).
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public class EntitySelector {
    public static final SimpleCommandExceptionType NO_PLAYERS_FOUND =
        new SimpleCommandExceptionType(new LiteralMessage("No player was found"));

    @Nullable
    private final String playerName;
    private final char kind;

    public EntitySelector(@Nullable String playerName, char kind) {
        this.playerName = playerName;
        this.kind = kind;
    }

    public List<ServerPlayer> findPlayers(CommandSourceStack source) {
        List<ServerPlayer> online = source.getServer().getPlayerList().getPlayers();
        if (playerName != null) {
            ServerPlayer p = source.getServer().getPlayerList().getPlayerByName(playerName);
            return p == null ? List.of() : List.of(p);
        }
        // Dead players are not filtered out here, unlike Minecraft, where @p and @r skip them.
        switch (kind) {
            case 's':
                return source.getPlayer() == null ? List.of() : List.of(source.getPlayer());
            case 'a':
                return new ArrayList<>(online);
            case 'r':
                if (online.isEmpty()) return List.of();
                return List.of(online.get((int) (Math.random() * online.size())));
            default:
                Vec3 at = source.getPosition();
                return online.stream()
                    .min(Comparator.comparingDouble(p -> p.distanceToSqr(at.x, at.y, at.z)))
                    .map(List::of).orElse(List.of());
        }
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> players = findPlayers(source);
        if (players.size() != 1) throw NO_PLAYERS_FOUND.create();
        return players.get(0);
    }
}
