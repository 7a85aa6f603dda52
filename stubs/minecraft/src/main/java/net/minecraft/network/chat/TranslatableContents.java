// Stand-in for Minecraft 1.21.1's net.minecraft.network.chat.contents.TranslatableContents: a language key with
// arguments, resolved through the current Language when walked (%s and %1$s placeholders, %% for percent).
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.locale.Language;
import org.jetbrains.annotations.Nullable;

public final class TranslatableContents implements ComponentContents {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");

    private final String key;
    @Nullable
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, @Nullable String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public String getKey() {
        return key;
    }

    public Object[] getArgs() {
        return args;
    }

    /**
     * Rebuilt on every visit here, while Minecraft caches the parts per Language.
     */
    private List<FormattedText> decompose() {
        Language language = Language.getInstance();
        String format = fallback != null ? language.getOrDefault(key, fallback) : language.getOrDefault(key);
        List<FormattedText> parts = new ArrayList<>();
        Matcher m = FORMAT.matcher(format);
        int next = 0;
        int pos = 0;
        while (m.find()) {
            if (m.start() > pos) parts.add(FormattedText.of(format.substring(pos, m.start())));
            String type = m.group(2);
            if ("%".equals(type)) {
                parts.add(FormattedText.of("%"));
            } else if ("s".equals(type) || "d".equals(type)) {
                int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                parts.add(argument(index));
            } else {
                parts.add(FormattedText.of(m.group()));
            }
            pos = m.end();
        }
        if (pos < format.length()) parts.add(FormattedText.of(format.substring(pos)));
        return parts;
    }

    private FormattedText argument(int index) {
        // Gives empty text here where Minecraft would throw.
        if (index < 0 || index >= args.length) return FormattedText.of("");
        Object arg = args[index];
        if (arg instanceof Component component) return component;
        return FormattedText.of(arg == null ? "null" : String.valueOf(arg));
    }

    @Override
    public <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        for (FormattedText part : decompose()) {
            Optional<T> result = part.visit(consumer, style);
            if (result.isPresent()) return result;
        }
        return Optional.empty();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TranslatableContents t && t.key.equals(key) && Arrays.equals(t.args, args);
    }

    @Override
    public int hashCode() {
        return 31 * key.hashCode() + Arrays.hashCode(args);
    }

    @Override
    public String toString() {
        return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}";
    }
}
