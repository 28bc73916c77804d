/*
 * Sends a lobby action, with an optional subject UUID, from a client to the server. handle runs on
 * the server thread and forwards the action only when the packet has a sending player.
 */
package com.example.mymod.networking;

import com.example.mymod.kingarmor.boss.EmberThroneRoomAction;
import com.example.mymod.kingarmor.boss.EmberThroneRoomManager;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record EmberThroneLobbyActionPacket(EmberThroneRoomAction action, UUID subjectId) {
    public EmberThroneLobbyActionPacket(FriendlyByteBuf buffer) {
        // The boolean read here is the presence flag written by toBytes. When it is false,
        // subjectId is null and no UUID bytes follow, so the next packet's bytes are not consumed.
        this(buffer.m_130066_(EmberThroneRoomAction.class), buffer.readBoolean() ? buffer.m_130259_() : null);
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130068_(this.action);
        buffer.writeBoolean(this.subjectId != null);
        if (this.subjectId != null) {
            buffer.m_130077_(this.subjectId);
        }
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // getSender is null when no player sent the packet, and in that case nothing is
            // forwarded.
            if (player != null) {
                EmberThroneRoomManager.handleAction(player, this.action, this.subjectId);
            }
        });
        context.setPacketHandled(true);
    }
}
