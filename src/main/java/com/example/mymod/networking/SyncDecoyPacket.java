/*
 * Sends a decoy's entity id, the source player's id, a duration and an add-or-remove flag to the
 * client, where ClientPacketHandler.syncDecoy applies them. The buffer constructor reads the four
 * fields in the same order toBytes writes them, so a new field must go at the same position in
 * both methods.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class SyncDecoyPacket {
    private final int decoyId;
    private final int sourcePlayerId;
    private final int duration;
    private final boolean isRemoving;

    public SyncDecoyPacket(int decoyId, int sourcePlayerId, int duration, boolean isRemoving) {
        this.decoyId = decoyId;
        this.sourcePlayerId = sourcePlayerId;
        this.duration = duration;
        this.isRemoving = isRemoving;
    }

    public SyncDecoyPacket(FriendlyByteBuf buf) {
        this.decoyId = buf.m_130242_();
        this.sourcePlayerId = buf.m_130242_();
        this.duration = buf.m_130242_();
        this.isRemoving = buf.readBoolean();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(decoyId);
        buf.m_130130_(sourcePlayerId);
        buf.m_130130_(duration);
        buf.writeBoolean(isRemoving);
    }

    public boolean handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // enqueueWork moves the update onto the game thread instead of running it where the packet
        // was decoded.
        context.enqueueWork(() -> ClientPacketHandler.syncDecoy(decoyId, sourcePlayerId, duration, isRemoving));
        context.setPacketHandled(true);
        return true;
    }
}
