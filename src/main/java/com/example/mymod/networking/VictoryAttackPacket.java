/*
 * Carries no bytes. On the server thread, it forwards the sending player to
 * VictoryCombatHandler.requestAttack.
 */
package com.example.mymod.networking;

import com.example.mymod.victory.VictoryCombatHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

// Client -> server: a Victory sweep attack request (no payload).
public class VictoryAttackPacket {

    public VictoryAttackPacket() {
    }

    /**
     * Nothing is read here, in step with the empty toBytes.
     */
    public VictoryAttackPacket(FriendlyByteBuf buf) {
    }

    public void toBytes(FriendlyByteBuf buf) {
    }

    public boolean handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // The sender taken from the connection is the only input the handler receives.
            if (player == null) return;
            VictoryCombatHandler.requestAttack(player);
        });
        context.setPacketHandled(true);
        return true;
    }
}
