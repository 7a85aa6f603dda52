// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.block.Blocks: the vanilla blocks of the stand-in game.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class Blocks {
    /**
     * Air here is a plain block with no hardness; Minecraft's air also has no collision and no
     * loot table, and it is replaceable.
     */
    public static final Block AIR = register("air", new Block(BlockBehaviour.Properties.of().strength(0).noOcclusion()));
    public static final Block STONE = register("stone", new Block(BlockBehaviour.Properties.of().strength(1.5f, 6)));
    public static final Block DIRT = register("dirt", new Block(BlockBehaviour.Properties.of().strength(0.5f)));
    public static final Block COBBLESTONE = register("cobblestone", new Block(BlockBehaviour.Properties.of().strength(2, 6)));
    public static final Block OAK_PLANKS = register("oak_planks", new Block(BlockBehaviour.Properties.of().strength(2, 3)));
    public static final Block OAK_LOG = register("oak_log", new Block(BlockBehaviour.Properties.of().strength(2)));
    public static final Block GLASS = register("glass", new Block(BlockBehaviour.Properties.of().strength(0.3f).noOcclusion()));
    public static final Block COMMAND_BLOCK = register("command_block", new Block(BlockBehaviour.Properties.of().strength(-1, 3600000)));

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, name, block);
    }

    /** Loads the class, so every block above is registered. */
    public static void bootstrap() {
    }
}
