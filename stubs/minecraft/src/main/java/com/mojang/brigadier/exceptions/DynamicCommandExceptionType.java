// Stand-in for Mojang's Brigadier (com.mojang.brigadier.exceptions.DynamicCommandExceptionType).
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.ImmutableStringReader;
import com.mojang.brigadier.Message;
import java.util.function.Function;

/**
 * Unlike Brigadier's class, this stub lacks create(arg), which omits input and cursor.
 */
public class DynamicCommandExceptionType implements CommandExceptionType {
    private final Function<Object, Message> function;

    public DynamicCommandExceptionType(Function<Object, Message> function) {
        this.function = function;
    }

    public CommandSyntaxException createWithContext(String input, int cursor, Object arg) {
        return new CommandSyntaxException(this, function.apply(arg), input, cursor);
    }

    public CommandSyntaxException createWithContext(ImmutableStringReader reader, Object arg) {
        return createWithContext(reader.getString(), reader.getCursor(), arg);
    }
}
