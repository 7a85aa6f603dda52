// Stand-in for NeoForge 21.1's net.neoforged.neoforge.network.handling.IPayloadContext: what a payload handler is
// given: the player of this side and the main-thread queue.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;

public interface IPayloadContext {
    /** The player this side handles the payload for: the sender on the server, the local player on the client. */
    Player player();

    /** Handlers already run on the main thread here, so the work runs at once. */
    default CompletableFuture<Void> enqueueWork(Runnable task) {
        task.run();
        return CompletableFuture.completedFuture(null);
    }

    boolean isClientbound();

    default void reply(CustomPacketPayload payload) {
        if (isClientbound()) {
            PacketDistributor.sendToServer(payload);
        } else {
            PacketDistributor.sendToPlayer((net.minecraft.server.level.ServerPlayer) player(), payload);
        }
    }
}
