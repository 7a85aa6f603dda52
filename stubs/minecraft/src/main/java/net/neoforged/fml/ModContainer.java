// Stand-in for NeoForge 21.1's net.neoforged.fml.ModContainer: a loaded mod, its id and its own event bus.
package net.neoforged.fml;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.IModBusEvent;

public class ModContainer {
    private final String modId;
    private final IEventBus eventBus;

    public ModContainer(String modId) {
        this.modId = modId;
        this.eventBus = BusBuilder.builder().markerType(IModBusEvent.class).allowPerPhasePost().build();
    }

    public String getModId() {
        return modId;
    }

    public IEventBus getEventBus() {
        return eventBus;
    }
}
