// Stand-in for Minecraft 1.21.1's net.minecraft.commands.Commands: the server's command dispatcher, a few vanilla
// commands (give, say, time, gamemode, experience query, deop) and running a typed command with Minecraft's error
// reporting.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;

public class Commands {
    /** An item id such as minecraft:diamond (everything up to the next space). */
    private static final ArgumentType<String> ITEM_ID = reader -> {
        // Reads any text up to a space, with no bracketed item components and no check while
        // parsing, unlike Minecraft's item argument; an unknown id is only caught when give runs.
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        return reader.getString().substring(start, reader.getCursor());
    };

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public Commands() {
        registerVanilla();
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    /** Runs a command typed with or without its leading slash; errors are reported to the source in red. */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        performCommand(dispatcher.parse(command.startsWith("/") ? command.substring(1) : command, source), command);
    }

    public void performCommand(ParseResults<CommandSourceStack> parse, String command) {
        CommandSourceStack source = parse.getContext().getSource();
        try {
            dispatcher.execute(parse);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getRawMessage().getString()));
            if (e.getInput() != null && e.getCursor() >= 0) {
                int cursor = Math.min(e.getInput().length(), e.getCursor());
                MutableComponent context = Component.empty().withStyle(ChatFormatting.GRAY);
                if (cursor > 10) context.append("...");
                context.append(e.getInput().substring(Math.max(0, cursor - 10), cursor));
                if (cursor < e.getInput().length()) {
                    context.append(Component.literal(e.getInput().substring(cursor))
                        .withStyle(ChatFormatting.RED, ChatFormatting.UNDERLINE));
                }
                context.append(Component.literal("<--[HERE]").withStyle(ChatFormatting.RED, ChatFormatting.ITALIC));
                source.sendFailure(context);
            }
        } catch (RuntimeException e) {
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command"));
            source.getServer().logCommandError(command, e);
        }
    }

    private void registerVanilla() {
        // Broadcast as a plain system message built from the text name, not as Minecraft's signed
        // say chat message.
        dispatcher.register(literal("say").requires(s -> s.hasPermission(2))
            .then(argument("message", StringArgumentType.greedyString()).executes(ctx -> {
                Component text = Component.literal("[" + ctx.getSource().getTextName() + "] "
                    + StringArgumentType.getString(ctx, "message"));
                ctx.getSource().getServer().getPlayerList().broadcastSystemMessage(text, false);
                return 1;
            })));
        // Takes exactly one online player, unlike Minecraft's give, which accepts selectors
        // matching many players and caps the count.
        dispatcher.register(literal("give").requires(s -> s.hasPermission(2))
            .then(argument("target", EntityArgument.player())
                .then(argument("item", ITEM_ID).executes(ctx -> give(ctx.getSource(),
                        EntityArgument.getPlayer(ctx, "target"), ctx.getArgument("item", String.class), 1))
                    .then(argument("count", IntegerArgumentType.integer(1)).executes(ctx -> give(ctx.getSource(),
                        EntityArgument.getPlayer(ctx, "target"), ctx.getArgument("item", String.class),
                        IntegerArgumentType.getInteger(ctx, "count")))))));
        // Only a plain tick count is accepted, not Minecraft's d, s and t units. The command
        // returns the number as given, where Minecraft returns the day time modulo 24000.
        dispatcher.register(literal("time").requires(s -> s.hasPermission(2))
            .then(literal("set").then(argument("time", IntegerArgumentType.integer(0)).executes(ctx -> {
                int time = IntegerArgumentType.getInteger(ctx, "time");
                for (ServerLevel level : ctx.getSource().getServer().getAllLevels()) level.setDayTime(time);
                ctx.getSource().sendSuccess(() -> Component.literal("Set the time to " + time), true);
                return time;
            }))));
        // Acts only on the source player, with no target argument. It reports success even when
        // the player is already in that mode, where Minecraft changes nothing and sends no
        // message.
        dispatcher.register(literal("gamemode").requires(s -> s.hasPermission(2))
            .then(argument("gamemode", StringArgumentType.word()).executes(ctx -> {
                String name = StringArgumentType.getString(ctx, "gamemode");
                ServerPlayer player = ctx.getSource().getPlayerOrException();
                for (GameType type : GameType.values()) {
                    if (type.getName().equals(name)) {
                        player.setGameMode(type);
                        ctx.getSource().sendSuccess(() -> Component.literal("Set own game mode to " + name), true);
                        return 1;
                    }
                }
                ctx.getSource().sendFailure(Component.literal("Unknown game mode: " + name));
                return 0;
            })));
        // Finds only an online player, unlike Minecraft's deop, which takes game profiles and so
        // also works on offline players.
        dispatcher.register(literal("deop").requires(s -> s.hasPermission(3))
            .then(argument("target", EntityArgument.player()).executes(ctx -> {
                ServerPlayer target = EntityArgument.getPlayer(ctx, "target");
                if (!ctx.getSource().getServer().getPlayerList().isOp(target.getGameProfile())) {
                    ctx.getSource().sendFailure(Component.literal("Nothing changed. The player is not an operator"));
                    return 0;
                }
                ctx.getSource().getServer().getPlayerList().deop(target.getGameProfile());
                ctx.getSource().sendSuccess(() -> Component.literal("Made " + target.getName().getString()
                    + " no longer a server operator"), true);
                return 1;
            })));
        for (String name : new String[] {"experience", "xp"}) {
            dispatcher.register(literal(name).requires(s -> s.hasPermission(2))
                .then(literal("query").then(argument("target", EntityArgument.player())
                    .then(literal("points").executes(ctx -> queryExperience(ctx.getSource(),
                        EntityArgument.getPlayer(ctx, "target"), false)))
                    .then(literal("levels").executes(ctx -> queryExperience(ctx.getSource(),
                        EntityArgument.getPlayer(ctx, "target"), true))))));
        }
    }

    private static int queryExperience(CommandSourceStack source, ServerPlayer target, boolean levels) {
        int value = levels ? target.experienceLevel
            : (int) Math.floor(target.experienceProgress * target.getXpNeededForNextLevel());
        source.sendSuccess(() -> Component.literal(target.getName().getString() + " has " + value + " experience "
            + (levels ? "levels" : "points")), false);
        return value;
    }

    private static int give(CommandSourceStack source, ServerPlayer target, String itemId, int count) {
        ResourceLocation id = ResourceLocation.tryParse(itemId);
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) {
            source.sendFailure(Component.literal("Unknown item '" + itemId + "'"));
            return 0;
        }
        Item item = BuiltInRegistries.ITEM.get(id);
        ItemStack stack = new ItemStack(item, count);
        Component name = stack.getHoverName();
        target.getInventory().placeItemBackInInventory(stack);
        source.sendSuccess(() -> Component.literal("Gave " + count + " [").append(name)
            .append("] to " + target.getName().getString()), true);
        return 1;
    }
}
