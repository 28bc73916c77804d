/*
 * Pushes a damage-over-time value, a rage stack count and a rage reduction figure to the client
 * HUD renderer. The three fields travel as int, int, float in that order, and the decode
 * constructor must keep that order to stay aligned with toBytes.
 */
package com.example.mymod.networking;

import com.example.mymod.HUD.OchokochiHudRenderer;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class SyncDotToClientPacket {

    private final int dotValue;
    private final int rageStacks;
    private final float rageReduction;

    public SyncDotToClientPacket(int dotValue, int rageStacks, float rageReduction) {
        this.dotValue = dotValue;
        this.rageStacks = rageStacks;
        this.rageReduction = rageReduction;
    }

    public SyncDotToClientPacket(FriendlyByteBuf buf) {
        this.dotValue = buf.readInt();
        this.rageStacks = buf.readInt();
        this.rageReduction = buf.readFloat();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.writeInt(dotValue);
        buf.writeInt(rageStacks);
        buf.writeFloat(rageReduction);
    }

    public boolean handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // The HUD values are set from the game thread through enqueueWork, not from the thread
        // that decoded the packet.
        context.enqueueWork(() -> {
            OchokochiHudRenderer.setClientHudData(this.dotValue, this.rageStacks, this.rageReduction);
        });
        return true;
    }
}
