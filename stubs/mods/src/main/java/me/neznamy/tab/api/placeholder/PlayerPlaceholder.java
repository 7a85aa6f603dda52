// Stand-in for TAB's me.neznamy.tab.api.placeholder.PlayerPlaceholder: a placeholder whose value depends on the
// player it is shown to.
package me.neznamy.tab.api.placeholder;

public interface PlayerPlaceholder {
    /** The placeholder as written in texts, e.g. %sellboxmoney%. */
    String getIdentifier();

    /** How often TAB asks for the value again, in milliseconds. */
    int getRefresh();
}
