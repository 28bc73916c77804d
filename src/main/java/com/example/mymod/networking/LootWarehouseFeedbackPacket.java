/*
 * Sends a chat component and a success flag to the client, where they are passed to
 * LootTokenScreen.receiveWarehouseFeedback on the main thread.
 */
package com.example.mymod.networking;

import com.example.mymod.LootToken.LootTokenScreen;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

// Server -> client: the outcome of a loot warehouse action, shown on the loot token screen.
public class LootWarehouseFeedbackPacket {
    private final Component message;
    private final boolean success;

    public LootWarehouseFeedbackPacket(Component message, boolean success) {
        this.message = message;
        this.success = success;
    }

    public LootWarehouseFeedbackPacket(FriendlyByteBuf buf) {
        // The message is read first and the flag second, matching toBytes.
        this.message = buf.m_130238_();
        this.success = buf.readBoolean();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130083_(message);
        buf.writeBoolean(success);
    }

    public boolean handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // Through the nested supplier, the screen class is loaded only on the client distribution;
        // on any other distribution the call is skipped.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                LootTokenScreen.receiveWarehouseFeedback(message, success)));
        context.setPacketHandled(true);
        return true;
    }
}
