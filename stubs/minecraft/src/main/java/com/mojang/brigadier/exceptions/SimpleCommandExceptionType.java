// Stand-in for Mojang's Brigadier (com.mojang.brigadier.exceptions.SimpleCommandExceptionType).
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.ImmutableStringReader;
import com.mojang.brigadier.Message;

public class SimpleCommandExceptionType implements CommandExceptionType {
    private final Message message;

    public SimpleCommandExceptionType(Message message) {
        this.message = message;
    }

    public CommandSyntaxException create() {
        return new CommandSyntaxException(this, message);
    }

    /**
     * Brigadier's class has no overload taking input and cursor directly, only the reader form.
     */
    public CommandSyntaxException createWithContext(String input, int cursor) {
        return new CommandSyntaxException(this, message, input, cursor);
    }

    public CommandSyntaxException createWithContext(ImmutableStringReader reader) {
        return createWithContext(reader.getString(), reader.getCursor());
    }

    @Override
    public String toString() {
        return message.getString();
    }
}
