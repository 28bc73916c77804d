/*
 * Hands the sending player to VoidWalkerStateHandler.requestReturn on the server thread. The
 * encode and decode methods move no bytes.
 */
package com.example.mymod.networking;

import com.example.mymod.VoidWalker.VoidWalkerStateHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

// Client -> server: the player asks to return from the Void Walker phase (no payload).
public class VoidWalkerReturnPacket {

    public VoidWalkerReturnPacket() {
    }

    /**
     * Nothing is read; the buffer is left untouched.
     */
    public VoidWalkerReturnPacket(FriendlyByteBuf buf) {
    }

    public void toBytes(FriendlyByteBuf buf) {
    }

    public boolean handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // No request is made when no sending player is attached.
            if (player == null) return;
            VoidWalkerStateHandler.requestReturn(player);
        });
        context.setPacketHandled(true);
        return true;
    }
}
