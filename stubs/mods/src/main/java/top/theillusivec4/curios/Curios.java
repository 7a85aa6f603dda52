// Stand-in for Curios 9's entry class (top.theillusivec4.curios.Curios): loads and saves players' curio inventories
// as they join and leave, equips a curio from a right-click when its ICurioItem allows it, and adds the "curios"
// console action.
package top.theillusivec4.curios;

import net.minecraft.client.main.GameHost;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.common.CuriosConsole;
import top.theillusivec4.curios.common.CuriosRegistry;
import top.theillusivec4.curios.common.capability.CuriosInventories;
import top.theillusivec4.curios.common.capability.CuriosItemHandler;

@Mod("curios")
public class Curios {
    public Curios() {
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedInEvent.class, event -> {
            if (event.getEntity() instanceof ServerPlayer player) CuriosInventories.load(player);
        });
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedOutEvent.class, event -> {
            if (event.getEntity() instanceof ServerPlayer player) CuriosInventories.unload(player);
        });
        NeoForge.EVENT_BUS.addListener(ServerStoppingEvent.class, event -> {
            for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) CuriosInventories.save(player);
        });
        NeoForge.EVENT_BUS.addListener(ServerStoppedEvent.class, event -> CuriosInventories.clear());
        NeoForge.EVENT_BUS.addListener(PlayerInteractEvent.RightClickItem.class, Curios::equipFromUse);
        GameHost.registerAction("curios", CuriosConsole::perform);
    }

    /** Right-clicking a curio that allows it puts it into the first free slot that accepts it. */
    private static void equipFromUse(PlayerInteractEvent.RightClickItem event) {
        Player player = event.getEntity();
        ItemStack stack = event.getItemStack();
        ICurioItem curio = CuriosRegistry.getCurio(stack).orElse(null);
        CuriosItemHandler handler = CuriosInventories.get(player);
        if (curio == null || handler == null) return;
        for (ICurioStacksHandler type : handler.getCurios().values()) {
            for (int i = 0; i < type.getSlots(); i++) {
                SlotContext context = new SlotContext(type.getIdentifier(), player, i, false, true);
                if (!type.getStacks().getStackInSlot(i).isEmpty() || !curio.canEquipFromUse(context, stack)
                    || !curio.canEquip(context, stack)) {
                    continue;
                }
                if (!player.level().isClientSide) {
                    type.getStacks().setStackInSlot(i, stack.copy());
                    stack.setCount(0);
                }
                event.setCancellationResult(InteractionResult.sidedSuccess(player.level().isClientSide));
                event.setCanceled(true);
                return;
            }
        }
    }
}
