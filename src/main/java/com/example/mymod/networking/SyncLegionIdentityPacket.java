/*
 * Record that sends an entity id, an owner UUID and a remove flag, which
 * ClientPacketHandler.syncLegionIdentity receives on the game thread. Wire order follows the
 * record component order: the buffer constructor reads in the same sequence that toBytes writes,
 * so both must change together.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record SyncLegionIdentityPacket(int entityId, UUID ownerId, boolean remove) {
    public SyncLegionIdentityPacket(FriendlyByteBuf buffer) {
        this(buffer.m_130242_(), buffer.m_130259_(), buffer.readBoolean());
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130130_(entityId);
        buffer.m_130077_(ownerId);
        buffer.writeBoolean(remove);
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> ClientPacketHandler.syncLegionIdentity(entityId, ownerId, remove));
        context.setPacketHandled(true);
    }
}
