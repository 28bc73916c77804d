/*
 * Carries one flag to the client and stores it through ClientSideYingJieData.setAscended. The
 * buffer constructor and toBytes read and write the same single boolean, and handle applies it on
 * the game thread through enqueueWork rather than on the thread that decoded the packet.
 */
package com.example.mymod.networking;

import com.example.mymod.YingJie.ClientSideYingJieData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class SyncAscendedStatePacket {
    private final boolean isAscended;

    public SyncAscendedStatePacket(boolean isAscended) {
        this.isAscended = isAscended;
    }

    public SyncAscendedStatePacket(FriendlyByteBuf buf) {
        this.isAscended = buf.readBoolean();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.writeBoolean(isAscended);
    }

    public boolean handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> ClientSideYingJieData.setAscended(isAscended));
        context.setPacketHandled(true);
        return true;
    }
}
