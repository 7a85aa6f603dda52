// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.Font: text measuring and line splitting with a fixed
// per-character width table instead of glyph textures.
//
// Widths (advance in GUI pixels, the 1 px spacing included), approximating Minecraft's default font:
//   most printable ASCII ............................................. 6
//   @ ~ ............................................................... 7
//   f k < > ( ) { } * ................................................. 5
//   space I t [ ] " ................................................... 4
//   l ` ............................................................... 3
//   i ! . , : ; ' | ................................................... 2
//   CJK, Hangul, kana, full-width forms and other wide characters ...... 9
//   other characters (accented Latin, symbols such as ¥) .............. 6
//   control characters ................................................ 0
// A "§x" formatting code counts 0 and applies its colour or decoration (colour codes reset decorations, §r
// resets to the text's own style, as StringDecomposer does); bold text adds 1 per character.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public final int lineHeight = 9;

    public Font() {
    }

    public int width(String text) {
        if (text == null) return 0;
        int[] total = {0};
        decompose(text, Style.EMPTY, (cp, style) -> total[0] += charWidth(cp, style));
        return total[0];
    }

    public int width(FormattedText text) {
        int[] total = {0};
        decompose(text, (cp, style) -> total[0] += charWidth(cp, style));
        return total[0];
    }

    /** The longest start of {@code text} (formatting codes kept) no wider than {@code maxWidth}. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        return plainSubstrByWidth(text, maxWidth, false);
    }

    /** The longest start (or end, when {@code tail}) of {@code text} no wider than {@code maxWidth}. */
    public String plainSubstrByWidth(String text, int maxWidth, boolean tail) {
        if (!tail) return text.substring(0, headEnd(text, maxWidth));
        int start = text.length();
        while (start > 0) {
            int prev = start - 1;
            if (prev > 0 && Character.isLowSurrogate(text.charAt(prev)) && Character.isHighSurrogate(text.charAt(prev - 1))) {
                prev--;
            }
            if (width(text.substring(prev)) > maxWidth) break;
            start = prev;
        }
        return text.substring(start);
    }

    /** Word-wraps {@code text} into lines no wider than {@code maxWidth} (breaking at spaces when it can). */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<StyledChar> chars = new ArrayList<>();
        decompose(text, (cp, style) -> chars.add(new StyledChar(cp, style)));
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (List<StyledChar> line : wrap(chars, maxWidth)) lines.add(toSequence(line));
        return lines;
    }

    // ---- the stand-in's text model, shared with GuiGraphics ----

    /** Receives each visible character with the style it is drawn in. */
    @FunctionalInterface
    public interface StyledCharSink {
        void accept(int codePoint, Style style);
    }

    /** Walks a string drawn in {@code base}, applying "§x" codes. */
    public static void decompose(String text, Style base, StyledCharSink sink) {
        Style style = base;
        for (int i = 0; i < text.length(); ) {
            char c = text.charAt(i);
            if (c == ChatFormatting.PREFIX_CODE) {
                if (i + 1 >= text.length()) break;
                ChatFormatting format = ChatFormatting.getByCode(text.charAt(i + 1));
                if (format != null) style = applyLegacy(style, base, format);
                i += 2;
                continue;
            }
            // A lone surrogate is passed on as it is; the game's StringDecomposer puts U+FFFD in
            // its place.
            int cp = text.codePointAt(i);
            sink.accept(cp, style);
            i += Character.charCount(cp);
        }
    }

    /** Walks styled text: each run in its style, "§x" codes applied within the run. */
    public static void decompose(FormattedText text, StyledCharSink sink) {
        text.visit((style, s) -> {
            decompose(s, style, sink);
            return Optional.empty();
        }, Style.EMPTY);
    }

    /** Walks a character sequence, applying "§x" codes met in it until the sequence's own style changes. */
    public static void decompose(FormattedCharSequence text, StyledCharSink sink) {
        Style[] runStyle = {null};
        Style[] current = {null};
        boolean[] pendingCode = {false};
        text.accept((index, style, cp) -> {
            if (style != runStyle[0]) {
                runStyle[0] = style;
                current[0] = style;
            }
            if (pendingCode[0]) {
                pendingCode[0] = false;
                ChatFormatting format = ChatFormatting.getByCode((char) cp);
                if (format != null) current[0] = applyLegacy(current[0], style, format);
                return true;
            }
            // The game draws a § in a sequence as a glyph; this stub reads it and the next
            // character as a formatting code.
            if (cp == ChatFormatting.PREFIX_CODE) {
                pendingCode[0] = true;
                return true;
            }
            sink.accept(cp, current[0]);
            return true;
        });
    }

    private static Style applyLegacy(Style current, Style base, ChatFormatting format) {
        if (format == ChatFormatting.RESET) return base;
        if (format.isColor()) return Style.EMPTY.withColor(format);
        return current.applyFormat(format);
    }

    public static int charWidth(int cp, Style style) {
        int w = baseWidth(cp);
        return w > 0 && style != null && style.isBold() ? w + 1 : w;
    }

    private static int baseWidth(int cp) {
        if (cp < 32 || cp == 127) return 0;
        if (cp < 127) {
            switch (cp) {
                case 'i': case '!': case '.': case ',': case ':': case ';': case '\'': case '|':
                    return 2;
                case 'l': case '`':
                    return 3;
                case ' ': case 'I': case 't': case '[': case ']': case '"':
                    return 4;
                case 'f': case 'k': case '<': case '>': case '(': case ')': case '{': case '}': case '*':
                    return 5;
                case '@': case '~':
                    return 7;
                default:
                    return 6;
            }
        }
        if (isWide(cp)) return 9;
        if (Character.getType(cp) == Character.NON_SPACING_MARK) return 0;
        return 6;
    }

    private static boolean isWide(int cp) {
        return (cp >= 0x1100 && cp <= 0x115F)        // Hangul Jamo
            || (cp >= 0x2E80 && cp <= 0xA4CF)        // CJK radicals .. Yi (kana, CJK, CJK punctuation)
            || (cp >= 0xAC00 && cp <= 0xD7A3)        // Hangul syllables
            || (cp >= 0xF900 && cp <= 0xFAFF)        // CJK compatibility ideographs
            || (cp >= 0xFE30 && cp <= 0xFE4F)        // CJK compatibility forms
            || (cp >= 0xFF00 && cp <= 0xFF60)        // full-width forms
            || (cp >= 0xFFE0 && cp <= 0xFFE6)        // full-width signs
            || (cp >= 0x1F300 && cp <= 0x1FAFF)      // emoji
            || (cp >= 0x20000 && cp <= 0x3FFFD);     // CJK extension planes
    }

    private int headEnd(String text, int maxWidth) {
        int used = 0;
        Style style = Style.EMPTY;
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == ChatFormatting.PREFIX_CODE) {
                if (i + 1 >= text.length()) break;
                ChatFormatting format = ChatFormatting.getByCode(text.charAt(i + 1));
                if (format != null) style = applyLegacy(style, Style.EMPTY, format);
                i += 2;
                continue;
            }
            int cp = text.codePointAt(i);
            int w = charWidth(cp, style);
            if (used + w > maxWidth) break;
            used += w;
            i += Character.charCount(cp);
        }
        return i;
    }

    private record StyledChar(int codePoint, Style style) {
    }

    private static List<List<StyledChar>> wrap(List<StyledChar> chars, int maxWidth) {
        List<List<StyledChar>> lines = new ArrayList<>();
        int start = 0;
        int n = chars.size();
        while (start <= n) {
            int used = 0;
            int lastSpace = -1;
            int i = start;
            int end = -1;
            int next = -1;
            while (i < n) {
                StyledChar sc = chars.get(i);
                if (sc.codePoint() == '\n') {
                    end = i;
                    next = i + 1;
                    break;
                }
                int w = charWidth(sc.codePoint(), sc.style());
                if (used + w > maxWidth && i > start) {
                    if (lastSpace > start) {
                        end = lastSpace;
                        next = lastSpace + 1;
                    } else {
                        end = i;
                        next = i;
                        while (next < n && chars.get(next).codePoint() == ' ') next++;
                    }
                    break;
                }
                if (sc.codePoint() == ' ') lastSpace = i;
                used += w;
                i++;
            }
            if (end < 0) {
                lines.add(chars.subList(start, n));
                break;
            }
            lines.add(chars.subList(start, end));
            start = next;
            if (start >= n) {
                if (chars.get(n - 1).codePoint() == '\n') lines.add(List.of());
                break;
            }
        }
        return lines;
    }

    private static FormattedCharSequence toSequence(List<StyledChar> line) {
        List<StyledChar> copy = List.copyOf(line);
        return sink -> {
            for (int i = 0; i < copy.size(); i++) {
                if (!sink.accept(i, copy.get(i).style(), copy.get(i).codePoint())) return false;
            }
            return true;
        };
    }
}
