/*
 * Client-to-server packet with no payload; its type alone tells the server a combo attack was
 * requested. On arrival the request is queued on the server thread for the sender.
 */
package com.example.mymod.networking;

import com.example.mymod.sword.CelestialRiftComboHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

// Client -> server: a Celestial Rift combo attack request (no payload).
public class CelestialRiftAttackPacket {

    public CelestialRiftAttackPacket() {
    }

    /**
     * Reads nothing because toBytes writes nothing; both must stay empty together.
     */
    public CelestialRiftAttackPacket(FriendlyByteBuf buf) {
    }

    public void toBytes(FriendlyByteBuf buf) {
    }

    public boolean handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // A packet with no sending player is ignored.
            if (player == null) return;
            CelestialRiftComboHandler.requestAttack(player);
        });
        context.setPacketHandled(true);
        return true;
    }
}
