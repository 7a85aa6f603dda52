// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.components.AbstractWidget: a rectangle on a screen with a
// message, hover and focus state, that takes left clicks inside it while active and visible.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractWidget implements Renderable, GuiEventListener {
    protected int width;
    protected int height;
    private int x;
    private int y;
    private Component message;
    protected boolean isHovered;
    public boolean active = true;
    public boolean visible = true;
    protected float alpha = 1.0F;
    private boolean focused;
    @Nullable
    private Tooltip tooltip;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public Component getMessage() {
        return message;
    }

    public void setMessage(Component message) {
        this.message = message;
    }

    public void setTooltip(@Nullable Tooltip tooltip) {
        this.tooltip = tooltip;
    }

    @Nullable
    public Tooltip getTooltip() {
        return tooltip;
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        if (!visible) return;
        isHovered = guiGraphics.containsPointInScissor(mouseX, mouseY) && mouseX >= x && mouseY >= y
            && mouseX < x + width && mouseY < y + height;
        // Recording the widget's rectangle in the frame is this stub's own step and has no
        // counterpart in Minecraft's render.
        guiGraphics.recordWidget(this, x, y, width, height);
        renderWidget(guiGraphics, mouseX, mouseY, partialTick);
        // Minecraft's tooltip holder can delay the tooltip and also shows it for a widget focused
        // by keyboard, but this stub shows it at once and only while the widget is hovered.
        if (tooltip != null && isHovered) {
            Screen screen = Minecraft.getInstance().screen;
            if (screen != null) screen.setTooltipForNextRenderPass(tooltip, isFocused());
        }
    }

    protected abstract void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick);

    /** Draws the message centred in the widget, or left-aligned and clipped to it when it is too wide. */
    protected void renderScrollingString(GuiGraphics guiGraphics, Font font, int width, int color) {
        int minX = getX() + width;
        int maxX = getX() + getWidth() - width;
        renderScrollingString(guiGraphics, font, getMessage(), minX, getY(), maxX, getY() + getHeight(), color);
    }

    public static void renderScrollingString(GuiGraphics guiGraphics, Font font, Component text, int minX, int minY,
                                             int maxX, int maxY, int color) {
        int textWidth = font.width(text);
        int y = (minY + maxY - 9) / 2 + 1;
        if (textWidth > maxX - minX) {
            // Minecraft scrolls over-wide text back and forth over time, but this stub holds it at
            // minX and clips it.
            guiGraphics.enableScissor(minX, minY, maxX, maxY);
            guiGraphics.drawString(font, text, minX, y, color);
            guiGraphics.disableScissor();
        } else {
            int center = Math.max(minX + textWidth / 2, Math.min((minX + maxX) / 2, maxX - textWidth / 2));
            guiGraphics.drawCenteredString(font, text, center, y, color);
        }
    }

    public boolean isHovered() {
        return isHovered;
    }

    public boolean isHoveredOrFocused() {
        return isHovered || focused;
    }

    public boolean isActive() {
        return visible && active;
    }

    public void onClick(double mouseX, double mouseY) {
    }

    public void onRelease(double mouseX, double mouseY) {
    }

    protected void onDrag(double mouseX, double mouseY, double dragX, double dragY) {
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!active || !visible) return false;
        if (isValidClickButton(button) && clicked(mouseX, mouseY)) {
            // Minecraft plays the click sound before onClick, but this stub plays no sound.
            onClick(mouseX, mouseY);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (isValidClickButton(button)) {
            onRelease(mouseX, mouseY);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (isValidClickButton(button)) {
            onDrag(mouseX, mouseY, dragX, dragY);
            return true;
        }
        return false;
    }

    protected boolean isValidClickButton(int button) {
        return button == 0;
    }

    protected boolean clicked(double mouseX, double mouseY) {
        return active && visible && mouseX >= getX() && mouseY >= getY() && mouseX < getX() + width
            && mouseY < getY() + height;
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return active && visible && mouseX >= getX() && mouseY >= getY() && mouseX < getX() + width
            && mouseY < getY() + height;
    }

    @Override
    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean isFocused() {
        return focused;
    }
}
