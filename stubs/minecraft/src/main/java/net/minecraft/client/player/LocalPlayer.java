// Stand-in for Minecraft 1.21.1's net.minecraft.client.player.LocalPlayer: the client's own player. In the
// stand-in it sees the same inventory slots as its server player and takes position, sneaking, game mode and
// permission level from it.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Console;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;

public class LocalPlayer extends net.minecraft.world.entity.player.Player {
    private final Minecraft minecraft;
    public final ClientPacketListener connection;
    private final ServerPlayer serverPlayer;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection, ServerPlayer serverPlayer) {
        // The server player's own inventory object is passed in, so both players see the same
        // slots. In Minecraft the client player keeps its own inventory, which packets update.
        super(level, serverPlayer.getGameProfile(), serverPlayer.getInventory());
        this.minecraft = minecraft;
        this.connection = connection;
        this.serverPlayer = serverPlayer;
        syncFromServer();
    }

    /** Takes the server player's position, facing, sneaking and selected slot (the loopback's "sync"). */
    public void syncFromServer() {
        setPos(serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ());
        setYRot(serverPlayer.getYRot());
        setShiftKeyDown(serverPlayer.isShiftKeyDown());
        getInventory().selected = serverPlayer.getInventory().selected;
        experienceLevel = serverPlayer.experienceLevel;
        experienceProgress = serverPlayer.experienceProgress;
        totalExperience = serverPlayer.totalExperience;
    }

    @Override
    public boolean isCreative() {
        return serverPlayer.isCreative();
    }

    @Override
    public boolean isSpectator() {
        return serverPlayer.isSpectator();
    }

    @Override
    protected int getPermissionLevel() {
        return serverPlayer.getServer().getProfilePermissions(getGameProfile());
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        // Prints to the console, where Minecraft draws the message in the chat or in the action
        // bar.
        Console.show(getScoreboardName(), actionBar ? "action bar" : "", message);
    }

    @Override
    public void playSound(SoundEvent sound, float volume, float pitch) {
        minecraft.playLocalSound(sound, volume, pitch);
    }

    @Override
    public void closeContainer() {
        connection.send(new ServerboundContainerClosePacket(containerMenu.containerId));
        clientSideCloseContainer();
    }

    public void clientSideCloseContainer() {
        minecraft.setScreen(null);
        containerMenu = inventoryMenu;
    }
}
