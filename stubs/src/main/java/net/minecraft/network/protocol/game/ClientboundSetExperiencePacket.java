// Stand-in for Minecraft 1.20.1 net.minecraft.network.protocol.game.ClientboundSetExperiencePacket: the player's experience bar; holds progress, total and level.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundSetExperiencePacket(float experienceProgress, int totalExperience, int experienceLevel) implements Packet<ClientGamePacketListener> {
}
