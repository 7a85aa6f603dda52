// Stand-in for the Curios screen, as console actions of the stand-in host:
//   curios                           the slot types and the items registered as curios
//   curios PLAYER                    the player's curio slots and what each holds
//   curios PLAYER put SLOT [INDEX]   puts the held item into a curio slot (as dragging it there would)
//   curios PLAYER take SLOT [INDEX]  takes a curio slot's item back into the inventory
package top.theillusivec4.curios.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.minecraft.client.main.Console;
import net.minecraft.client.main.GameHost;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.common.capability.CuriosInventories;
import top.theillusivec4.curios.common.capability.CuriosItemHandler;

public final class CuriosConsole {
    private CuriosConsole() {
    }

    public static void perform(GameHost host, String[] words) {
        if (words.length == 1) {
            overview();
            return;
        }
        ServerPlayer player = host.player(words[1]);
        if (player == null) throw new IllegalArgumentException(words[1] + " is not logged in");
        CuriosItemHandler handler = CuriosInventories.get(player);
        String name = player.getScoreboardName();
        if (words.length == 2) {
            list(name, handler);
            return;
        }
        if (words.length < 4) throw new IllegalArgumentException("usage: curios PLAYER [put|take SLOT [INDEX]]");
        ICurioStacksHandler type = handler.getStacksHandler(words[3].toLowerCase(Locale.ROOT))
            .orElseThrow(() -> new IllegalArgumentException("no curio slot type " + words[3]));
        int index = words.length > 4 ? Integer.parseInt(words[4]) : 0;
        if (index < 0 || index >= type.getSlots()) {
            throw new IllegalArgumentException(type.getIdentifier() + " has slots 0 to " + (type.getSlots() - 1));
        }
        String where = type.getIdentifier() + " " + index;
        switch (words[2].toLowerCase(Locale.ROOT)) {
            case "put" -> println(name + ": " + put(player, type, index) + " (" + where + ")");
            case "take" -> println(name + ": " + take(player, type, index) + " (" + where + ")");
            default -> throw new IllegalArgumentException("usage: curios PLAYER [put|take SLOT [INDEX]]");
        }
    }

    private static void println(String line) {
        Console.println("[curios] " + line);
    }

    private static void overview() {
        List<String> types = new ArrayList<>();
        for (CuriosRegistry.SlotType type : CuriosRegistry.PLAYER_SLOTS) types.add(type.identifier() + " x" + type.size());
        println("player slot types: " + String.join(", ", types));
        List<String> items = new ArrayList<>();
        for (Map.Entry<Item, ICurioItem> e : CuriosRegistry.registeredCurios().entrySet()) {
            items.add(String.valueOf(BuiltInRegistries.ITEM.getKey(e.getKey())));
        }
        items.sort(null);
        println("registered curio items: " + (items.isEmpty() ? "none" : String.join(", ", items)));
    }

    private static void list(String name, CuriosItemHandler handler) {
        for (ICurioStacksHandler type : handler.getCurios().values()) {
            for (int i = 0; i < type.getSlots(); i++) {
                println(name + ": " + type.getIdentifier() + " " + i + ": " + GameHost.describe(type.getStacks().getStackInSlot(i)));
            }
        }
    }

    private static String put(ServerPlayer player, ICurioStacksHandler type, int index) {
        ItemStack held = player.getMainHandItem();
        if (held.isEmpty()) return "holds nothing";
        if (!type.getStacks().getStackInSlot(index).isEmpty()) return "the slot is taken";
        ICurioItem curio = CuriosRegistry.getCurio(held).orElse(null);
        SlotContext context = new SlotContext(type.getIdentifier(), player, index, false, true);
        if (curio == null || !curio.canEquip(context, held)) return GameHost.describe(held) + " doesn't go in this slot";
        type.getStacks().setStackInSlot(index, held.split(1));
        return "equipped " + GameHost.describe(type.getStacks().getStackInSlot(index));
    }

    private static String take(ServerPlayer player, ICurioStacksHandler type, int index) {
        ItemStack stack = type.getStacks().getStackInSlot(index);
        if (stack.isEmpty()) return "the slot is empty";
        SlotContext context = new SlotContext(type.getIdentifier(), player, index, false, true);
        ICurioItem curio = CuriosRegistry.getCurio(stack).orElse(null);
        if (curio != null && !curio.canUnequip(context, stack)) return GameHost.describe(stack) + " can't be taken off";
        String what = GameHost.describe(stack);
        type.getStacks().setStackInSlot(index, ItemStack.EMPTY);
        player.getInventory().placeItemBackInInventory(stack);
        return "took off " + what;
    }
}
