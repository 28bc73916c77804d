// Stand-in for the host's net.minecraftforge.server.ServerLifecycleHooks (Minecraft 1.20.1 / Forge): skeleton, members as the mod calls them.
package net.minecraftforge.server;

public class ServerLifecycleHooks {
}
