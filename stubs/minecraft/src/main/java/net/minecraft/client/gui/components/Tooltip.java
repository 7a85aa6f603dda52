// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.components.Tooltip: the hover text of a widget, split
// into lines 170 px wide.
package net.minecraft.client.gui.components;

import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import org.jetbrains.annotations.Nullable;

public class Tooltip {
    private static final int MAX_WIDTH = 170;
    private final Component message;
    @Nullable
    private List<FormattedCharSequence> cachedTooltip;

    private Tooltip(Component message, @Nullable Component narration) {
        this.message = message;
    }

    public static Tooltip create(Component message) {
        return new Tooltip(message, message);
    }

    public List<FormattedCharSequence> toCharSequence(Minecraft minecraft) {
        if (cachedTooltip == null) cachedTooltip = splitTooltip(minecraft, message);
        return cachedTooltip;
    }

    public static List<FormattedCharSequence> splitTooltip(Minecraft minecraft, Component message) {
        return minecraft.font.split(message, MAX_WIDTH);
    }
}
