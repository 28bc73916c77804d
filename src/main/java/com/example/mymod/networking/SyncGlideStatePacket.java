/*
 * Tells the client whether gliding is allowed and until when, and passes both values to
 * ClientPacketHandler.setGlideState on the game thread. The boolean is written before the long, so
 * decoding reads a boolean and then a long.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class SyncGlideStatePacket {
    private final boolean canGlide;
    /**
     * Passed through unchanged; nothing here converts it or checks it against any clock.
     */
    private final long glideUntil;

    public SyncGlideStatePacket(boolean canGlide, long glideUntil) {
        this.canGlide = canGlide;
        this.glideUntil = glideUntil;
    }

    public SyncGlideStatePacket(FriendlyByteBuf buf) {
        this.canGlide = buf.readBoolean();
        this.glideUntil = buf.readLong();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.writeBoolean(canGlide);
        buf.writeLong(glideUntil);
    }

    public boolean handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> ClientPacketHandler.setGlideState(canGlide, glideUntil));
        context.setPacketHandled(true);
        return true;
    }
}
