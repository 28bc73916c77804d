/*
 * Client-to-server packet carrying one input for two abilities. BEGIN, RELEASE and CANCEL go to
 * BlazingSunLeapHandler; STRIKE and STOMP go to IronCavalryHandler. Each packet holds an action
 * and a target entity id, which travel in that order. The chosen call is queued onto the server
 * thread for the sending player.
 */
package com.example.mymod.networking;

import com.example.mymod.kingarmor.boss.IronCavalryHandler;
import com.example.mymod.kingarmor.relic.BlazingSunLeapHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

// Client -> server: Blazing Sun leap input (begin / release / cancel) and Iron Cavalry strike / stomp.
public class BlazingSunLeapPacket {
    /**
     * The enum's declaration order sets the encoded values, so reordering constants changes what
     * older clients send.
     */
    public enum Action {
        BEGIN,
        RELEASE,
        CANCEL,
        STRIKE,
        STOMP
    }

    private final Action action;
    /**
     * Only RELEASE passes this on; the other actions ignore it.
     */
    private final int targetEntityId; // -1 when nothing is aimed at

    public BlazingSunLeapPacket(Action action, int targetEntityId) {
        this.action = action;
        this.targetEntityId = targetEntityId;
    }

    public BlazingSunLeapPacket(FriendlyByteBuf buf) {
        this.action = buf.m_130066_(Action.class);
        // Fixed-width int, so -1 comes through unchanged; it must pair with writeInt in toBytes.
        this.targetEntityId = buf.readInt();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130068_(action);
        buf.writeInt(targetEntityId);
    }

    public boolean handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // Packets with no sending player are dropped before any handler is reached.
            if (player == null) return;
            // Each of the five actions maps to exactly one handler call.
            switch (action) {
                case BEGIN -> BlazingSunLeapHandler.beginPlayer(player);
                case RELEASE -> BlazingSunLeapHandler.releasePlayer(player, targetEntityId);
                case CANCEL -> BlazingSunLeapHandler.cancelPlayer(player);
                case STRIKE -> IronCavalryHandler.requestPlayerStrike(player);
                case STOMP -> IronCavalryHandler.requestPlayerStomp(player);
            }
        });
        context.setPacketHandled(true);
        return true;
    }
}
