// Stand-in for NeoForge 21.1's mod loader (FML): finds every mod on the classpath from its
// META-INF/neoforge.mods.toml, constructs its @Mod classes, registers its @EventBusSubscriber classes on the game or
// mod bus, and posts the loading events to the mods' buses.
package net.neoforged.fml;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;

public final class ModLoader {
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static final Pattern MOD_ID = Pattern.compile("^\\s*modId\\s*=\\s*\"([^\"]+)\"");

    private static final List<String> MOD_CLASSES = new ArrayList<>();

    private ModLoader() {
    }

    /** The names of every class in the loaded mods' files (what NeoForge's scan data covers). */
    public static List<String> modClasses() {
        return Collections.unmodifiableList(MOD_CLASSES);
    }

    /** A mod file found on the classpath: its mods.toml and the classes beside it. */
    private record ModFile(URL toml, List<String> classNames) {
    }

    /** Finds, constructs and wires every mod on the classpath for the given side. */
    public static void loadMods(Dist dist) throws Exception {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        Enumeration<URL> tomls = loader.getResources(MODS_TOML);
        List<ModFile> files = new ArrayList<>();
        for (URL url : Collections.list(tomls)) files.add(new ModFile(url, classesBeside(url)));
        for (ModFile file : files) {
            for (String modId : readMods(file.toml)) ModList.get().add(new ModContainer(modId));
            MOD_CLASSES.addAll(file.classNames);
        }
        for (ModFile file : files) {
            for (String name : file.classNames) {
                Class<?> clazz;
                try {
                    // A class that fails to load is skipped here. NeoForge reads these annotations
                    // from scanned bytecode without loading the class.
                    clazz = Class.forName(name, false, loader);
                } catch (Throwable e) {
                    continue;
                }
                Mod mod = clazz.getAnnotation(Mod.class);
                if (mod != null && Arrays.asList(mod.dist()).contains(dist)) construct(clazz, container(mod.value()), dist);
            }
            for (String name : file.classNames) {
                Class<?> clazz;
                try {
                    clazz = Class.forName(name, false, loader);
                } catch (Throwable e) {
                    continue;
                }
                EventBusSubscriber sub = clazz.getAnnotation(EventBusSubscriber.class);
                if (sub == null || !Arrays.asList(sub.value()).contains(dist)) continue;
                if (sub.bus() == EventBusSubscriber.Bus.MOD) {
                    String modId = sub.modid().isEmpty() ? firstModOf(file) : sub.modid();
                    container(modId).getEventBus().register(clazz);
                } else {
                    NeoForge.EVENT_BUS.register(clazz);
                }
            }
        }
    }

    private static String firstModOf(ModFile file) throws IOException {
        return readMods(file.toml).get(0);
    }

    private static ModContainer container(String modId) {
        return ModList.get().getModContainerById(modId)
            .orElseThrow(() -> new IllegalStateException("No mod " + modId + " in any " + MODS_TOML));
    }

    /** Calls the entry class's constructor with what it asks for: the mod bus, the container, the side. */
    private static void construct(Class<?> clazz, ModContainer container, Dist dist) throws Exception {
        Constructor<?>[] constructors = clazz.getConstructors();
        if (constructors.length != 1) throw new IllegalStateException(clazz + " must have exactly one public constructor");
        Constructor<?> ctor = constructors[0];
        Object[] args = new Object[ctor.getParameterCount()];
        Class<?>[] types = ctor.getParameterTypes();
        for (int i = 0; i < types.length; i++) {
            if (types[i] == IEventBus.class) args[i] = container.getEventBus();
            else if (types[i] == ModContainer.class) args[i] = container;
            else if (types[i] == Dist.class) args[i] = dist;
            else throw new IllegalStateException(clazz + " asks for an unsupported " + types[i]);
        }
        ctor.newInstance(args);
    }

    /** The [[mods]] entries of a mods.toml: the id of each. */
    private static List<String> readMods(URL toml) throws IOException {
        List<String> mods = new ArrayList<>();
        boolean inMods = false;
        try (InputStream in = toml.openStream()) {
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                String trimmed = line.trim();
                if (trimmed.startsWith("[")) {
                    inMods = trimmed.equals("[[mods]]");
                    if (inMods) mods.add(null);
                    continue;
                }
                if (!inMods) continue;
                Matcher m = MOD_ID.matcher(line);
                if (m.find()) mods.set(mods.size() - 1, m.group(1));
            }
        }
        mods.removeIf(Objects::isNull);
        return mods;
    }

    /** The names of the classes in the jar or folder the mods.toml came from. */
    private static List<String> classesBeside(URL toml) throws Exception {
        List<String> names = new ArrayList<>();
        if ("jar".equals(toml.getProtocol())) {
            try (JarFile jar = ((JarURLConnection) toml.openConnection()).getJarFile()) {
                for (JarEntry entry : Collections.list(jar.entries())) {
                    if (entry.getName().endsWith(".class")) names.add(className(entry.getName()));
                }
            }
        } else {
            Path root = Path.of(toml.toURI()).getParent().getParent();
            try (Stream<Path> walk = Files.walk(root)) {
                walk.filter(p -> p.toString().endsWith(".class"))
                    .forEach(p -> names.add(className(root.relativize(p).toString().replace('\\', '/'))));
            }
        }
        Collections.sort(names);
        return names;
    }

    private static String className(String path) {
        return path.substring(0, path.length() - ".class".length()).replace('/', '.');
    }

    /** Posts an event to every mod's bus, in mod order. */
    public static <T extends Event> T postModEvent(T event) {
        for (ModContainer mod : ModList.get().getSortedMods()) mod.getEventBus().post(event);
        return event;
    }
}
