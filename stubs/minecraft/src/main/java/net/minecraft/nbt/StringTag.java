// Stand-in for Minecraft 1.21.1's net.minecraft.nbt.StringTag: an NBT string. getAsString() is the string itself,
// toString() its quoted SNBT form.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Objects;

public class StringTag implements Tag {
    private static final StringTag EMPTY = new StringTag("");

    private final String data;

    private StringTag(String data) {
        Objects.requireNonNull(data, "Null string not allowed");
        this.data = data;
    }

    public static StringTag valueOf(String data) {
        return data.isEmpty() ? EMPTY : new StringTag(data);
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeUTF(data);
    }

    @Override
    public byte getId() {
        return TAG_STRING;
    }

    @Override
    public StringTag copy() {
        return this;
    }

    @Override
    public String getAsString() {
        return data;
    }

    @Override
    public String toString() {
        return quoteAndEscape(data);
    }

    /**
     * The string in SNBT quotes, as Minecraft writes it: double quotes, unless a double quote comes before any
     * single quote, then single quotes; backslashes and the chosen quote are escaped with a backslash.
     */
    public static String quoteAndEscape(String text) {
        char quote = 0;
        for (int i = 0; i < text.length() && quote == 0; i++) {
            char c = text.charAt(i);
            if (c == '"') {
                quote = '\'';
            } else if (c == '\'') {
                quote = '"';
            }
        }
        if (quote == 0) {
            quote = '"';
        }
        StringBuilder builder = new StringBuilder(text.length() + 2).append(quote);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' || c == quote) {
                builder.append('\\');
            }
            builder.append(c);
        }
        return builder.append(quote).toString();
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof StringTag other && data.equals(other.data);
    }

    @Override
    public int hashCode() {
        return data.hashCode();
    }
}
