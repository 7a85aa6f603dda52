// Stand-in for NeoForge 21.1's net.neoforged.neoforge.client.event.RegisterGuiLayersEvent: the mod-bus event in
// which mods add HUD layers above the registered ones.
package net.neoforged.neoforge.client.event;

import java.util.List;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.gui.GuiLayerManager;

public class RegisterGuiLayersEvent extends Event implements IModBusEvent {
    private final List<GuiLayerManager.NamedLayer> layers;

    /** An event adding to {@code layers}, the mutable list of a GuiLayerManager. */
    public RegisterGuiLayersEvent(List<GuiLayerManager.NamedLayer> layers) {
        this.layers = layers;
    }

    public void registerAboveAll(ResourceLocation id, LayeredDraw.Layer layer) {
        checkNew(id);
        layers.add(new GuiLayerManager.NamedLayer(id, layer));
    }

    private void checkNew(ResourceLocation id) {
        for (GuiLayerManager.NamedLayer layer : layers) {
            if (layer.name().equals(id)) throw new IllegalArgumentException("GUI layer " + id + " is already registered");
        }
    }
}
