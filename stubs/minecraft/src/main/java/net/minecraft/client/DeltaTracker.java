// Stand-in for Minecraft 1.21.1's net.minecraft.client.DeltaTracker: what a HUD layer is handed each frame (SyveLix's
// layer reads nothing from it).
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ONE = new DefaultValue(1.0F);

    /** A fixed value, for the stand-in host's frames. */
    class DefaultValue implements DeltaTracker {
        /**
         * The value is dropped here; the game's DefaultValue returns it from all its getters.
         */
        DefaultValue(float value) {
        }
    }
}
