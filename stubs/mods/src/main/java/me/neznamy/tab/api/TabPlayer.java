// Stand-in for TAB's me.neznamy.tab.api.TabPlayer: an online player as TAB sees it.
package me.neznamy.tab.api;

import java.util.UUID;

public interface TabPlayer {
    UUID getUniqueId();

    String getName();
}
