// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.components.EditBox: a one-line text field with a cursor
// and selection, typing (charTyped), Backspace/Delete/Left/Right/Home/End and Ctrl+A (keyPressed), a maximum
// length, a filter every new value must pass and a responder told of every change.
package net.minecraft.client.gui.components;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;

public class EditBox extends AbstractWidget {
    private static final ResourceLocation SPRITE = ResourceLocation.withDefaultNamespace("widget/text_field");
    private static final ResourceLocation SPRITE_HIGHLIGHTED =
        ResourceLocation.withDefaultNamespace("widget/text_field_highlighted");
    public static final int DEFAULT_TEXT_COLOR = 0xE0E0E0;
    private static final int CURSOR_COLOR = 0xFFD0D0D0;

    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private boolean isEditable = true;
    private int displayPos;
    private int cursorPos;
    private int highlightPos;
    private int textColor = DEFAULT_TEXT_COLOR;
    private int textColorUneditable = 0x707070;
    @Nullable
    private Consumer<String> responder;
    private Predicate<String> filter = Objects::nonNull;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        this(font, x, y, width, height, null, message);
    }

    public EditBox(Font font, int x, int y, int width, int height, @Nullable EditBox editBox, Component message) {
        super(x, y, width, height, message);
        this.font = font;
        if (editBox != null) setValue(editBox.getValue());
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setFilter(Predicate<String> validator) {
        this.filter = validator;
    }

    public void setValue(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        moveCursorToEnd(false);
        setHighlightPos(cursorPos);
        onValueChange(text);
    }

    public String getValue() {
        return value;
    }

    /** Replaces the selection (or inserts at the cursor) with {@code textToWrite}, as far as the maximum length allows. */
    public void insertText(String textToWrite) {
        int start = Math.min(cursorPos, highlightPos);
        int end = Math.max(cursorPos, highlightPos);
        int room = maxLength - value.length() - (start - end);
        if (room <= 0) return;
        String text = filterText(textToWrite);
        int length = text.length();
        if (room < length) {
            if (Character.isHighSurrogate(text.charAt(room - 1))) room--;
            text = text.substring(0, room);
            length = room;
        }
        String newValue = new StringBuilder(value).replace(start, end, text).toString();
        if (filter.test(newValue)) {
            value = newValue;
            setCursorPosition(start + length);
            setHighlightPos(cursorPos);
            onValueChange(value);
        }
    }

    private void onValueChange(String newText) {
        if (responder != null) responder.accept(newText);
    }

    private void deleteText(int count) {
        if (Screen.hasControlDown()) {
            deleteWords(count);
        } else {
            deleteChars(count);
        }
    }

    public void deleteWords(int num) {
        if (value.isEmpty()) return;
        if (highlightPos != cursorPos) {
            insertText("");
        } else {
            deleteCharsToPos(getWordPosition(num));
        }
    }

    public void deleteChars(int num) {
        deleteCharsToPos(getCursorPos(num));
    }

    public void deleteCharsToPos(int num) {
        if (value.isEmpty()) return;
        if (highlightPos != cursorPos) {
            insertText("");
            return;
        }
        int start = Math.min(num, cursorPos);
        int end = Math.max(num, cursorPos);
        if (start == end) return;
        String newValue = new StringBuilder(value).delete(start, end).toString();
        if (filter.test(newValue)) {
            value = newValue;
            moveCursorTo(start, false);
            onValueChange(value);
        }
    }

    public int getWordPosition(int numWords) {
        return getWordPosition(numWords, getCursorPosition());
    }

    private int getWordPosition(int numWords, int pos) {
        int i = pos;
        boolean backwards = numWords < 0;
        for (int n = 0; n < Math.abs(numWords); n++) {
            if (!backwards) {
                int next = value.indexOf(' ', i);
                if (next == -1) {
                    i = value.length();
                } else {
                    i = next;
                    while (i < value.length() && value.charAt(i) == ' ') i++;
                }
            } else {
                while (i > 0 && value.charAt(i - 1) == ' ') i--;
                while (i > 0 && value.charAt(i - 1) != ' ') i--;
            }
        }
        return i;
    }

    public void moveCursor(int delta, boolean select) {
        moveCursorTo(getCursorPos(delta), select);
    }

    private int getCursorPos(int delta) {
        int pos = cursorPos;
        if (delta > 0) {
            for (int n = 0; n < delta && pos < value.length(); n++) pos += Character.charCount(value.codePointAt(pos));
        } else {
            for (int n = 0; n < -delta && pos > 0; n++) pos -= Character.charCount(value.codePointBefore(pos));
        }
        return pos;
    }

    public void moveCursorTo(int delta, boolean select) {
        setCursorPosition(delta);
        if (!select) setHighlightPos(cursorPos);
    }

    public void setCursorPosition(int pos) {
        cursorPos = Math.max(0, Math.min(pos, value.length()));
        scrollTo(cursorPos);
    }

    public void moveCursorToStart(boolean select) {
        moveCursorTo(0, select);
    }

    public void moveCursorToEnd(boolean select) {
        moveCursorTo(value.length(), select);
    }

    public int getCursorPosition() {
        return cursorPos;
    }

    public void setHighlightPos(int position) {
        highlightPos = Math.max(0, Math.min(position, value.length()));
        scrollTo(highlightPos);
    }

    private void scrollTo(int position) {
        displayPos = Math.min(displayPos, value.length());
        int innerWidth = getInnerWidth();
        String shown = font.plainSubstrByWidth(value.substring(displayPos), innerWidth);
        int end = shown.length() + displayPos;
        if (position == displayPos) displayPos -= font.plainSubstrByWidth(value, innerWidth, true).length();
        if (position > end) {
            displayPos += position - end;
        } else if (position <= displayPos) {
            displayPos = position;
        }
        displayPos = Math.max(0, Math.min(displayPos, value.length()));
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) return false;
        boolean shift = Screen.hasShiftDown();
        if (keyCode == 65 && Screen.hasControlDown() && !shift && !Screen.hasAltDown()) { // Ctrl+A
            moveCursorToEnd(false);
            setHighlightPos(0);
            return true;
        }
        // Minecraft also handles Ctrl+C, Ctrl+V and Ctrl+X through the clipboard before this
        // switch, but this stub has no clipboard, so those keys reach default and return false.
        switch (keyCode) {
            case 259: // Backspace
                if (isEditable) deleteText(-1);
                return true;
            case 261: // Delete
                if (isEditable) deleteText(1);
                return true;
            case 262: // Right
                if (Screen.hasControlDown()) {
                    moveCursorTo(getWordPosition(1), shift);
                } else {
                    moveCursor(1, shift);
                }
                return true;
            case 263: // Left
                if (Screen.hasControlDown()) {
                    moveCursorTo(getWordPosition(-1), shift);
                } else {
                    moveCursor(-1, shift);
                }
                return true;
            case 268: // Home
                moveCursorToStart(shift);
                return true;
            case 269: // End
                moveCursorToEnd(shift);
                return true;
            default:
                return false;
        }
    }

    public boolean canConsumeInput() {
        return isVisible() && isFocused() && isEditable();
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!canConsumeInput()) return false;
        if (isAllowedChatCharacter(codePoint)) {
            if (isEditable) insertText(Character.toString(codePoint));
            return true;
        }
        return false;
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        int x = (int) Math.floor(mouseX) - getX();
        if (bordered) x -= 4;
        String shown = font.plainSubstrByWidth(value.substring(displayPos), getInnerWidth());
        moveCursorTo(font.plainSubstrByWidth(shown, x).length() + displayPos, Screen.hasShiftDown());
    }

    @Override
    protected void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        if (!isVisible()) return;
        if (bordered) {
            guiGraphics.blitSprite(isActive() && isFocused() ? SPRITE_HIGHLIGHTED : SPRITE, getX(), getY(), getWidth(),
                getHeight());
        }
        int color = isEditable ? textColor : textColorUneditable;
        int cursorInShown = cursorPos - displayPos;
        String shown = font.plainSubstrByWidth(value.substring(displayPos), getInnerWidth());
        int textX = bordered ? getX() + 4 : getX();
        int textY = bordered ? getY() + (height - 8) / 2 : getY();
        if (!shown.isEmpty()) guiGraphics.drawString(font, shown, textX, textY, color);
        boolean cursorShown = cursorInShown >= 0 && cursorInShown <= shown.length();
        // Minecraft blinks the cursor, draws it as an underscore at the end of text shorter than
        // the maximum length, and shades the selection, but this stub draws a steady bar and no
        // selection.
        if (isFocused() && cursorShown) {
            int cursorX = textX + font.width(shown.substring(0, cursorInShown));
            guiGraphics.fill(cursorX, textY - 1, cursorX + 1, textY + 1 + font.lineHeight, CURSOR_COLOR);
        }
    }

    public void setMaxLength(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            onValueChange(value);
        }
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public boolean isEditable() {
        return isEditable;
    }

    public void setEditable(boolean enabled) {
        this.isEditable = enabled;
    }

    public int getInnerWidth() {
        return bordered ? width - 8 : width;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean isVisible) {
        this.visible = isVisible;
    }

    /** Minecraft's StringUtil.isAllowedChatCharacter: no section sign, no control characters. */
    private static boolean isAllowedChatCharacter(char c) {
        return c != 167 && c >= ' ' && c != 127;
    }

    private static String filterText(String text) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) if (isAllowedChatCharacter(c)) sb.append(c);
        return sb.toString();
    }
}
