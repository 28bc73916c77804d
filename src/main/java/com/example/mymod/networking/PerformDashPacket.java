/*
 * Hands the sending player to GoldenRushDashHandler.tryStartDash on the server thread. The
 * packet's bytes are empty, so the sender identity from the connection is the only input.
 */
package com.example.mymod.networking;

import com.example.mymod.GoldenRush.GoldenRushDashHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

// Client -> server: request a Golden Rush dash (no payload).
public class PerformDashPacket {

    public PerformDashPacket() {
    }

    /**
     * Nothing is read here, in step with the empty toBytes.
     */
    public PerformDashPacket(FriendlyByteBuf buf) {
    }

    public void toBytes(FriendlyByteBuf buf) {
    }

    public boolean handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            GoldenRushDashHandler.tryStartDash(player);
        });
        context.setPacketHandled(true);
        return true;
    }
}
