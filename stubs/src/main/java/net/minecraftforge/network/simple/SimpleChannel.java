// Stand-in for the host's net.minecraftforge.network.simple.SimpleChannel (Minecraft 1.20.1 / Forge): skeleton, members as the mod calls them.
package net.minecraftforge.network.simple;

public class SimpleChannel {
}
