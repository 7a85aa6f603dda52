// Stand-in for NeoForge 21.1's net.neoforged.neoforge.network.handling.IPayloadContext: what a payload handler is
// given: the player of this side and the main-thread queue.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** The player this side handles the payload for: the sender on the server, the local player on the client. */
    Player player();

    /** Handlers already run on the main thread here, so the work runs at once. */
    default CompletableFuture<Void> enqueueWork(Runnable task) {
        task.run();
        return CompletableFuture.completedFuture(null);
    }
}
