/*
 * Sends a radiance value and its capacity, keyed by a UUID, to ClientPacketHandler.setRadiance on
 * the client game thread. The UUID is written first and the two ints after it, and the decode
 * constructor reads them back in that order. No bound between radiance and capacity is checked
 * here; both are passed on exactly as sent.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class SyncRadiancePacket {
    private final UUID stackId;
    private final int radiance;
    private final int capacity;

    public SyncRadiancePacket(UUID stackId, int radiance, int capacity) {
        this.stackId = stackId;
        this.radiance = radiance;
        this.capacity = capacity;
    }

    public SyncRadiancePacket(FriendlyByteBuf buf) {
        this.stackId = buf.m_130259_();
        this.radiance = buf.readInt();
        this.capacity = buf.readInt();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130077_(stackId);
        buf.writeInt(radiance);
        buf.writeInt(capacity);
    }

    public boolean handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> ClientPacketHandler.setRadiance(stackId, radiance, capacity));
        context.setPacketHandled(true);
        return true;
    }
}
