// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.Gui: the in-game HUD, drawn as the GUI layers
// registered through NeoForge's RegisterGuiLayersEvent (the stand-in has no vanilla HUD layers).
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.gui.GuiLayerManager;

public class Gui {
    private final Minecraft minecraft;
    private final GuiLayerManager layerManager = new GuiLayerManager();

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public GuiLayerManager getLayerManager() {
        return layerManager;
    }

    public void render(GuiGraphics guiGraphics, DeltaTracker deltaTracker) {
        layerManager.render(guiGraphics, deltaTracker);
    }

    /** Draws the HUD into a new frame the size of the window (the stand-in host's entry point). */
    public GuiGraphics.Frame renderFrame() {
        GuiGraphics guiGraphics = new GuiGraphics(minecraft);
        render(guiGraphics, DeltaTracker.ONE);
        return guiGraphics.frame();
    }
}
