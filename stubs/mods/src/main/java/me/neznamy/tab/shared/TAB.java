// Stand-in for TAB's core (me.neznamy.tab.shared.TAB): the loaded plugin with its online players and placeholder
// manager.
package me.neznamy.tab.shared;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import me.neznamy.tab.api.TabAPI;
import me.neznamy.tab.api.TabPlayer;
import me.neznamy.tab.shared.placeholders.PlaceholderManagerImpl;
import org.jetbrains.annotations.Nullable;

public final class TAB extends TabAPI {
    private final PlaceholderManagerImpl placeholderManager = new PlaceholderManagerImpl();
    private final Map<UUID, TabPlayer> players = new LinkedHashMap<>();

    private TAB() {
    }

    /** Loads TAB: the API answers from now on. */
    public static TAB load() {
        TAB tab = new TAB();
        setInstance(tab);
        return tab;
    }

    /** Unloads TAB: its players and placeholders are gone. */
    public static void unload() {
        setInstance(null);
    }

    @Nullable
    public static TAB get() {
        return (TAB) getInstance();
    }

    @Override
    public PlaceholderManagerImpl getPlaceholderManager() {
        return placeholderManager;
    }

    public void addPlayer(TabPlayer player) {
        players.put(player.getUniqueId(), player);
    }

    public void removePlayer(UUID uniqueId) {
        players.remove(uniqueId);
    }

    @Override
    @Nullable
    public TabPlayer getPlayer(String name) {
        for (TabPlayer p : players.values()) if (p.getName().toLowerCase(Locale.ROOT).equals(name.toLowerCase(Locale.ROOT))) return p;
        return null;
    }
}
