// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.LayeredDraw: the Layer a HUD layer implements and the z
// step between layers.
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;

public class LayeredDraw {
    public static final float Z_SEPARATION = 200.0F;

    public interface Layer {
        void render(GuiGraphics guiGraphics, DeltaTracker deltaTracker);
    }
}
