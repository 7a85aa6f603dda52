// Stand-in for Minecraft 1.21.1's net.minecraft.nbt.TagParser: reads SNBT text (compounds, lists, [B;..] [I;..]
// [L;..] arrays, quoted and bare strings, numbers with type suffixes, true/false) into tags.
package net.minecraft.nbt;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Every error here is a new SimpleCommandExceptionType carrying literal English text, so no two
 * thrown exceptions share a type. Minecraft's TagParser throws from its static ERROR_ exception
 * types, whose messages are translatable.
 */
public class TagParser {
    private static final Pattern DOUBLE_NO_SUFFIX =
        Pattern.compile("[-+]?(?:[0-9]+[.]|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?", Pattern.CASE_INSENSITIVE);
    private static final Pattern DOUBLE =
        Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?d", Pattern.CASE_INSENSITIVE);
    private static final Pattern FLOAT =
        Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?f", Pattern.CASE_INSENSITIVE);
    private static final Pattern BYTE = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)b", Pattern.CASE_INSENSITIVE);
    private static final Pattern LONG = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)l", Pattern.CASE_INSENSITIVE);
    private static final Pattern SHORT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)s", Pattern.CASE_INSENSITIVE);
    private static final Pattern INT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)");

    private final String input;
    private int cursor;

    /**
     * Private here. In Minecraft's TagParser the constructor is public and takes a brigadier
     * StringReader, and readValue is public too.
     */
    private TagParser(String input) {
        this.input = input;
    }

    /** Parses SNBT text that must be exactly one compound (surrounding whitespace allowed). */
    public static CompoundTag parseTag(String text) throws CommandSyntaxException {
        TagParser parser = new TagParser(text);
        CompoundTag tag = parser.readStruct();
        parser.skipWhitespace();
        if (parser.canRead()) {
            throw parser.error("Unexpected trailing data", parser.cursor);
        }
        return tag;
    }

    private Tag readValue() throws CommandSyntaxException {
        skipWhitespace();
        if (!canRead()) {
            throw error("Expected value", cursor);
        }
        char c = peek();
        if (c == '{') {
            return readStruct();
        }
        if (c == '[') {
            return readList();
        }
        return readTypedValue();
    }

    private Tag readTypedValue() throws CommandSyntaxException {
        skipWhitespace();
        int start = cursor;
        if (canRead() && isQuote(peek())) {
            return StringTag.valueOf(readQuotedString());
        }
        String text = readUnquotedString();
        if (text.isEmpty()) {
            cursor = start;
            throw error("Expected value", cursor);
        }
        return type(text);
    }

    /** A bare word as a number of the type its form gives, true/false as bytes, or else a string. */
    private static Tag type(String text) {
        try {
            if (FLOAT.matcher(text).matches()) {
                return FloatTag.valueOf(Float.parseFloat(text.substring(0, text.length() - 1)));
            }
            if (BYTE.matcher(text).matches()) {
                return ByteTag.valueOf(Byte.parseByte(text.substring(0, text.length() - 1)));
            }
            if (LONG.matcher(text).matches()) {
                return LongTag.valueOf(Long.parseLong(text.substring(0, text.length() - 1)));
            }
            if (SHORT.matcher(text).matches()) {
                return ShortTag.valueOf(Short.parseShort(text.substring(0, text.length() - 1)));
            }
            if (INT.matcher(text).matches()) {
                return IntTag.valueOf(Integer.parseInt(text));
            }
            if (DOUBLE.matcher(text).matches()) {
                return DoubleTag.valueOf(Double.parseDouble(text.substring(0, text.length() - 1)));
            }
            if (DOUBLE_NO_SUFFIX.matcher(text).matches()) {
                return DoubleTag.valueOf(Double.parseDouble(text));
            }
            if ("true".equalsIgnoreCase(text)) {
                return ByteTag.ONE;
            }
            if ("false".equalsIgnoreCase(text)) {
                return ByteTag.ZERO;
            }
        } catch (NumberFormatException ignored) {
            // Out of range for its type: Minecraft reads it as a string.
        }
        return StringTag.valueOf(text);
    }

    private CompoundTag readStruct() throws CommandSyntaxException {
        expect('{');
        CompoundTag compound = new CompoundTag();
        skipWhitespace();
        while (canRead() && peek() != '}') {
            int start = cursor;
            boolean quoted = isQuote(peek());
            String key = readKey();
            // A quoted empty key, as in {"":1}, is accepted here. Minecraft's TagParser rejects
            // every empty key, quoted or not, with the expected-key error.
            if (key.isEmpty() && !quoted) {
                cursor = start;
                throw error("Expected key", cursor);
            }
            expect(':');
            compound.put(key, readValue());
            if (!hasElementSeparator()) {
                break;
            }
            if (!canRead()) {
                throw error("Expected key", cursor);
            }
        }
        expect('}');
        return compound;
    }

    private String readKey() throws CommandSyntaxException {
        skipWhitespace();
        if (!canRead()) {
            throw error("Expected key", cursor);
        }
        return isQuote(peek()) ? readQuotedString() : readUnquotedString();
    }

    private Tag readList() throws CommandSyntaxException {
        if (canRead(3) && !isQuote(peek(1)) && peek(2) == ';') {
            return readArrayTag();
        }
        return readListTag();
    }

    private ListTag readListTag() throws CommandSyntaxException {
        expect('[');
        skipWhitespace();
        if (!canRead()) {
            throw error("Expected value", cursor);
        }
        ListTag list = new ListTag();
        int type = -1;
        while (peek() != ']') {
            int start = cursor;
            Tag tag = readValue();
            int id = tag.getId();
            if (type < 0) {
                type = id;
            } else if (id != type) {
                cursor = start;
                throw error("Can't insert " + NbtUtils.tagTypeName(id) + " into list of " + NbtUtils.tagTypeName(type), cursor);
            }
            list.add(tag);
            if (!hasElementSeparator()) {
                break;
            }
            if (!canRead()) {
                throw error("Expected value", cursor);
            }
        }
        expect(']');
        return list;
    }

    private Tag readArrayTag() throws CommandSyntaxException {
        expect('[');
        int start = cursor;
        char kind = read();
        read();
        skipWhitespace();
        if (!canRead()) {
            throw error("Expected value", cursor);
        }
        if (kind == 'B') {
            return new ByteArrayTag(readArray(Tag.TAG_BYTE_ARRAY, Tag.TAG_BYTE));
        }
        if (kind == 'L') {
            return new LongArrayTag(readArray(Tag.TAG_LONG_ARRAY, Tag.TAG_LONG));
        }
        if (kind == 'I') {
            return new IntArrayTag(readArray(Tag.TAG_INT_ARRAY, Tag.TAG_INT));
        }
        cursor = start;
        throw error("Invalid array type '" + kind + "'", cursor);
    }

    private List<Number> readArray(int arrayType, int elementType) throws CommandSyntaxException {
        List<Number> values = new ArrayList<>();
        while (peek() != ']') {
            int start = cursor;
            Tag tag = readValue();
            int id = tag.getId();
            if (id != elementType) {
                cursor = start;
                throw error("Can't insert " + NbtUtils.tagTypeName(id) + " into " + NbtUtils.tagTypeName(arrayType), cursor);
            }
            values.add(((NumericTag) tag).getAsNumber());
            if (!hasElementSeparator()) {
                break;
            }
            if (!canRead()) {
                throw error("Expected value", cursor);
            }
        }
        expect(']');
        return values;
    }

    private boolean hasElementSeparator() {
        skipWhitespace();
        if (canRead() && peek() == ',') {
            cursor++;
            skipWhitespace();
            return true;
        }
        return false;
    }

    private void expect(char c) throws CommandSyntaxException {
        skipWhitespace();
        if (canRead() && peek() == c) {
            cursor++;
            return;
        }
        throw error("Expected '" + c + "'", cursor);
    }

    private String readQuotedString() throws CommandSyntaxException {
        char quote = read();
        StringBuilder result = new StringBuilder();
        boolean escaped = false;
        while (canRead()) {
            char c = read();
            if (escaped) {
                if (c != quote && c != '\\') {
                    cursor--;
                    throw error("Invalid escape sequence '" + c + "' in quoted string", cursor);
                }
                result.append(c);
                escaped = false;
            } else if (c == '\\') {
                escaped = true;
            } else if (c == quote) {
                return result.toString();
            } else {
                result.append(c);
            }
        }
        throw error("Unclosed quoted string", cursor);
    }

    private String readUnquotedString() {
        int start = cursor;
        while (canRead() && isAllowedInUnquotedString(peek())) {
            cursor++;
        }
        return input.substring(start, cursor);
    }

    private static boolean isAllowedInUnquotedString(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'
            || c == '_' || c == '-' || c == '.' || c == '+';
    }

    private static boolean isQuote(char c) {
        return c == '"' || c == '\'';
    }

    private void skipWhitespace() {
        while (canRead() && Character.isWhitespace(peek())) {
            cursor++;
        }
    }

    private boolean canRead() {
        return canRead(1);
    }

    private boolean canRead(int length) {
        return cursor + length <= input.length();
    }

    private char peek() {
        return input.charAt(cursor);
    }

    private char peek(int offset) {
        return input.charAt(cursor + offset);
    }

    private char read() {
        return input.charAt(cursor++);
    }

    private CommandSyntaxException error(String message, int at) {
        return new SimpleCommandExceptionType(new LiteralMessage(message)).createWithContext(input, at);
    }
}
