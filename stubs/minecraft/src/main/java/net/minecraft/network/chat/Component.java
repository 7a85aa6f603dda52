// Stand-in for Minecraft 1.21.1's net.minecraft.network.chat.Component: styled text made of contents and siblings.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.util.FormattedCharSequence;

public interface Component extends Message, FormattedText {
    Style getStyle();

    ComponentContents getContents();

    List<Component> getSiblings();

    @Override
    default String getString() {
        return FormattedText.super.getString();
    }

    /**
     * Each sibling is copied recursively, whereas Minecraft's copy puts the same sibling objects
     * into a new list.
     */
    default MutableComponent copy() {
        MutableComponent copy = MutableComponent.create(getContents()).setStyle(getStyle());
        for (Component sibling : getSiblings()) copy.append(sibling.copy());
        return copy;
    }

    @Override
    default <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style parentStyle) {
        Style style = getStyle().applyTo(parentStyle);
        Optional<T> result = getContents().visit(consumer, style);
        if (result.isPresent()) return result;
        for (Component sibling : getSiblings()) {
            result = sibling.visit(consumer, style);
            if (result.isPresent()) return result;
        }
        return Optional.empty();
    }

    default FormattedCharSequence getVisualOrderText() {
        return FormattedCharSequence.forward(this);
    }

    /** Every styled run of this text, in order (the stand-in's helper for rendering and printing). */
    default List<Run> toRuns() {
        List<Run> runs = new ArrayList<>();
        visit((style, text) -> {
            if (!text.isEmpty()) runs.add(new Run(style, text));
            return Optional.empty();
        }, Style.EMPTY);
        return runs;
    }

    record Run(Style style, String text) {
    }

    static MutableComponent literal(String text) {
        return MutableComponent.create(new PlainTextContents(text));
    }

    static MutableComponent empty() {
        return MutableComponent.create(PlainTextContents.EMPTY);
    }

    static MutableComponent translatable(String key) {
        return MutableComponent.create(new TranslatableContents(key, null, new Object[0]));
    }

    static MutableComponent translatable(String key, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, null, args));
    }
}
