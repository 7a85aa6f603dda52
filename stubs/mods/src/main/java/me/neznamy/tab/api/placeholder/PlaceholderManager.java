// Stand-in for TAB's me.neznamy.tab.api.placeholder.PlaceholderManager: where other plugins and mods register
// their placeholders.
package me.neznamy.tab.api.placeholder;

import java.util.function.Function;
import me.neznamy.tab.api.TabPlayer;

public interface PlaceholderManager {
    /**
     * Registers a placeholder whose value the function gives for each player, asked again every {@code refresh}
     * milliseconds (a multiple of 50). The identifier starts and ends with %.
     */
    PlayerPlaceholder registerPlayerPlaceholder(String identifier, int refresh, Function<TabPlayer, Object> function);
}
