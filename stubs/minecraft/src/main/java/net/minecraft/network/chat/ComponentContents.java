// Stand-in for Minecraft 1.21.1's net.minecraft.network.chat.ComponentContents: the own text of a component.
package net.minecraft.network.chat;

import java.util.Optional;

/**
 * Minecraft gives visit a default that returns empty; here every implementor must define it.
 */
public interface ComponentContents {
    <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style);
}
