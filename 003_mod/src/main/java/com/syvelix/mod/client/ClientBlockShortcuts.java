package com.syvelix.mod.client;

import com.syvelix.mod.gui.PricingScreen;
import com.syvelix.mod.registry.ModBlocks;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "syvelix", value = Dist.CLIENT)
public class ClientBlockShortcuts {

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!event.getLevel().f_46443_) return;
        if (!event.getEntity().m_6144_()) return; // 只要蹲下

        BlockPos pos = event.getPos();
        BlockState state = event.getLevel().m_8055_(pos);

        if (state.m_60713_(ModBlocks.SELL_BOX.get())) {
            Player player = event.getEntity();
            if (player.m_7500_() && player.m_20310_(2)) {
                // OP 创造模式下蹲右键：直接打开价格设置界面
                Minecraft.m_91087_().m_91152_(new PricingScreen());
                event.setCanceled(true);
                return;
            }
            // 其他情况不拦截
            return;
        }
    }
}
