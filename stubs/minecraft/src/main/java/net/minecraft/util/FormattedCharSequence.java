// Stand-in for Minecraft 1.21.1's net.minecraft.util.FormattedCharSequence: a line of styled text ready to draw.
package net.minecraft.util;

import java.util.Optional;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSequence {
    /** Feeds each character with its style to the sink; stops early when the sink returns false. */
    boolean accept(FormattedCharSink sink);

    static FormattedCharSequence forward(FormattedText text) {
        return sink -> text.visit((style, s) -> {
            // Feeds single UTF-16 chars; Minecraft joins surrogate pairs into one code point.
            for (int i = 0; i < s.length(); i++) {
                if (!sink.accept(i, style, s.charAt(i))) return Optional.of(Boolean.FALSE);
            }
            return Optional.empty();
        }, Style.EMPTY).isEmpty();
    }

    /** The plain characters of a sequence. */
    static String toPlainString(FormattedCharSequence sequence) {
        StringBuilder sb = new StringBuilder();
        sequence.accept((index, style, c) -> {
            sb.append((char) c);
            return true;
        });
        return sb.toString();
    }

    interface FormattedCharSink {
        boolean accept(int index, Style style, int codePoint);
    }
}
