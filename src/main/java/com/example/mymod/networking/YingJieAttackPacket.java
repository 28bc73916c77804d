/*
 * Sends an empty attack request from client to server, where the work is queued to the server main
 * thread and runs the combo attack for the sending player.
 */
package com.example.mymod.networking;

import com.example.mymod.YingJie.YingJieComboHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

// 客户端 -> 服务器：英冀普通攻击（连段）请求，无负载
public class YingJieAttackPacket {

    public YingJieAttackPacket() {
    }

    public YingJieAttackPacket(FriendlyByteBuf buf) {
    }

    public void toBytes(FriendlyByteBuf buf) {
    }

    public boolean handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // With no sender there is no player to act for, so the request is dropped.
            if (player == null) return;
            YingJieComboHandler.executeComboAttack(player);
        });
        context.setPacketHandled(true);
        return true;
    }
}
