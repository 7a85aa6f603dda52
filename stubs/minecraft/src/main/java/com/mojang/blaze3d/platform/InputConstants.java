// Stand-in for Mojang's com.mojang.blaze3d.platform.InputConstants: keyboard keys by GLFW code.
package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;

public class InputConstants {
    public static final Key UNKNOWN = new Key(GLFW.GLFW_KEY_UNKNOWN);

    public static Key getKey(int keyCode, int scanCode) {
        // The scan code is ignored here; Minecraft turns an unknown key code into a scan-code key
        // rather than UNKNOWN.
        return keyCode == GLFW.GLFW_KEY_UNKNOWN ? UNKNOWN : new Key(keyCode);
    }

    public static final class Key {
        private final int value;

        private Key(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Key k && k.value == value;
        }

        @Override
        public int hashCode() {
            return value;
        }
    }
}
