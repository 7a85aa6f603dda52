// Stand-in host's part (no Minecraft counterpart): turns an open screen and the frame it last drew, or a HUD
// frame, into readable lines, one element a line.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import org.jetbrains.annotations.Nullable;

public final class FramePrinter {
    private FramePrinter() {
    }

    /**
     * The screen (class, title, size), its widgets, the frame's texts, items, textures and tooltips, and for a
     * container screen its slots. Filled rectangles are listed only when {@code withRects}.
     */
    public static List<String> describeScreen(Screen screen, @Nullable GuiGraphics.Frame frame, boolean withRects) {
        List<String> out = new ArrayList<>();
        out.add("screen " + typeName(screen) + " " + quote(ChatFormatting.stripFormatting(screen.getTitle().getString()))
            + " " + screen.width + "x"
            + screen.height);
        for (GuiEventListener child : screen.children()) out.add(describeWidget(child, frame));
        List<int[]> slotPositions = new ArrayList<>();
        List<String> slotLines = new ArrayList<>();
        if (screen instanceof AbstractContainerScreen<?> container) describeSlots(container, slotLines, slotPositions);
        if (frame != null) describeFrame(frame, withRects, slotPositions, out);
        out.addAll(slotLines);
        return out;
    }

    /** The HUD frame: its texts, items, textures and tooltips. */
    public static List<String> describeHud(GuiGraphics.Frame frame) {
        List<String> out = new ArrayList<>();
        out.add("hud " + frame.width + "x" + frame.height);
        describeFrame(frame, false, List.of(), out);
        return out;
    }

    /** One widget: type, position and size, message or edit box value, state; where it was drawn if elsewhere. */
    public static String describeWidget(GuiEventListener listener, @Nullable GuiGraphics.Frame frame) {
        if (!(listener instanceof AbstractWidget w)) return "listener " + typeName(listener);
        StringBuilder sb = new StringBuilder("widget ").append(typeName(w)).append(" (").append(w.getX()).append(',')
            .append(w.getY()).append(' ').append(w.getWidth()).append('x').append(w.getHeight()).append(")");
        if (frame != null) {
            frame.findWidget(w).ifPresent(d -> {
                if (d.x() != w.getX() || d.y() != w.getY() || d.width() != w.getWidth() || d.height() != w.getHeight()) {
                    sb.append(" drawn (").append(num(d.x())).append(',').append(num(d.y())).append(' ')
                        .append(num(d.width())).append('x').append(num(d.height())).append(')');
                }
            });
        }
        if (w instanceof EditBox box) {
            sb.append(" value=").append(quote(box.getValue()));
            if (box.isFocused()) sb.append(" cursor=").append(box.getCursorPosition());
            if (!box.isEditable()) sb.append(" readonly");
        } else {
            sb.append(' ').append(quote(w.getMessage().getString()));
        }
        if (w.isFocused()) sb.append(" focused");
        if (!w.active) sb.append(" inactive");
        if (!w.visible) sb.append(" hidden");
        Tooltip tooltip = w.getTooltip();
        Minecraft minecraft = Minecraft.getInstance();
        if (tooltip != null && minecraft != null && minecraft.font != null) {
            StringBuilder tip = new StringBuilder();
            for (FormattedCharSequence line : tooltip.toCharSequence(minecraft)) {
                if (tip.length() > 0) tip.append(' ');
                tip.append(FormattedCharSequence.toPlainString(line));
            }
            sb.append(" tip=").append(quote(tip.toString()));
        }
        return sb.toString();
    }

    private static void describeFrame(GuiGraphics.Frame frame, boolean withRects, List<int[]> slotPositions,
                                      List<String> out) {
        for (GuiGraphics.Frame.Text t : frame.visibleTexts()) {
            StringBuilder sb = new StringBuilder("text (").append(num(t.x())).append(',').append(num(t.y())).append(") ")
                .append(color(t.color())).append(' ').append(quote(t.text()));
            if (t.scale() != 1.0F) sb.append(" scale ").append(num(t.scale()));
            if (t.segments().stream().map(GuiGraphics.Frame.Segment::color).distinct().count() > 1) {
                List<Integer> colors = new ArrayList<>();
                List<StringBuilder> pieces = new ArrayList<>();
                for (GuiGraphics.Frame.Segment s : t.segments()) {
                    if (!colors.isEmpty() && colors.get(colors.size() - 1) == s.color()) {
                        pieces.get(pieces.size() - 1).append(s.text());
                    } else {
                        colors.add(s.color());
                        pieces.add(new StringBuilder(s.text()));
                    }
                }
                sb.append(" [");
                for (int i = 0; i < pieces.size(); i++) {
                    if (i > 0) sb.append(' ');
                    sb.append(color(colors.get(i))).append(' ').append(quote(pieces.get(i).toString()));
                }
                sb.append(']');
            }
            out.add(sb.toString());
        }
        for (GuiGraphics.Frame.Item i : frame.visibleItems()) {
            if (isSlotItem(i, slotPositions)) continue;
            StringBuilder sb = new StringBuilder("item (").append(num(i.x())).append(',').append(num(i.y())).append(") ")
                .append(i.id()).append(" x").append(i.count());
            if (i.scale() != 1.0F) sb.append(" scale ").append(num(i.scale()));
            out.add(sb.toString());
        }
        for (GuiGraphics.Frame.Blit b : frame.blits) {
            if (b.clipped() || b.texture().startsWith("minecraft:widget/")) continue;
            out.add("texture (" + num(b.x()) + "," + num(b.y()) + " " + num(b.width()) + "x" + num(b.height()) + ") "
                + b.texture());
        }
        if (withRects) {
            for (GuiGraphics.Frame.Rect r : frame.rects) {
                if (r.clipped()) continue;
                out.add("rect (" + num(r.x1()) + "," + num(r.y1()) + " " + num(r.x2() - r.x1()) + "x"
                    + num(r.y2() - r.y1()) + ") " + color(r.color())
                    + (r.colorTo() != r.color() ? ".." + color(r.colorTo()) : ""));
            }
        }
        for (GuiGraphics.Frame.Tooltip tip : frame.tooltips) {
            StringBuilder sb = new StringBuilder("tooltip (").append(num(tip.x())).append(',').append(num(tip.y()))
                .append("):");
            for (int i = 0; i < tip.lines().size(); i++) {
                sb.append(i == 0 ? " " : " | ").append(quote(tip.lines().get(i)));
            }
            out.add(sb.toString());
        }
        long hiddenTexts = frame.texts.stream().filter(GuiGraphics.Frame.Text::clipped).count();
        long hiddenItems = frame.items.stream().filter(GuiGraphics.Frame.Item::clipped).count();
        if (hiddenTexts + hiddenItems > 0) {
            out.add("(scissor hides " + hiddenTexts + " texts, " + hiddenItems + " items)");
        }
    }

    private static void describeSlots(AbstractContainerScreen<?> screen, List<String> out, List<int[]> positions) {
        AbstractContainerMenu menu = screen.getMenu();
        int left = screen.getGuiLeft();
        int top = screen.getGuiTop();
        TreeMap<Integer, StringBuilder> emptyRows = new TreeMap<>();
        for (Slot slot : menu.slots) {
            if (!slot.isActive()) continue;
            int x = left + slot.x;
            int y = top + slot.y;
            ItemStack stack = slot.getItem();
            if (stack.isEmpty()) {
                emptyRows.computeIfAbsent(y, k -> new StringBuilder()).append(' ').append(slot.index).append('(')
                    .append(x).append(',').append(y).append(')');
            } else {
                positions.add(new int[] {x, y});
                out.add("slot " + slot.index + " (" + x + "," + y + ") " + itemId(stack) + " x" + stack.getCount());
            }
        }
        for (StringBuilder row : emptyRows.values()) out.add("empty slots:" + row);
        ItemStack carried = menu.getCarried();
        if (!carried.isEmpty()) out.add("carried " + itemId(carried) + " x" + carried.getCount());
        Slot hovered = screen.getSlotUnderMouse();
        if (hovered != null) out.add("hovered slot " + hovered.index);
    }

    private static boolean isSlotItem(GuiGraphics.Frame.Item item, List<int[]> slotPositions) {
        for (int[] p : slotPositions) {
            if (Math.round(item.x()) == p[0] && Math.round(item.y()) == p[1] && item.scale() == 1.0F) return true;
        }
        return false;
    }

    private static String itemId(ItemStack stack) {
        return String.valueOf(BuiltInRegistries.ITEM.getKey(stack.getItem()));
    }

    private static String typeName(Object o) {
        Class<?> c = o.getClass();
        while (c.isAnonymousClass() || c.getSimpleName().isEmpty()) c = c.getSuperclass();
        return c.getSimpleName();
    }

    /** An ARGB colour as #RRGGBB, or #AARRGGBB when not opaque. */
    public static String color(int argb) {
        int alpha = argb >>> 24;
        return alpha == 0xFF ? String.format("#%06X", argb & 0xFFFFFF) : String.format("#%08X", argb);
    }

    private static String num(float f) {
        if (f == Math.rint(f)) return String.valueOf((int) f);
        return String.format(Locale.ROOT, "%.1f", f);
    }

    private static String quote(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + '"';
    }
}
