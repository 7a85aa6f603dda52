/*
 * Registers the sell-box block, a SyveLixBlock without occlusion, through a deferred block
 * register under the "syvelix" namespace.
 */
package com.syvelix.mod.registry;

import com.syvelix.mod.block.SyveLixBlock;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModBlocks {
    public static final DeferredRegister.Blocks BLOCKS =
        DeferredRegister.createBlocks("syvelix");

    /**
     * A negative destroy time makes the block unbreakable by mining, and the very high resistance
     * keeps explosions from removing it.
     */
    public static final DeferredBlock<Block> SELL_BOX =
        BLOCKS.register("sell_box",
            () -> new SyveLixBlock(BlockBehaviour.Properties.of()
                .strength(-1.0f, 3600000.0f)
                .noOcclusion()));
}
