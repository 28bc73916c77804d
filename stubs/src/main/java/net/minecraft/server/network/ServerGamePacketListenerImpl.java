// Stand-in for Minecraft 1.20.1 net.minecraft.server.network.ServerGamePacketListenerImpl: a server player's connection; sent packets are kept in order, teleports move the player.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer f_9743_;
    private final List<Packet<?>> sentPackets = new ArrayList<>();

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.f_9743_ = player;
    }

    public void m_9829_(Packet<?> packet) {
        sentPackets.add(packet);
    }

    // Every packet sent to this player, for a run to read.
    public List<Packet<?>> getSentPackets() {
        return sentPackets;
    }

    public void m_9774_(double x, double y, double z, float yRot, float xRot) {
        f_9743_.m_19890_(x, y, z, yRot, xRot);
    }
}
