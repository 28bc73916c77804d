/*
 * Mirrors three stasis values, current, max and a broken timer, into ClientStasisData.updateData
 * on the client. They travel as float, float, int, and the decode constructor reads them in that
 * order. Swapping the two floats in only one of the methods would raise no error, but current and
 * max would silently trade places.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientStasisData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class SyncStasisDataPacket {
    private final float current;
    private final float max;
    private final int brokenTimer;

    public SyncStasisDataPacket(float current, float max, int brokenTimer) {
        this.current = current;
        this.max = max;
        this.brokenTimer = brokenTimer;
    }

    public SyncStasisDataPacket(FriendlyByteBuf buf) {
        this.current = buf.readFloat();
        this.max = buf.readFloat();
        this.brokenTimer = buf.readInt();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.writeFloat(current);
        buf.writeFloat(max);
        buf.writeInt(brokenTimer);
    }

    public boolean handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            ClientStasisData.updateData(current, max, brokenTimer);
        });
        context.setPacketHandled(true);
        return true;
    }
}
