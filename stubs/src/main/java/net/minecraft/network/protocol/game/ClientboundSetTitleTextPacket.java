// Stand-in for Minecraft 1.20.1 net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket: the title text shown on screen.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundSetTitleTextPacket(Component text) implements Packet<ClientGamePacketListener> {
}
