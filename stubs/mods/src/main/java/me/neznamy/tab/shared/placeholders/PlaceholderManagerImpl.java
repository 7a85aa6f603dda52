// Stand-in for TAB's placeholder manager (me.neznamy.tab.shared.placeholders.PlaceholderManagerImpl): the
// registered placeholders, and replacing them in a text for a player.
package me.neznamy.tab.shared.placeholders;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import me.neznamy.tab.api.TabPlayer;
import me.neznamy.tab.api.placeholder.PlaceholderManager;
import me.neznamy.tab.api.placeholder.PlayerPlaceholder;

public class PlaceholderManagerImpl implements PlaceholderManager {
    private static final Pattern PLACEHOLDER = Pattern.compile("%[^% ]+%");
    private static final int MINIMUM_REFRESH_INTERVAL = 50;

    private final Map<String, Registered> placeholders = new LinkedHashMap<>();

    private record Registered(String identifier, int refresh, Function<TabPlayer, Object> function)
        implements PlayerPlaceholder {
        @Override
        public String getIdentifier() {
            return identifier;
        }

        @Override
        public int getRefresh() {
            return refresh;
        }
    }

    @Override
    public PlayerPlaceholder registerPlayerPlaceholder(String identifier, int refresh, Function<TabPlayer, Object> function) {
        if (!identifier.startsWith("%") || !identifier.endsWith("%") || identifier.length() < 3) {
            throw new IllegalArgumentException("Identifier must start and end with %");
        }
        if (refresh % MINIMUM_REFRESH_INTERVAL != 0 && refresh != -1) {
            throw new IllegalArgumentException("Refresh interval must be divisible by " + MINIMUM_REFRESH_INTERVAL);
        }
        Registered placeholder = new Registered(identifier, refresh, function);
        placeholders.put(identifier, placeholder);
        return placeholder;
    }

    public List<PlayerPlaceholder> getPlaceholders() {
        return new ArrayList<>(placeholders.values());
    }

    /** The text with every registered placeholder replaced by its value for the player; others stay as written. */
    public String replaceAll(String text, TabPlayer player) {
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            Registered placeholder = placeholders.get(m.group());
            // The value is computed anew on every call here, so the refresh interval is stored but
            // never used; TAB itself caches each player's value and asks the function again only
            // once per refresh interval.
            String value = placeholder == null ? m.group() : String.valueOf(placeholder.function.apply(player));
            m.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
