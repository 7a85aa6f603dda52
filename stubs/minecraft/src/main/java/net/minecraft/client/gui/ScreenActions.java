// Stand-in host's part (no Minecraft counterpart; Minecraft's MouseHandler and KeyboardHandler do this from
// window callbacks): mouse, keyboard and render actions on the open screen, with the mouse position they leave.
// A click or key press first renders a frame at the mouse position, as the game would have while the mouse got
// there, so hover state (hovered slot, hovered widgets) is current.
package net.minecraft.client.gui;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.neoforge.client.ClientHooks;
import org.jetbrains.annotations.Nullable;

public final class ScreenActions {
    private static final Map<String, Integer> KEYS = Map.ofEntries(
        Map.entry("esc", 256), Map.entry("escape", 256), Map.entry("enter", 257), Map.entry("return", 257),
        Map.entry("tab", 258), Map.entry("backspace", 259), Map.entry("insert", 260), Map.entry("delete", 261),
        Map.entry("right", 262), Map.entry("left", 263), Map.entry("down", 264), Map.entry("up", 265),
        Map.entry("pageup", 266), Map.entry("pagedown", 267), Map.entry("home", 268), Map.entry("end", 269),
        Map.entry("space", 32), Map.entry("shift", 340), Map.entry("ctrl", 341), Map.entry("control", 341),
        Map.entry("alt", 342));

    private static double mouseX;
    private static double mouseY;
    @Nullable
    private static GuiGraphics.Frame lastFrame;

    private ScreenActions() {
    }

    public static double mouseX() {
        return mouseX;
    }

    public static double mouseY() {
        return mouseY;
    }

    public static void moveMouse(double x, double y) {
        mouseX = x;
        mouseY = y;
    }

    /** The frame the open screen drew last (null before the first render). */
    @Nullable
    public static GuiGraphics.Frame lastFrame() {
        return lastFrame;
    }

    /** Renders the open screen at the mouse position (posting ScreenEvent.Render.Pre/Post); null without a screen. */
    @Nullable
    public static GuiGraphics.Frame render(Minecraft minecraft) {
        Screen screen = minecraft.screen;
        if (screen == null) return null;
        GuiGraphics guiGraphics = new GuiGraphics(minecraft);
        ClientHooks.drawScreen(screen, guiGraphics, (int) mouseX, (int) mouseY, 0.0F);
        lastFrame = guiGraphics.frame();
        return lastFrame;
    }

    /** Renders the open screen and describes it (see FramePrinter); "no screen open" without one. */
    public static List<String> describe(Minecraft minecraft, boolean withRects) {
        Screen screen = minecraft.screen;
        if (screen == null) return List.of("no screen open");
        return FramePrinter.describeScreen(screen, render(minecraft), withRects);
    }

    /** Renders the HUD and describes it. */
    public static List<String> describeHud(Minecraft minecraft) {
        return FramePrinter.describeHud(minecraft.gui.renderFrame());
    }

    /**
     * Presses and releases a mouse button (0 left, 1 right) at (x, y) on the open screen: ScreenEvent
     * .MouseButtonPressed.Pre (a listener may cancel), the screen's mouseClicked, the Post event, then
     * mouseReleased on whatever screen is open after the press. Whether the press was handled.
     */
    public static boolean click(Minecraft minecraft, double x, double y, int button) {
        moveMouse(x, y);
        Screen screen = minecraft.screen;
        if (screen == null) return false;
        render(minecraft);
        boolean handled = true;
        if (!ClientHooks.onScreenMouseClickedPre(screen, x, y, button)) {
            handled = screen.mouseClicked(x, y, button);
            handled = ClientHooks.onScreenMouseClickedPost(screen, x, y, button, handled);
        }
        Screen after = minecraft.screen;
        if (after != null) after.mouseReleased(x, y, button);
        return handled;
    }

    /** Scrolls the wheel at (x, y): positive {@code scrollY} is up, as Minecraft passes it. */
    public static boolean scroll(Minecraft minecraft, double x, double y, double scrollY) {
        moveMouse(x, y);
        Screen screen = minecraft.screen;
        if (screen == null) return false;
        render(minecraft);
        return screen.mouseScrolled(x, y, 0.0, scrollY);
    }

    /** Types each character into the open screen (charTyped), as the keyboard's character callback does. */
    public static boolean type(Minecraft minecraft, String text) {
        boolean handled = false;
        for (int i = 0; i < text.length(); i++) {
            Screen screen = minecraft.screen;
            if (screen == null) break;
            handled |= screen.charTyped(text.charAt(i), modifiers());
        }
        return handled;
    }

    /** Presses a key (GLFW key code) on the open screen, with the modifiers Screen.setModifierState set. */
    public static boolean press(Minecraft minecraft, int keyCode) {
        Screen screen = minecraft.screen;
        if (screen == null) return false;
        render(minecraft);
        boolean handled = screen.keyPressed(keyCode, 0, modifiers());
        Screen after = minecraft.screen;
        if (after != null) after.keyReleased(keyCode, 0, modifiers());
        return handled;
    }

    /**
     * The GLFW key code of a key name: esc, enter, tab, backspace, delete, left, right, up, down, home, end,
     * pageup, pagedown, space, a letter or digit, or f1..f12; -1 if unknown.
     */
    public static int keyCode(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        Integer code = KEYS.get(n);
        if (code != null) return code;
        if (n.length() == 1) {
            char c = n.charAt(0);
            if (c >= 'a' && c <= 'z') return 65 + (c - 'a');
            if (c >= '0' && c <= '9') return 48 + (c - '0');
        }
        if (n.matches("f([1-9]|1[0-2])")) return 290 + Integer.parseInt(n.substring(1)) - 1;
        return -1;
    }

    /** GLFW modifier bits for the keys Screen.setModifierState holds. */
    public static int modifiers() {
        return (Screen.hasShiftDown() ? 1 : 0) | (Screen.hasControlDown() ? 2 : 0) | (Screen.hasAltDown() ? 4 : 0);
    }
}
