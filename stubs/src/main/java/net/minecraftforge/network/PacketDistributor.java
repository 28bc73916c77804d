// Stand-in for the host's net.minecraftforge.network.PacketDistributor (Minecraft 1.20.1 / Forge): skeleton, members as the mod calls them.
package net.minecraftforge.network;

public class PacketDistributor {
}
