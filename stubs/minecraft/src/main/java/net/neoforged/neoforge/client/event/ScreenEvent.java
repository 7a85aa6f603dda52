// Stand-in for NeoForge 21.1's net.neoforged.neoforge.client.event.ScreenEvent: game-bus events about a screen
// (initialisation, rendering, mouse presses).
package net.neoforged.neoforge.client.event;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class ScreenEvent extends Event {
    private final Screen screen;

    protected ScreenEvent(Screen screen) {
        this.screen = screen;
    }

    public Screen getScreen() {
        return screen;
    }

    /** Posted around the screen's init(). */
    public abstract static class Init extends ScreenEvent {
        protected Init(Screen screen) {
            super(screen);
        }

        /** Before init(); cancelling it skips init(). */
        public static class Pre extends Init implements ICancellableEvent {
            public Pre(Screen screen) {
                super(screen);
            }
        }

        public static class Post extends Init {
            public Post(Screen screen) {
                super(screen);
            }
        }
    }

    /** Posted around a screen's rendering. */
    public abstract static class Render extends ScreenEvent {
        private final GuiGraphics guiGraphics;
        private final int mouseX;
        private final int mouseY;

        /**
         * partialTick is dropped here; NeoForge's Render returns it from getPartialTick().
         */
        protected Render(Screen screen, GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            super(screen);
            this.guiGraphics = guiGraphics;
            this.mouseX = mouseX;
            this.mouseY = mouseY;
        }

        public GuiGraphics getGuiGraphics() {
            return guiGraphics;
        }

        public int getMouseX() {
            return mouseX;
        }

        public int getMouseY() {
            return mouseY;
        }

        /** Before the screen renders; cancelling it skips the screen's rendering. */
        public static class Pre extends Render implements ICancellableEvent {
            public Pre(Screen screen, GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
                super(screen, guiGraphics, mouseX, mouseY, partialTick);
            }
        }

        /** After the screen (and its tooltip) rendered. */
        public static class Post extends Render {
            public Post(Screen screen, GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
                super(screen, guiGraphics, mouseX, mouseY, partialTick);
            }
        }
    }

    /** Mouse input on a screen, at GUI-scaled coordinates. */
    public abstract static class MouseInput extends ScreenEvent {
        private final double mouseX;
        private final double mouseY;

        protected MouseInput(Screen screen, double mouseX, double mouseY) {
            super(screen);
            this.mouseX = mouseX;
            this.mouseY = mouseY;
        }

        public double getMouseX() {
            return mouseX;
        }

        public double getMouseY() {
            return mouseY;
        }
    }

    /** Posted around a mouse button press on a screen. */
    public abstract static class MouseButtonPressed extends MouseInput {
        private final int button;

        protected MouseButtonPressed(Screen screen, double mouseX, double mouseY, int button) {
            super(screen, mouseX, mouseY);
            this.button = button;
        }

        public int getButton() {
            return button;
        }

        /** Before the screen handles the press; cancelling it keeps the press from the screen. */
        public static class Pre extends MouseButtonPressed implements ICancellableEvent {
            public Pre(Screen screen, double mouseX, double mouseY, int button) {
                super(screen, mouseX, mouseY, button);
            }
        }

        /** After the screen handled (or ignored) the press. */
        public static class Post extends MouseButtonPressed {
            /**
             * No setter, so this stays DEFAULT; NeoForge's Post has setResult.
             */
            private Result result = Result.DEFAULT;

            /**
             * handled is ignored here, unlike NeoForge, which returns it from wasHandled().
             */
            public Post(Screen screen, double mouseX, double mouseY, int button, boolean handled) {
                super(screen, mouseX, mouseY, button);
            }

            public Result getResult() {
                return result;
            }

            public enum Result {
                FORCE_HANDLED,
                DEFAULT
            }
        }
    }
}
