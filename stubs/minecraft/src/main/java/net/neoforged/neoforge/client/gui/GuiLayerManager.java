// Stand-in for NeoForge 21.1's net.neoforged.neoforge.client.gui.GuiLayerManager: the HUD layers by name, in
// drawing order, with the registrations mods make through RegisterGuiLayersEvent.
package net.neoforged.neoforge.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;

public class GuiLayerManager {
    public static final float Z_SEPARATION = LayeredDraw.Z_SEPARATION;
    private final List<NamedLayer> layers = new ArrayList<>();

    public record NamedLayer(ResourceLocation name, LayeredDraw.Layer layer) {
    }

    /**
     * Lets mods register their layers: {@code postToModBuses} is given one RegisterGuiLayersEvent over this
     * manager's layers and posts it on every mod's event bus (NeoForge does this through ModLoader).
     */
    public void initModdedLayers(Consumer<RegisterGuiLayersEvent> postToModBuses) {
        postToModBuses.accept(new RegisterGuiLayersEvent(layers));
    }

    /**
     * No RenderGuiLayerEvent is posted around each layer, unlike NeoForge, so no layer can be
     * cancelled.
     */
    public void render(GuiGraphics guiGraphics, DeltaTracker deltaTracker) {
        guiGraphics.pose().pushPose();
        for (NamedLayer layer : List.copyOf(layers)) {
            layer.layer().render(guiGraphics, deltaTracker);
            guiGraphics.pose().translate(0.0F, 0.0F, Z_SEPARATION);
        }
        guiGraphics.pose().popPose();
    }
}
