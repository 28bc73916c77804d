/*
 * Sends one float step height to the client, where ClientPacketHandler.setStepHeight applies it on
 * the game thread through enqueueWork.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class SyncStepHeightPacket {
    /**
     * Passed through unchanged; neither side checks its range.
     */
    private final float stepHeight;

    public SyncStepHeightPacket(float stepHeight) {
        this.stepHeight = stepHeight;
    }

    public SyncStepHeightPacket(FriendlyByteBuf buf) {
        this.stepHeight = buf.readFloat();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.writeFloat(stepHeight);
    }

    public boolean handle(Supplier<NetworkEvent.Context> supplier) {
        supplier.get().enqueueWork(() -> ClientPacketHandler.setStepHeight(stepHeight));
        supplier.get().setPacketHandled(true);
        return true;
    }
}
