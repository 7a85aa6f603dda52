// Stand-in for Minecraft 1.21.1's net.minecraft.world.item.component.WrittenBookContent: a signed book's title,
// author and pages, with its codec.
package net.minecraft.world.item.component;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.server.network.Filterable;

public record WrittenBookContent(Filterable<String> title, String author, int generation,
                                 List<Filterable<Component>> pages, boolean resolved) {
    public static final Codec<WrittenBookContent> CODEC = Codec.of(WrittenBookContent::encode, WrittenBookContent::decode);

    public WrittenBookContent {
        // Unlike Minecraft, which also checks the title against its length limit, this stub copies
        // the pages and checks nothing.
        pages = List.copyOf(pages);
    }

    private static <T> DataResult<T> encode(WrittenBookContent book, DynamicOps<T> ops, T prefix) {
        Map<T, T> map = new LinkedHashMap<>();
        map.put(ops.createString("title"), ops.createString(book.title.raw()));
        map.put(ops.createString("author"), ops.createString(book.author));
        map.put(ops.createString("generation"), ops.createInt(book.generation));
        List<T> pages = new ArrayList<>();
        for (Filterable<Component> page : book.pages) {
            pages.add(ComponentSerialization.CODEC.encodeStart(ops, page.raw()).result().orElseThrow());
        }
        map.put(ops.createString("pages"), ops.createList(pages.stream()));
        map.put(ops.createString("resolved"), ops.createBoolean(book.resolved));
        return DataResult.success(ops.createMap(map));
    }

    private static <T> DataResult<Pair<WrittenBookContent, T>> decode(DynamicOps<T> ops, T input) {
        Optional<String> title = ops.get(input, "title").flatMap(ops::getStringValue).result();
        if (title.isEmpty()) return DataResult.error(() -> "Book without a title: " + input);
        // A missing author gives an empty string here, while Minecraft's codec fails without one.
        String author = ops.get(input, "author").flatMap(ops::getStringValue).result().orElse("");
        // Any generation is accepted here; Minecraft limits it to the range 0 to 3.
        int generation = ops.get(input, "generation").flatMap(ops::getNumberValue).result().map(Number::intValue).orElse(0);
        boolean resolved = ops.get(input, "resolved").flatMap(ops::getBooleanValue).result().orElse(false);
        List<Filterable<Component>> pages = new ArrayList<>();
        Optional<java.util.stream.Stream<T>> stream = ops.get(input, "pages").flatMap(ops::getStream).result();
        if (stream.isPresent()) {
            for (T page : (Iterable<T>) stream.get()::iterator) {
                Optional<Component> text = ComponentSerialization.CODEC.parse(ops, page).result();
                if (text.isEmpty()) return DataResult.error(() -> "Invalid book page: " + page);
                pages.add(Filterable.passThrough(text.get()));
            }
        }
        return DataResult.success(Pair.of(new WrittenBookContent(Filterable.passThrough(title.get()), author,
            generation, pages, resolved), input));
    }
}
