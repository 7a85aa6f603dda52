// Stand-in for Minecraft 1.21.1's net.minecraft.world.item.TooltipFlag: normal or advanced tooltips.
package net.minecraft.world.item;

public interface TooltipFlag {
    boolean isAdvanced();

    record Default(boolean advanced, boolean creative) implements TooltipFlag {
        /**
         * Minecraft also has ADVANCED.
         */
        public static final Default NORMAL = new Default(false, false);

        @Override
        public boolean isAdvanced() {
            return advanced;
        }
    }
}
