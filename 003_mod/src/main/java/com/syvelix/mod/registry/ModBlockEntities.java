/*
 * Registers one block entity type under the "syvelix" namespace with the key "sell_box", which
 * builds SyveLixBlockEntity instances for the block held in ModBlocks.SELL_BOX.
 */
package com.syvelix.mod.registry;

import com.syvelix.mod.block.SyveLixBlockEntity;

import java.util.function.Supplier;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;

public class ModBlockEntities {
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "syvelix");
    
    /**
     * ModBlocks.SELL_BOX.get() is called inside the supplier, so it runs when the registry fires
     * rather than when this class loads.
     */
    public static final Supplier<BlockEntityType<SyveLixBlockEntity>> SELL_BOX = BLOCK_ENTITIES.register("sell_box",
        () -> BlockEntityType.Builder.m_155273_(SyveLixBlockEntity::new, ModBlocks.SELL_BOX.get()).m_58966_(null));
}
