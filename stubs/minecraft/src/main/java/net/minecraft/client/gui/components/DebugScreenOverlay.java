// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.components.DebugScreenOverlay: the F3 screen's state.
package net.minecraft.client.gui.components;

public class DebugScreenOverlay {
    private boolean renderDebug;

    public boolean showDebugScreen() {
        // Always false here; in Minecraft, F3 toggles it.
        return renderDebug;
    }
}
