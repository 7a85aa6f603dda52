// Stand-in for TAB's me.neznamy.tab.api.TabAPI: the entry point of TAB's API, present while TAB is loaded (from
// server start to server stop).
package me.neznamy.tab.api;

import me.neznamy.tab.api.placeholder.PlaceholderManager;
import org.jetbrains.annotations.Nullable;

public abstract class TabAPI {
    @Nullable
    private static TabAPI instance;

    /** The loaded TAB, or null while it isn't. */
    @Nullable
    public static TabAPI getInstance() {
        return instance;
    }

    protected static void setInstance(@Nullable TabAPI tab) {
        instance = tab;
    }

    public abstract PlaceholderManager getPlaceholderManager();

    @Nullable
    public abstract TabPlayer getPlayer(String name);
}
