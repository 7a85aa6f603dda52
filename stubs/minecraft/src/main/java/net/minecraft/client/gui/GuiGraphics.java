// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.GuiGraphics: draws no pixels; it records the frame
// (texts, items, filled rectangles, textures and tooltips at their screen positions after the pose transform,
// with scissor clipping marked) into a Frame the host can print or a test can inspect.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Optional;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import org.jetbrains.annotations.Nullable;

/**
 * Every drawing method maps its coordinates through the top entry of the pose stack, tests the
 * resulting box against the top of the scissor stack, and appends one record to the Frame this
 * object owns. Nothing is flushed or cleared, so the frame accumulates every call made on this
 * instance.
 */
public class GuiGraphics {
    private static final Style BOLD = Style.EMPTY.withBold(true);
    @Nullable
    private final Minecraft minecraft;
    private final PoseStack pose = new PoseStack();
    private final Deque<float[]> scissorStack = new ArrayDeque<>();
    private final Frame frame;

    /** A frame the size of the minecraft window's GUI-scaled area. */
    public GuiGraphics(Minecraft minecraft) {
        this(minecraft, minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
    }

    /**
     * The game's class has no width and height constructor; its second constructor takes a buffer
     * source. Here the frame size is given directly, and minecraft may be null, which the item
     * tooltip method falls back on.
     */
    public GuiGraphics(@Nullable Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.frame = new Frame(width, height);
    }

    /** What has been drawn so far. */
    public Frame frame() {
        return frame;
    }

    public PoseStack pose() {
        return pose;
    }

    // ---------------------------------------------------------------- rectangles

    public void fill(int minX, int minY, int maxX, int maxY, int color) {
        fill(minX, minY, maxX, maxY, 0, color);
    }

    /**
     * z is ignored here, whereas the game uses it as the depth of the filled quad; the record
     * keeps only the corners and colour.
     */
    public void fill(int minX, int minY, int maxX, int maxY, int z, int color) {
        addRect(minX, minY, maxX, maxY, color, color);
    }

    public void fillGradient(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {
        fillGradient(x1, y1, x2, y2, 0, colorFrom, colorTo);
    }

    public void fillGradient(int x1, int y1, int x2, int y2, int z, int colorFrom, int colorTo) {
        addRect(x1, y1, x2, y2, colorFrom, colorTo);
    }

    private void addRect(float x1, float y1, float x2, float y2, int colorFrom, int colorTo) {
        PoseStack.Pose p = pose.last();
        float ax = p.transformX(Math.min(x1, x2));
        float bx = p.transformX(Math.max(x1, x2));
        float ay = p.transformY(Math.min(y1, y2));
        float by = p.transformY(Math.max(y1, y2));
        float[] box = {Math.min(ax, bx), Math.min(ay, by), Math.max(ax, bx), Math.max(ay, by)};
        frame.rects.add(new Frame.Rect(box[0], box[1], box[2], box[3], colorFrom, colorTo, isClipped(box)));
    }

    // ---------------------------------------------------------------- text

    public int drawString(Font font, @Nullable String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, @Nullable String text, int x, int y, int color, boolean dropShadow) {
        return (int) drawString(font, text, (float) x, (float) y, color, dropShadow);
    }

    public int drawString(Font font, @Nullable String text, float x, float y, int color, boolean dropShadow) {
        if (text == null) return 0;
        List<Frame.Segment> segments = new ArrayList<>();
        Font.decompose(text, Style.EMPTY, segmentSink(segments, color));
        return addText(font, segments, x, y, color, dropShadow);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        List<Frame.Segment> segments = new ArrayList<>();
        Font.decompose(text, segmentSink(segments, color));
        return (int) addText(font, segments, x, y, color, dropShadow);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    private static int opaque(int color) {
        return (color & 0xFC000000) == 0 ? color | 0xFF000000 : color;
    }

    private static Font.StyledCharSink segmentSink(List<Frame.Segment> segments, int color) {
        int base = opaque(color);
        return (cp, style) -> {
            int c = style.getColor() != null ? (base & 0xFF000000) | style.getColor().getValue() : base;
            int last = segments.size() - 1;
            if (last >= 0 && segments.get(last).color() == c && segments.get(last).bold() == style.isBold()) {
                Frame.Segment s = segments.get(last);
                segments.set(last, new Frame.Segment(s.text() + Character.toString(cp), c, s.bold()));
            } else {
                segments.add(new Frame.Segment(Character.toString(cp), c, style.isBold()));
            }
        };
    }

    private int addText(Font font, List<Frame.Segment> segments, float x, float y, int color, boolean shadow) {
        StringBuilder plain = new StringBuilder();
        int width = 0;
        for (Frame.Segment s : segments) {
            plain.append(s.text());
            Style style = s.bold() ? BOLD : Style.EMPTY;
            width += s.text().codePoints().map(cp -> Font.charWidth(cp, style)).sum();
        }
        PoseStack.Pose p = pose.last();
        float sx = p.transformX(x);
        float sy = p.transformY(y);
        float[] box = {sx, sy, sx + width * p.scaleX(), sy + font.lineHeight * p.scaleY()};
        int main = segments.isEmpty() ? opaque(color) : segments.get(0).color();
        frame.texts.add(new Frame.Text(sx, sy, p.scaleX(), main, plain.toString(), List.copyOf(segments), shadow,
            width * p.scaleX(), isClipped(box)));
        return (int) (x + width + (shadow ? 1 : 0));
    }

    // ---------------------------------------------------------------- items

    public void renderItem(ItemStack stack, int x, int y) {
        addItem(stack, x, y);
    }

    public void renderItem(ItemStack stack, int x, int y, int seed) {
        addItem(stack, x, y);
    }

    public void renderFakeItem(ItemStack stack, int x, int y) {
        addItem(stack, x, y);
    }

    /** Draws the count (or {@code text}) over an item; the stand-in records only a text other than the count. */
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {
        renderItemDecorations(font, stack, x, y, null);
    }

    /**
     * The game also fills a durability bar and a cooldown overlay in this method; neither is
     * recorded here.
     */
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y, @Nullable String text) {
        if (stack.isEmpty() || text == null) return;
        pose.pushPose();
        pose.translate(0.0F, 0.0F, 200.0F);
        drawString(font, text, x + 19 - 2 - font.width(text), y + 6 + 3, 0xFFFFFF, true);
        pose.popPose();
    }

    private void addItem(ItemStack stack, int x, int y) {
        if (stack.isEmpty()) return;
        PoseStack.Pose p = pose.last();
        float sx = p.transformX(x);
        float sy = p.transformY(y);
        float[] box = {sx, sy, sx + 16 * p.scaleX(), sy + 16 * p.scaleY()};
        String id = String.valueOf(BuiltInRegistries.ITEM.getKey(stack.getItem()));
        frame.items.add(new Frame.Item(sx, sy, p.scaleX(), id, stack.getCount(), stack.copy(), isClipped(box)));
    }

    // ---------------------------------------------------------------- tooltips

    public void renderTooltip(Font font, ItemStack stack, int mouseX, int mouseY) {
        // The game always has a Minecraft instance and also adds the stack's tooltip image; here
        // the image is dropped, and with no instance the lines come from the stack with no player
        // and the normal flag.
        List<Component> lines = minecraft != null ? Screen.getTooltipFromItem(minecraft, stack)
            : stack.getTooltipLines(Item.TooltipContext.EMPTY, null, TooltipFlag.Default.NORMAL);
        renderComponentTooltip(font, lines, mouseX, mouseY);
    }

    public void renderTooltip(Font font, List<Component> tooltipLines, Optional<TooltipComponent> visualTooltipComponent,
                              int mouseX, int mouseY) {
        // visualTooltipComponent is ignored, whereas the game inserts it as an extra tooltip
        // component after the first line.
        renderComponentTooltip(font, tooltipLines, mouseX, mouseY);
    }

    public void renderTooltip(Font font, Component text, int mouseX, int mouseY) {
        renderTooltip(font, List.of(text.getVisualOrderText()), mouseX, mouseY);
    }

    public void renderComponentTooltip(Font font, List<? extends FormattedText> tooltipLines, int mouseX, int mouseY) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (FormattedText line : tooltipLines) lines.add(FormattedCharSequence.forward(line));
        renderTooltip(font, lines, mouseX, mouseY);
    }

    public void renderComponentTooltip(Font font, List<? extends FormattedText> tooltipLines, int mouseX, int mouseY,
                                       ItemStack stack) {
        renderComponentTooltip(font, tooltipLines, mouseX, mouseY);
    }

    public void renderTooltip(Font font, List<? extends FormattedCharSequence> tooltipLines, int mouseX, int mouseY) {
        if (tooltipLines.isEmpty()) return;
        List<String> lines = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        for (FormattedCharSequence line : tooltipLines) {
            List<Frame.Segment> segments = new ArrayList<>();
            Font.decompose(line, segmentSink(segments, 0xFFFFFFFF));
            StringBuilder sb = new StringBuilder();
            for (Frame.Segment s : segments) sb.append(s.text());
            lines.add(sb.toString());
            colors.add(segments.isEmpty() ? 0xFFFFFFFF : segments.get(0).color());
        }
        PoseStack.Pose p = pose.last();
        // The recorded corner is the mouse position itself; the game places the box 12 pixels
        // right of and 12 above the cursor and shifts it to stay on screen.
        frame.tooltips.add(new Frame.Tooltip(p.transformX(mouseX), p.transformY(mouseY), List.copyOf(lines),
            List.copyOf(colors)));
    }

    // ---------------------------------------------------------------- textures

    public void blit(ResourceLocation atlasLocation, int x, int y, int uOffset, int vOffset, int uWidth, int vHeight) {
        addBlit(atlasLocation, x, y, uWidth, vHeight, uOffset, vOffset);
    }

    public void blit(ResourceLocation atlasLocation, int x, int y, float uOffset, float vOffset, int width, int height,
                     int textureWidth, int textureHeight) {
        addBlit(atlasLocation, x, y, width, height, uOffset, vOffset);
    }

    public void blit(ResourceLocation atlasLocation, int x, int y, int blitOffset, float uOffset, float vOffset,
                     int width, int height, int textureWidth, int textureHeight) {
        addBlit(atlasLocation, x, y, width, height, uOffset, vOffset);
    }

    public void blitSprite(ResourceLocation sprite, int x, int y, int width, int height) {
        // The game looks the sprite up in the GUI sprite atlas and may stretch, tile or nine-slice
        // it to fit the size; here only the id and box are recorded, with u and v fixed at 0.
        addBlit(sprite, x, y, width, height, 0, 0);
    }

    private void addBlit(ResourceLocation texture, int x, int y, int width, int height, float u, float v) {
        PoseStack.Pose p = pose.last();
        float sx = p.transformX(x);
        float sy = p.transformY(y);
        float[] box = {sx, sy, sx + width * p.scaleX(), sy + height * p.scaleY()};
        frame.blits.add(new Frame.Blit(String.valueOf(texture), sx, sy, width * p.scaleX(), height * p.scaleY(), u, v,
            isClipped(box)));
    }

    // ---------------------------------------------------------------- scissor

    /** Clips what follows to a rectangle in screen coordinates (1.21.1 does not apply the pose to it). */
    public void enableScissor(int minX, int minY, int maxX, int maxY) {
        float[] box = {minX, minY, maxX, maxY};
        float[] top = scissorStack.peekLast();
        if (top != null) {
            box = new float[] {Math.max(box[0], top[0]), Math.max(box[1], top[1]),
                Math.max(Math.max(box[0], top[0]), Math.min(box[2], top[2])),
                Math.max(Math.max(box[1], top[1]), Math.min(box[3], top[3]))};
        }
        scissorStack.addLast(box);
    }

    public void disableScissor() {
        if (scissorStack.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
        scissorStack.removeLast();
    }

    public boolean containsPointInScissor(int x, int y) {
        float[] top = scissorStack.peekLast();
        return top == null || (x >= top[0] && x < top[2] && y >= top[1] && y < top[3]);
    }

    private boolean isClipped(float[] box) {
        float[] top = scissorStack.peekLast();
        if (top == null) return false;
        // Only a box lying wholly outside the scissor counts as clipped, so a partly covered
        // element is kept whole, while the game cuts its pixels at the scissor edge. A touching
        // edge counts as outside: a box whose right edge is 10 against a scissor starting at 10 is
        // clipped.
        return box[2] <= top[0] || box[0] >= top[2] || box[3] <= top[1] || box[1] >= top[3];
    }

    // ---------------------------------------------------------------- widgets

    /** Stand-in: notes where a widget was drawn (its rectangle after the pose transform), for the printer. */
    public void recordWidget(Object widget, int x, int y, int width, int height) {
        PoseStack.Pose p = pose.last();
        frame.widgets.add(new Frame.Widget(widget, p.transformX(x), p.transformY(y), width * p.scaleX(),
            height * p.scaleY()));
    }

    // ---------------------------------------------------------------- the recorded frame

    /** Everything one render pass drew, in drawing order; positions are screen (GUI-scaled) coordinates. */
    public static final class Frame {
        public final int width;
        public final int height;
        public final List<Text> texts = new ArrayList<>();
        public final List<Item> items = new ArrayList<>();
        public final List<Rect> rects = new ArrayList<>();
        public final List<Blit> blits = new ArrayList<>();
        public final List<Tooltip> tooltips = new ArrayList<>();
        public final List<Widget> widgets = new ArrayList<>();

        public Frame(int width, int height) {
            this.width = width;
            this.height = height;
        }

        /** A piece of a text drawn in one colour. */
        public record Segment(String text, int color, boolean bold) {
        }

        /**
         * A drawn text: top-left corner, scale, ARGB colour of its first character, the plain text (formatting
         * codes removed), its coloured pieces, its drawn width, and whether the scissor area hid it.
         */
        public record Text(float x, float y, float scale, int color, String text, List<Segment> segments,
                           boolean shadow, float width, boolean clipped) {
            /** The centre of the text, where a click lands on it. */
            public int centerX() {
                return (int) (x + width / 2);
            }

            public int centerY() {
                return (int) (y + 4.5f * scale);
            }
        }

        /** A drawn item: top-left corner of its 16x16 icon (times scale), item id and count. */
        public record Item(float x, float y, float scale, String id, int count, ItemStack stack, boolean clipped) {
            public int centerX() {
                return (int) (x + 8 * scale);
            }

            public int centerY() {
                return (int) (y + 8 * scale);
            }
        }

        /** A filled rectangle (x2, y2 exclusive) with its ARGB colour (two for a gradient). */
        public record Rect(float x1, float y1, float x2, float y2, int color, int colorTo, boolean clipped) {
        }

        /** A texture or sprite drawn at a rectangle. */
        public record Blit(String texture, float x, float y, float width, float height, float u, float v,
                           boolean clipped) {
        }

        /** A tooltip at the mouse position, with its plain lines and the colour of each line's first character. */
        public record Tooltip(float x, float y, List<String> lines, List<Integer> colors) {
        }

        /** Where a widget was drawn, in screen coordinates. */
        public record Widget(Object widget, float x, float y, float width, float height) {
        }

        /** Where {@code widget} was drawn in this frame, if it was. */
        public Optional<Widget> findWidget(Object widget) {
            for (int i = widgets.size() - 1; i >= 0; i--) {
                if (widgets.get(i).widget() == widget) return Optional.of(widgets.get(i));
            }
            return Optional.empty();
        }

        /** Texts not hidden by a scissor, top to bottom, then left to right. */
        public List<Text> visibleTexts() {
            List<Text> out = new ArrayList<>();
            for (Text t : texts) if (!t.clipped() && !t.text().isEmpty()) out.add(t);
            out.sort(Comparator.comparingInt((Text t) -> Math.round(t.y())).thenComparingDouble(Text::x));
            return out;
        }

        /** Items not hidden by a scissor, top to bottom, then left to right. */
        public List<Item> visibleItems() {
            List<Item> out = new ArrayList<>();
            for (Item i : items) if (!i.clipped()) out.add(i);
            out.sort(Comparator.comparingInt((Item i) -> Math.round(i.y())).thenComparingDouble(Item::x));
            return out;
        }

        /** The first visible text containing {@code part}, top to bottom. */
        public Optional<Text> findText(String part) {
            for (Text t : visibleTexts()) if (t.text().contains(part)) return Optional.of(t);
            return Optional.empty();
        }

        /** The first visible item with this id (e.g. "minecraft:diamond"), top to bottom. */
        public Optional<Item> findItem(String id) {
            for (Item i : visibleItems()) if (i.id().equals(id)) return Optional.of(i);
            return Optional.empty();
        }

        /** Whether a visible text or tooltip line contains {@code part}. */
        public boolean showsText(String part) {
            if (findText(part).isPresent()) return true;
            for (Tooltip t : tooltips) for (String line : t.lines()) if (line.contains(part)) return true;
            return false;
        }
    }
}
