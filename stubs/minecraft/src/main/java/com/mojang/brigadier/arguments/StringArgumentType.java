// Stand-in for Mojang's Brigadier (com.mojang.brigadier.arguments.StringArgumentType): a single word or the rest
// of the input.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Arrays;

public class StringArgumentType implements ArgumentType<String> {
    private final StringType type;

    private StringArgumentType(StringType type) {
        this.type = type;
    }

    public static StringArgumentType word() {
        return new StringArgumentType(StringType.SINGLE_WORD);
    }

    public static StringArgumentType greedyString() {
        return new StringArgumentType(StringType.GREEDY_PHRASE);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        switch (type) {
            case GREEDY_PHRASE: {
                String text = reader.getRemaining();
                reader.setCursor(reader.getTotalLength());
                return text;
            }
            case SINGLE_WORD:
                return reader.readUnquotedString();
            default:
                return reader.readString();
        }
    }

    @Override
    public String toString() {
        return "string()";
    }

    /**
     * Brigadier also has QUOTABLE_PHRASE, made by string() and read with readString; this stub has
     * neither.
     */
    public enum StringType {
        SINGLE_WORD,
        GREEDY_PHRASE
    }
}
