/*
 * Carries one flag to the client and stores it through ClientSideYingJieData.setHasMengZhao on the
 * game thread. It is written and read as a single boolean, so any added field must be placed at
 * the same position in both toBytes and the decode constructor.
 */
package com.example.mymod.networking;

import com.example.mymod.YingJie.ClientSideYingJieData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class SyncMengZhaoStatePacket {
    private final boolean hasMengZhao;

    public SyncMengZhaoStatePacket(boolean hasMengZhao) {
        this.hasMengZhao = hasMengZhao;
    }

    public SyncMengZhaoStatePacket(FriendlyByteBuf buf) {
        this.hasMengZhao = buf.readBoolean();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.writeBoolean(hasMengZhao);
    }

    public boolean handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> ClientSideYingJieData.setHasMengZhao(hasMengZhao));
        context.setPacketHandled(true);
        return true;
    }
}
