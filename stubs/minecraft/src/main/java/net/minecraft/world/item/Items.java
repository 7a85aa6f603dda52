// Stand-in for Minecraft 1.21.1's net.minecraft.world.item.Items: the vanilla items the stand-in game has (those
// SyveLix names and some common ones to trade with).
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public class Items {
    public static final Item AIR = registerBlock(Blocks.AIR, new AirItem(Blocks.AIR, new Item.Properties()));
    public static final Item STONE = registerBlock(Blocks.STONE);
    public static final Item DIRT = registerBlock(Blocks.DIRT);
    public static final Item COBBLESTONE = registerBlock(Blocks.COBBLESTONE);
    public static final Item OAK_PLANKS = registerBlock(Blocks.OAK_PLANKS);
    public static final Item OAK_LOG = registerBlock(Blocks.OAK_LOG);
    public static final Item GLASS = registerBlock(Blocks.GLASS);
    /**
     * A plain BlockItem. Minecraft's command block item has epic rarity and gives a placement
     * state only to players allowed to use game master blocks.
     */
    public static final Item COMMAND_BLOCK = registerBlock(Blocks.COMMAND_BLOCK);
    public static final Item COAL = register("coal", new Item(new Item.Properties()));
    public static final Item DIAMOND = register("diamond", new Item(new Item.Properties()));
    public static final Item EMERALD = register("emerald", new Item(new Item.Properties()));
    public static final Item IRON_INGOT = register("iron_ingot", new Item(new Item.Properties()));
    public static final Item GOLD_INGOT = register("gold_ingot", new Item(new Item.Properties()));
    public static final Item GOLD_NUGGET = register("gold_nugget", new Item(new Item.Properties()));
    public static final Item STICK = register("stick", new Item(new Item.Properties()));
    public static final Item WHEAT = register("wheat", new Item(new Item.Properties()));
    /**
     * Bread and apple lack Minecraft's food component, so they can't be eaten.
     */
    public static final Item BREAD = register("bread", new Item(new Item.Properties()));
    public static final Item APPLE = register("apple", new Item(new Item.Properties()));
    public static final Item PAPER = register("paper", new Item(new Item.Properties()));
    public static final Item BOOK = register("book", new Item(new Item.Properties()));
    public static final Item ARROW = register("arrow", new Item(new Item.Properties()));
    public static final Item EXPERIENCE_BOTTLE = register("experience_bottle", new Item(new Item.Properties()));
    /**
     * Plain items whose only change is a stack limit of 1, without the durability, damage and
     * mining of Minecraft's tool items.
     */
    public static final Item DIAMOND_SWORD = register("diamond_sword", new Item(new Item.Properties().stacksTo(1)));
    public static final Item IRON_PICKAXE = register("iron_pickaxe", new Item(new Item.Properties().stacksTo(1)));
    public static final Item WRITABLE_BOOK = register("writable_book", new Item(new Item.Properties().stacksTo(1)));
    public static final Item WRITTEN_BOOK = register("written_book", new WrittenBookItem(new Item.Properties().stacksTo(16)));

    private static Item registerBlock(Block block) {
        return registerBlock(block, new BlockItem(block, new Item.Properties()));
    }

    private static Item registerBlock(Block block, BlockItem item) {
        Item.BY_BLOCK.put(block, item);
        return Registry.register(BuiltInRegistries.ITEM, BuiltInRegistries.BLOCK.getKey(block), item);
    }

    private static Item register(String name, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, name, item);
    }

    /** Loads the class, so every item above is registered. */
    public static void bootstrap() {
    }

    private static final class AirItem extends BlockItem {
        AirItem(Block block, Item.Properties properties) {
            super(block, properties);
        }

        @Override
        public String getDescriptionId() {
            return "block.minecraft.air";
        }
    }
}
