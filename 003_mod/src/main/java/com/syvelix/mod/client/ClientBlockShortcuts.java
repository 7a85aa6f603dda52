/*
 * On the client, catches sneaking right-clicks on the sell box block. A creative-mode player with
 * permission level 2 gets PricingScreen opened locally and the event cancelled; every other click
 * passes through untouched.
 */
package com.syvelix.mod.client;

import com.syvelix.mod.gui.PricingScreen;
import com.syvelix.mod.registry.ModBlocks;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "syvelix", value = Dist.CLIENT)
public class ClientBlockShortcuts {

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // The server-side firing of the event is ignored, since the screen can only be shown on
        // the client.
        if (!event.getLevel().isClientSide) return;
        if (!event.getEntity().isShiftKeyDown()) return; // 只要蹲下

        BlockPos pos = event.getPos();
        BlockState state = event.getLevel().getBlockState(pos);

        if (state.is(ModBlocks.SELL_BOX.get())) {
            Player player = event.getEntity();
            if (player.isCreative() && player.hasPermissions(2)) {
                // OP 创造模式下蹲右键：直接打开价格设置界面
                Minecraft.getInstance().setScreen(new PricingScreen());
                // Cancelling stops this click from going on to the block's normal use handling.
                event.setCanceled(true);
                return;
            }
            // 其他情况不拦截
            return;
        }
    }
}
