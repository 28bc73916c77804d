// Stand-in for Forge 1.20.1 net.minecraftforge.event.server.ServerStoppingEvent: the server is about to stop.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStoppingEvent extends ServerLifecycleEvent {
    public ServerStoppingEvent(MinecraftServer server) {
        super(server);
    }
}
