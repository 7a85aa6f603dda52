// Stand-in for Minecraft 1.21.1's client entry point (net.minecraft.client.main.Main): starts the stand-in host
// with the mods on the classpath and reads console actions from standard input, one a line, until it ends; then the
// server stops and writes its files. Arguments: [--gameDir DIR] (default: run).
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

public class Main {
    public static void main(String[] args) throws Exception {
        // Defaults to run here; Minecraft's own default game directory is the working directory.
        Path gameDir = Path.of("run");
        for (int i = 0; i < args.length - 1; i++) {
            if (args[i].equals("--gameDir")) gameDir = Path.of(args[i + 1]);
        }
        GameHost host = GameHost.start(gameDir);
        Console.println("* SyveLix stand-in host ready in " + gameDir.toAbsolutePath().normalize() + " (one action a line)");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.isBlank()) continue;
            Console.println("> " + line.strip());
            try {
                host.perform(line);
            } catch (Exception e) {
                Console.println("! " + (e.getMessage() != null ? e.getMessage() : e.toString()));
            }
        }
        host.stop();
        Console.println("* server stopped, files saved");
        System.exit(0);
    }
}
