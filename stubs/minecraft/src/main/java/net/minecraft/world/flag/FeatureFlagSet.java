// Stand-in for Minecraft 1.21.1's net.minecraft.world.flag.FeatureFlagSet: the enabled experimental features (the
// stand-in game has none beyond vanilla).
package net.minecraft.world.flag;

/**
 * Holds no flags here, unlike Minecraft's bit mask set.
 */
public final class FeatureFlagSet {
    private static final FeatureFlagSet EMPTY = new FeatureFlagSet();

    private FeatureFlagSet() {
    }

    public static FeatureFlagSet of() {
        return EMPTY;
    }
}
