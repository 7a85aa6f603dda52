/*
 * Keeps one process-wide set of item ids that player shops refuse, stored on disk as a JSON array
 * of id strings. init sets the file path and loads it. add and remove change the set in memory and
 * mark it dirty. flushSave writes the whole set only when something changed since the last write.
 * reload writes any pending change first and then rereads the file. All state is static and shared
 * by every caller.
 */
package com.syvelix.mod.playershop;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.syvelix.mod.SyveLixMod;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

public class PlayerShopBlacklist {
    /**
     * A concurrent key set. getAll returns a read-only view of it rather than a copy.
     */
    private static final Set<ResourceLocation> blacklistedItems = ConcurrentHashMap.newKeySet();
    /**
     * Null until init runs, and while it is null, load and save return without doing anything.
     */
    private static Path blacklistFile;
    /**
     * Set only when add or remove actually changes the set, and cleared by flushSave just before
     * it writes.
     */
    private static volatile boolean dirty = false;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public static void init(Path configDir) {
        // Resolves to configDir/SyveLix/syvelix_blacklist.txt, a file that holds a JSON array of
        // id strings.
        blacklistFile = configDir.resolve("SyveLix").resolve("syvelix_blacklist.txt");
        load();
    }

    public static boolean isBlacklisted(ResourceLocation id) {
        // A null id is never blacklisted.
        return id != null && blacklistedItems.contains(id);
    }

    public static boolean add(ResourceLocation id) {
        if (id == null) return false;
        // Set.add returns false for a duplicate, so adding an id that is already present reports
        // false and leaves dirty as it was.
        boolean added = blacklistedItems.add(id);
        if (added) dirty = true;
        return added;
    }

    public static boolean remove(ResourceLocation id) {
        if (id == null) return false;
        boolean removed = blacklistedItems.remove(id);
        if (removed) dirty = true;
        return removed;
    }

    public static Set<ResourceLocation> getAll() {
        return Collections.unmodifiableSet(blacklistedItems);
    }

    public static Set<String> getAsStringSet() {
        // Builds a fresh copy of the ids as strings such as "minecraft:stone", in whatever order
        // the concurrent set iterates.
        Set<String> result = new LinkedHashSet<>();
        for (ResourceLocation id : blacklistedItems) {
            result.add(id.toString());
        }
        return result;
    }

    public static void flushSave() {
        if (dirty) {
            // The flag is cleared before saving. If the save fails, the error is only logged and
            // the same changes are not written again until another add or remove sets the flag.
            dirty = false;
            save();
        }
    }

    public static void reload() {
        // Writes pending edits first, because load clears the set and would otherwise discard any
        // unsaved add or remove.
        flushSave();
        load();
    }

    // --- 文件读写 ---

    private static void load() {
        // Cleared even when the file is missing, so a missing file means an empty blacklist.
        blacklistedItems.clear();
        if (blacklistFile == null || !Files.exists(blacklistFile)) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(blacklistFile)) {
            Type listType = new TypeToken<List<String>>(){}.getType();
            List<String> list = GSON.fromJson(reader, listType);
            if (list != null) {
                for (String s : list) {
                    // Strings that tryParse rejects are skipped one by one instead of failing the
                    // whole load.
                    ResourceLocation id = ResourceLocation.tryParse(s);
                    if (id != null) {
                        blacklistedItems.add(id);
                    }
                }
            }
        } catch (Exception e) {
            // Errors are logged, not thrown. Gson parses the whole list before any id is added, so
            // a file it cannot parse leaves the blacklist empty.
            SyveLixMod.LOGGER.error("Failed to load blacklist", e);
        }
    }

    private static void save() {
        if (blacklistFile == null) return;
        try {
            // Creates the SyveLix folder on the first save if it does not exist yet.
            Files.createDirectories(blacklistFile.getParent());
            List<String> list = new ArrayList<>();
            for (ResourceLocation id : blacklistedItems) {
                list.add(id.toString());
            }
            try (Writer writer = Files.newBufferedWriter(blacklistFile)) {
                GSON.toJson(list, writer);
            }
        } catch (IOException e) {
            SyveLixMod.LOGGER.error("Failed to save blacklist", e);
        }
    }
}
