// Stand-in host: the console's output. Every line a player's client shows is printed as "[Name] text"; what it
// prints is also kept for the host's Java API (tests read it back).
package net.minecraft.client.main;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;

public final class Console {
    private static final PrintStream OUT = new PrintStream(new java.io.FileOutputStream(java.io.FileDescriptor.out), true,
        StandardCharsets.UTF_8);
    private static final List<String> LINES = new ArrayList<>();

    private Console() {
    }

    public static synchronized void println(String line) {
        LINES.add(line);
        OUT.println(line);
    }

    /** Prints a player's message, one line per line of text, each starting with the player's name. */
    public static void show(String player, String kind, Component message) {
        String prefix = "[" + player + "] " + (kind.isEmpty() ? "" : "(" + kind + ") ");
        for (String line : plain(message).split("\n", -1)) println(prefix + line);
    }

    /** The text without formatting codes; a run that runs a command when clicked is followed by [→command]. */
    public static String plain(Component message) {
        StringBuilder sb = new StringBuilder();
        ClickEvent open = null;
        for (Component.Run run : message.toRuns()) {
            ClickEvent click = run.style().getClickEvent();
            if (open != null && !Objects.equals(open, click)) {
                sb.append("[→").append(open.getValue()).append(']');
                open = null;
            }
            sb.append(ChatFormatting.stripFormatting(run.text()));
            if (click != null && click.getAction() == ClickEvent.Action.RUN_COMMAND) open = click;
        }
        if (open != null) sb.append("[→").append(open.getValue()).append(']');
        return sb.toString();
    }

    public static synchronized List<String> lines() {
        return List.copyOf(LINES);
    }
}
