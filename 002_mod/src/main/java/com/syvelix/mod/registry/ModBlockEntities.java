/*
 * Registers the sell-box block entity type under the "syvelix" namespace, binding
 * SyveLixBlockEntity's constructor to the block from ModBlocks, which the builder lambda reads
 * only when the registry fires.
 */
package com.syvelix.mod.registry;

import com.syvelix.mod.block.SyveLixBlockEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModBlockEntities {
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
        DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "syvelix");

    public static final java.util.function.Supplier<BlockEntityType<SyveLixBlockEntity>> SELL_BOX =
        BLOCK_ENTITIES.register("sell_box",
            () -> BlockEntityType.Builder.of(SyveLixBlockEntity::new, ModBlocks.SELL_BOX.get()).build(null));
}
