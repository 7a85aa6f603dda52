// Stand-in for Mojang's Brigadier (com.mojang.brigadier.context.CommandContext): what a running command sees:
// its source and the parsed arguments.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import java.util.Map;

/**
 * Carries no input, node list, range, child context or redirect modifier, unlike Brigadier's
 * CommandContext.
 */
public class CommandContext<S> {
    private static final Map<Class<?>, Class<?>> PRIMITIVE_TO_WRAPPER = Map.of(
        boolean.class, Boolean.class,
        byte.class, Byte.class,
        short.class, Short.class,
        char.class, Character.class,
        int.class, Integer.class,
        long.class, Long.class,
        float.class, Float.class,
        double.class, Double.class);

    private final S source;
    private final Map<String, ParsedArgument<S, ?>> arguments;
    private final Command<S> command;

    public CommandContext(S source, Map<String, ParsedArgument<S, ?>> arguments, Command<S> command) {
        this.source = source;
        this.arguments = arguments;
        this.command = command;
    }

    public S getSource() {
        return source;
    }

    @SuppressWarnings("unchecked")
    public <V> V getArgument(String name, Class<V> clazz) {
        ParsedArgument<S, ?> argument = arguments.get(name);
        if (argument == null) {
            throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        }
        Object result = argument.getResult();
        Class<?> wanted = PRIMITIVE_TO_WRAPPER.getOrDefault(clazz, clazz);
        if (wanted.isAssignableFrom(result.getClass())) {
            return (V) result;
        }
        throw new IllegalArgumentException("Argument '" + name + "' is defined as "
            + result.getClass().getSimpleName() + ", not " + clazz);
    }

    public Command<S> getCommand() {
        return command;
    }
}
