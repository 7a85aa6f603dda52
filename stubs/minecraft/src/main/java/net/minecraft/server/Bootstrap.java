// Stand-in for Minecraft 1.21.1's net.minecraft.server.Bootstrap: registers the vanilla content before mods load.
package net.minecraft.server;

import net.minecraft.core.component.DataComponents;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

public class Bootstrap {
    private static boolean done;

    public static void bootStrap() {
        if (done) return;
        done = true;
        DataComponents.bootstrap();
        SoundEvents.bootstrap();
        Blocks.bootstrap();
        Items.bootstrap();
        CreativeModeTabs.bootstrap();
    }
}
