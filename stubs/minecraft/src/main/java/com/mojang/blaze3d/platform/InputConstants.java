// Stand-in for Mojang's com.mojang.blaze3d.platform.InputConstants: keyboard keys by GLFW code and name.
package com.mojang.blaze3d.platform;

import java.util.LinkedHashMap;
import java.util.Map;
import org.lwjgl.glfw.GLFW;

public class InputConstants {
    public static final int KEY_ESCAPE = GLFW.GLFW_KEY_ESCAPE;
    public static final int KEY_RETURN = GLFW.GLFW_KEY_ENTER;
    public static final int KEY_BACKSPACE = GLFW.GLFW_KEY_BACKSPACE;
    public static final int KEY_LSHIFT = GLFW.GLFW_KEY_LEFT_SHIFT;
    public static final Key UNKNOWN = new Key(GLFW.GLFW_KEY_UNKNOWN, "key.keyboard.unknown");

    private static final Map<String, Integer> NAMED = new LinkedHashMap<>();

    static {
        NAMED.put("escape", GLFW.GLFW_KEY_ESCAPE);
        NAMED.put("enter", GLFW.GLFW_KEY_ENTER);
        NAMED.put("tab", GLFW.GLFW_KEY_TAB);
        NAMED.put("backspace", GLFW.GLFW_KEY_BACKSPACE);
        NAMED.put("delete", GLFW.GLFW_KEY_DELETE);
        NAMED.put("left", GLFW.GLFW_KEY_LEFT);
        NAMED.put("right", GLFW.GLFW_KEY_RIGHT);
        NAMED.put("up", GLFW.GLFW_KEY_UP);
        NAMED.put("down", GLFW.GLFW_KEY_DOWN);
        NAMED.put("home", GLFW.GLFW_KEY_HOME);
        NAMED.put("end", GLFW.GLFW_KEY_END);
        NAMED.put("page.up", GLFW.GLFW_KEY_PAGE_UP);
        NAMED.put("page.down", GLFW.GLFW_KEY_PAGE_DOWN);
        NAMED.put("space", GLFW.GLFW_KEY_SPACE);
        NAMED.put("left.shift", GLFW.GLFW_KEY_LEFT_SHIFT);
        NAMED.put("left.control", GLFW.GLFW_KEY_LEFT_CONTROL);
        NAMED.put("f3", GLFW.GLFW_KEY_F3);
        for (char c = 'a'; c <= 'z'; c++) NAMED.put(String.valueOf(c), GLFW.GLFW_KEY_A + (c - 'a'));
        for (char c = '0'; c <= '9'; c++) NAMED.put(String.valueOf(c), GLFW.GLFW_KEY_0 + (c - '0'));
    }

    /** The GLFW code of a key named like "k", "escape", "enter" or "key.keyboard.k"; -1 when unknown. */
    public static int keyCodeOf(String name) {
        String n = name.toLowerCase();
        if (n.startsWith("key.keyboard.")) n = n.substring("key.keyboard.".length());
        if (n.equals("esc")) n = "escape";
        return NAMED.getOrDefault(n, -1);
    }

    public static Key getKey(int keyCode, int scanCode) {
        for (Map.Entry<String, Integer> e : NAMED.entrySet()) {
            if (e.getValue() == keyCode) return new Key(keyCode, "key.keyboard." + e.getKey());
        }
        return UNKNOWN;
    }

    public static final class Key {
        private final int value;
        private final String name;

        private Key(int value, String name) {
            this.value = value;
            this.name = name;
        }

        public int getValue() {
            return value;
        }

        public String getName() {
            return name;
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
