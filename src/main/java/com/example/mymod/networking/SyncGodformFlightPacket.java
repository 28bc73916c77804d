/*
 * Record that sends an entity id, a player UUID and a flying flag to the client, where
 * ClientPacketHandler.syncGodformFlight applies them on the game thread. The buffer constructor
 * passes its reads to the canonical constructor in the same order toBytes writes them, so record
 * component order and wire order have to change together.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record SyncGodformFlightPacket(int entityId, UUID playerId, boolean flying) {
    public SyncGodformFlightPacket(FriendlyByteBuf buffer) {
        this(buffer.m_130242_(), buffer.m_130259_(), buffer.readBoolean());
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130130_(entityId);
        buffer.m_130077_(playerId);
        buffer.writeBoolean(flying);
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> ClientPacketHandler.syncGodformFlight(entityId, playerId, flying));
        context.setPacketHandled(true);
    }
}
