// Stand-in for NeoForge 21.1's net.neoforged.neoforge.client.ClientHooks: the screen hooks that post ScreenEvent
// around rendering a screen and around a mouse press on it.
package net.neoforged.neoforge.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

public class ClientHooks {
    private ClientHooks() {
    }

    /** Renders a screen (with the tooltip its widgets asked for) between ScreenEvent.Render.Pre and Post. */
    public static void drawScreen(Screen screen, GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Only this screen is drawn. NeoForge also draws the screens layered beneath it first.
        guiGraphics.pose().pushPose();
        if (!NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Pre(screen, guiGraphics, mouseX, mouseY, partialTick))
            .isCanceled()) {
            screen.renderWithTooltip(guiGraphics, mouseX, mouseY, partialTick);
        }
        NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen, guiGraphics, mouseX, mouseY, partialTick));
        guiGraphics.pose().popPose();
    }

    /** Posts ScreenEvent.MouseButtonPressed.Pre; true when a listener cancelled the press. */
    public static boolean onScreenMouseClickedPre(Screen screen, double mouseX, double mouseY, int button) {
        return NeoForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Pre(screen, mouseX, mouseY, button))
            .isCanceled();
    }

    /** Posts ScreenEvent.MouseButtonPressed.Post; whether the press counts as handled. */
    public static boolean onScreenMouseClickedPost(Screen screen, double mouseX, double mouseY, int button,
                                                   boolean handled) {
        ScreenEvent.MouseButtonPressed.Post event =
            NeoForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Post(screen, mouseX, mouseY, button, handled));
        return event.getResult() == ScreenEvent.MouseButtonPressed.Post.Result.FORCE_HANDLED
            || (event.getResult() == ScreenEvent.MouseButtonPressed.Post.Result.DEFAULT && handled);
    }
}
