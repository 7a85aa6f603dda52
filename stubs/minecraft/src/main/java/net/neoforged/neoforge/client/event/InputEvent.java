// Stand-in for NeoForge 21.1's net.neoforged.neoforge.client.event.InputEvent: raw keyboard input (game bus).
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class InputEvent extends Event {
    public static class Key extends InputEvent {
        /**
         * All four values are dropped; NeoForge's Key offers a getter for each.
         */
        public Key(int key, int scanCode, int action, int modifiers) {
        }
    }
}
