// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.storage.LevelResource: a named place in the world folder.
package net.minecraft.world.level.storage;

public class LevelResource {
    public static final LevelResource ROOT = new LevelResource(".");
    public static final LevelResource PLAYER_DATA_DIR = new LevelResource("playerdata");

    private final String id;

    private LevelResource(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
