// Stand-in for Minecraft 1.20.1 net.minecraft.network.protocol.Packet: a vanilla packet (the stand-ins only hold their values).
package net.minecraft.network.protocol;

public interface Packet<T> {
}
