// Stand-in for Minecraft 1.21.1's net.minecraft.network.chat.contents.PlainTextContents (kept beside Component).
package net.minecraft.network.chat;

import java.util.Optional;

/**
 * In Minecraft this is an interface.
 */
public record PlainTextContents(String text) implements ComponentContents {
    public static final PlainTextContents EMPTY = new PlainTextContents("");

    @Override
    public <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        return consumer.accept(style, text);
    }
}
