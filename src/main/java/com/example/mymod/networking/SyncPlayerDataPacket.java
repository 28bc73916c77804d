/*
 * Sends a player's entity id, UUID and a CompoundTag of data to the client for
 * ClientPacketHandler.syncPlayerData. The fields go on the wire as id, UUID, tag, and decoding
 * reads them back in that order.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class SyncPlayerDataPacket {
    private final int playerEntityId;
    private final UUID playerId;
    private final CompoundTag data;

    public SyncPlayerDataPacket(int playerEntityId, UUID playerId, CompoundTag data) {
        this.playerEntityId = playerEntityId;
        this.playerId = playerId;
        // The tag passes through m_6426_ before it is stored; data must not be null, since the
        // call is made on it directly.
        this.data = data.m_6426_();
    }

    public SyncPlayerDataPacket(FriendlyByteBuf buffer) {
        this.playerEntityId = buffer.m_130242_();
        this.playerId = buffer.m_130259_();
        CompoundTag decoded = buffer.m_130260_();
        // If the buffer yields a null tag, an empty CompoundTag is used instead, so the handler
        // never receives null data.
        this.data = decoded == null ? new CompoundTag() : decoded;
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130130_(playerEntityId);
        buffer.m_130077_(playerId);
        buffer.m_130079_(data);
    }

    public boolean handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> ClientPacketHandler.syncPlayerData(playerEntityId, playerId, data));
        context.setPacketHandled(true);
        return true;
    }
}
