/*
 * Passes an offer id from the client to EmberThroneRewardService.purchase on the server thread.
 * Only the id crosses the wire; the player is taken from the connection.
 */
package com.example.mymod.networking;

import com.example.mymod.kingarmor.boss.EmberThroneRewardService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

// Client -> server: buy one offer of the Ember Throne reward shop.
public record EmberRewardPurchasePacket(String offerId) {
    /**
     * Applies to offerId on both encode and decode; a longer id fails either way.
     */
    private static final int MAX_LENGTH = 64;

    public EmberRewardPurchasePacket(FriendlyByteBuf buffer) {
        this(buffer.m_130136_(MAX_LENGTH));
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130072_(this.offerId, MAX_LENGTH);
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // Nothing is bought when no sending player is attached.
            if (player != null) {
                EmberThroneRewardService.purchase(player, this.offerId);
            }
        });
        context.setPacketHandled(true);
    }
}
