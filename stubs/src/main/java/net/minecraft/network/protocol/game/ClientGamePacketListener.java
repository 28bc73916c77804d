// Stand-in for the host's net.minecraft.network.protocol.game.ClientGamePacketListener (Minecraft 1.20.1 / Forge): skeleton, members as the mod calls them.
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
}
