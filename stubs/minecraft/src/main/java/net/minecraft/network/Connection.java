// Stand-in for Minecraft 1.21.1's net.minecraft.network.Connection: here a loopback between one client and the
// integrated server. Each side's packets wait in a queue until the host lets the other side handle them.
package net.minecraft.network;

import java.util.ArrayDeque;
import java.util.Deque;

public class Connection {
    private final Deque<Runnable> toServer = new ArrayDeque<>();
    private final Deque<Runnable> toClient = new ArrayDeque<>();
    private boolean connected = true;

    public void queueToServer(Runnable delivery) {
        if (connected) toServer.add(delivery);
    }

    public void queueToClient(Runnable delivery) {
        if (connected) toClient.add(delivery);
    }

    /** Handles everything the client sent; true when anything was handled. */
    public boolean runServerbound() {
        boolean any = false;
        Runnable r;
        while ((r = toServer.poll()) != null) {
            r.run();
            any = true;
        }
        return any;
    }

    /** Handles everything the server sent; true when anything was handled. */
    public boolean runClientbound() {
        boolean any = false;
        Runnable r;
        while ((r = toClient.poll()) != null) {
            r.run();
            any = true;
        }
        return any;
    }

    /**
     * Takes no reason and drops what is queued; Minecraft's disconnect takes a message.
     */
    public void disconnect() {
        connected = false;
        toServer.clear();
        toClient.clear();
    }
}
