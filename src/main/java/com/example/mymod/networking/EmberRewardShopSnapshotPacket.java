/*
 * Carries reward shop state from the server to the client: a flag for opening the screen, a seal
 * count, the set of offer strings that are unavailable and a shopkeeper string. The buffer
 * constructor reads the fields in exactly the order toBytes writes them, and handle passes the
 * decoded packet to the client handler on the main thread.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record EmberRewardShopSnapshotPacket(
        boolean openScreen,
        int sealCount,
        Set<String> unavailableOffers,
        String shopkeeper
) {
    public EmberRewardShopSnapshotPacket(FriendlyByteBuf buffer) {
        this(
                buffer.readBoolean(),
                buffer.m_130242_(),
                new HashSet<>(buffer.m_236845_(value -> value.m_130136_(64))),
                buffer.m_130136_(24)
        );
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.writeBoolean(this.openScreen);
        buffer.m_130130_(this.sealCount);
        // Each offer string uses the same limit 64 as the reader. Changing the limit on one side
        // alone breaks decoding.
        buffer.m_236828_(this.unavailableOffers, (target, value) -> target.m_130072_(value, 64));
        buffer.m_130072_(this.shopkeeper, 24);
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> ClientPacketHandler.openEmberRewardShop(this));
        context.setPacketHandled(true);
    }
}
