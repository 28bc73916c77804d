/*
 * Lets the client ask for a fresh sync. The server answers through LootTokenHandler.sendPoolSync
 * for the sending player.
 */
package com.example.mymod.networking;

import com.example.mymod.LootToken.LootTokenHandler;
import com.example.mymod.LootToken.LootTokenMenu;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

// Client -> server: the loot token screen asks for the pools, pity and warehouse again.
public class RequestLootPoolSyncPacket {

    public RequestLootPoolSyncPacket() {
    }

    public RequestLootPoolSyncPacket(FriendlyByteBuf buf) {
    }

    public void toBytes(FriendlyByteBuf buf) {
    }

    public boolean handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // The server answers only while the sender's open container menu is a LootTokenMenu. A
            // request from any other menu, or one without a sender, is ignored.
            if (player == null || !(player.f_36096_ instanceof LootTokenMenu)) {
                return;
            }
            // The reply is sent by the handler, not by this packet.
            LootTokenHandler.sendPoolSync(player);
        });
        context.setPacketHandled(true);
        return true;
    }
}
