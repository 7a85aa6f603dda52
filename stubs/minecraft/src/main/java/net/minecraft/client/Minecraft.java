// Stand-in for Minecraft 1.21.1's net.minecraft.client.Minecraft: the game client. One instance; the host swaps in
// the player, level, game mode, connection and screen of whichever logged-in player is in front.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.components.DebugScreenOverlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.main.Console;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.sounds.SoundEvent;
import org.jetbrains.annotations.Nullable;

public class Minecraft {
    private static Minecraft instance;

    @Nullable
    public LocalPlayer player;
    @Nullable
    public ClientLevel level;
    @Nullable
    public Screen screen;
    @Nullable
    public MultiPlayerGameMode gameMode;
    public final Font font;
    public final Options options;
    public final Gui gui;
    /**
     * The size is fixed here; the game's window follows the real window size.
     */
    private final Window window = new Window(960, 540);
    private final DebugScreenOverlay debugOverlay = new DebugScreenOverlay();
    @Nullable
    private ClientPacketListener connection;

    public Minecraft() {
        instance = this;
        this.font = new Font();
        this.options = new Options();
        this.gui = new Gui(this);
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /**
     * Null stays null here; the game shows the title screen instead when no level is loaded.
     */
    public void setScreen(@Nullable Screen screen) {
        if (this.screen != null && screen != this.screen) this.screen.removed();
        this.screen = screen;
        if (screen != null) screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    @Nullable
    public ClientPacketListener getConnection() {
        return connection;
    }

    /** The stand-in's session switch: the connection of the player now in front. */
    public void setConnection(@Nullable ClientPacketListener connection) {
        this.connection = connection;
    }

    public Window getWindow() {
        return window;
    }

    public DebugScreenOverlay getDebugOverlay() {
        return debugOverlay;
    }

    /** Plays a sound for this client's player: the stand-in prints it. */
    public void playLocalSound(SoundEvent sound, float volume, float pitch) {
        if (player != null) Console.println("[" + player.getScoreboardName() + "] (sound) " + sound.getLocation());
    }
}
