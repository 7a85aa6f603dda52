/*
 * Registers the sell box block under the "syvelix" namespace with the key "sell_box", which the
 * item, block entity and menu registries also use for their own entries.
 */
package com.syvelix.mod.registry;

import com.syvelix.mod.block.SyveLixBlock;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModBlocks {
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, "syvelix");
    
    public static final RegistryObject<Block> SELL_BOX = BLOCKS.register("sell_box",
        () -> new SyveLixBlock(BlockBehaviour.Properties.m_284310_().m_60913_(-1.0F, 3600000.0F).m_60955_()));
}
