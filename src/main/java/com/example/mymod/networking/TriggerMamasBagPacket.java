/*
 * Nothing is written or read in either direction. On receipt,
 * ClientPacketHandler.triggerMamasBagHud is queued on the client's main thread.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

// 服务器 -> 客户端：触发妈妈的干粮袋 HUD（无负载）
public class TriggerMamasBagPacket {

    public TriggerMamasBagPacket() {
    }

    public TriggerMamasBagPacket(FriendlyByteBuf buf) {
    }

    public void toBytes(FriendlyByteBuf buf) {
    }

    public boolean handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // The handler call, which takes no arguments, is itself the queued task.
        context.enqueueWork(ClientPacketHandler::triggerMamasBagHud);
        context.setPacketHandled(true);
        return true;
    }
}
