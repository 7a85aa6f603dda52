// Stand-in for Minecraft 1.21.1's net.minecraft.client.Options: the key mappings (vanilla ones SyveLix reads plus
// those mods register).
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import org.lwjgl.glfw.GLFW;

public class Options {
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", GLFW.GLFW_KEY_E, "key.categories.inventory");
    public final KeyMapping keyShift = new KeyMapping("key.sneak", GLFW.GLFW_KEY_LEFT_SHIFT, "key.categories.movement");
    public final KeyMapping keyChat = new KeyMapping("key.chat", GLFW.GLFW_KEY_T, "key.categories.multiplayer");
    /**
     * Only three here; the game's list holds every vanilla mapping.
     */
    public final List<KeyMapping> keyMappings = new ArrayList<>(List.of(keyInventory, keyShift, keyChat));
}
