package com.syvelix.mod;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.main.Console;
import net.minecraft.client.main.GameHost;

/** Test helper: the stand-in host started as the README's start command starts it, driven by console lines. */
final class Game {
    final GameHost host;

    private Game(GameHost host) {
        this.host = host;
    }

    static Game start(Path runDir) throws Exception {
        return new Game(GameHost.start(runDir));
    }

    /** Performs console lines and returns what they printed. */
    List<String> run(String... lines) throws Exception {
        // Only lines printed after this count was taken are returned, so earlier output never
        // leaks into a result.
        int from = Console.lines().size();
        for (String line : lines) host.perform(line);
        List<String> all = Console.lines();
        return all.subList(from, all.size());
    }

    void stop() throws Exception {
        host.stop();
    }
}
