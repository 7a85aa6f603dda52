// Stand-in for Minecraft 1.21.1's net.minecraft.client.KeyMapping: a named action bound to a key, counting presses.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.List;

public class KeyMapping implements Comparable<KeyMapping> {
    private static final List<KeyMapping> ALL = new ArrayList<>();

    private final String name;
    private final InputConstants.Key key;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this.name = name;
        this.key = InputConstants.getKey(keyCode, -1);
        ALL.add(this);
    }

    /** Counts one press on every mapping bound to the key. */
    public static void click(InputConstants.Key key) {
        // Every mapping on the key counts the press here; Minecraft keeps one mapping per key and
        // counts only that one.
        for (KeyMapping m : ALL) {
            if (m.key.equals(key)) m.clickCount++;
        }
    }

    public static List<KeyMapping> all() {
        return List.copyOf(ALL);
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean matches(int keyCode, int scanCode) {
        return keyCode != InputConstants.UNKNOWN.getValue() && key.getValue() == keyCode;
    }

    public String getName() {
        return name;
    }

    public InputConstants.Key getKey() {
        return key;
    }

    @Override
    public int compareTo(KeyMapping other) {
        return name.compareTo(other.name);
    }
}
