// Stand-in for Minecraft 1.20.1 net.minecraft.network.protocol.game.ClientGamePacketListener: the client's side of play packets (a type marker here).
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
}
