// Stand-in for Minecraft 1.21.1's net.minecraft.network.chat.FormattedText: text that can be walked piece by piece.
package net.minecraft.network.chat;

import java.util.Optional;

/**
 * Only the styled visit exists here; Minecraft's FormattedText also has an unstyled
 * visit(ContentConsumer).
 */
public interface FormattedText {
    <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style style);

    default String getString() {
        StringBuilder sb = new StringBuilder();
        visit((style, text) -> {
            sb.append(text);
            return Optional.empty();
        }, Style.EMPTY);
        return sb.toString();
    }

    static FormattedText of(String text) {
        return new FormattedText() {
            @Override
            public <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style style) {
                return consumer.accept(style, text);
            }
        };
    }

    interface StyledContentConsumer<T> {
        Optional<T> accept(Style style, String text);
    }
}
