// Stand-in for Minecraft 1.21.1's net.minecraft.commands.arguments.EntityArgument: a player name or selector.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;

public class EntityArgument implements ArgumentType<EntitySelector> {
    public static final SimpleCommandExceptionType ERROR_INVALID_NAME_OR_UUID =
        new SimpleCommandExceptionType(new LiteralMessage("Invalid name or UUID"));
    public static final SimpleCommandExceptionType ERROR_SELECTORS_NOT_ALLOWED =
        new SimpleCommandExceptionType(new LiteralMessage("Unknown selector type"));

    private final boolean single;

    private EntityArgument(boolean single) {
        this.single = single;
    }

    public static EntityArgument player() {
        return new EntityArgument(true);
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).findSinglePlayer(context.getSource());
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            char kind = reader.canRead() ? reader.read() : ' ';
            // Only @s, @p, @a and @r are known, with no bracketed options. @e is refused, and @a
            // for a single player gives the unknown-selector error instead of Minecraft's
            // only-one-player error.
            if ("spar".indexOf(kind) < 0 || (single && kind == 'a')) {
                reader.setCursor(start);
                throw ERROR_SELECTORS_NOT_ALLOWED.createWithContext(reader.getString(), start);
            }
            return new EntitySelector(null, kind);
        }
        String name = reader.readUnquotedString();
        // A UUID is never accepted here, since its text is longer than 16 characters; Minecraft
        // accepts one.
        if (name.isEmpty() || name.length() > 16) {
            reader.setCursor(start);
            throw ERROR_INVALID_NAME_OR_UUID.createWithContext(reader.getString(), start);
        }
        return new EntitySelector(name, 'n');
    }
}
