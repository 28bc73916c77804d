/*
 * Asks the client to start an afterimage effect on an entity for a number of ticks through
 * AfterimageRenderer.startEffect. Both ints are written and read in the same order, entity id
 * first and then duration.
 */
package com.example.mymod.networking;

import com.example.mymod.YingJie.AfterimageRenderer;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class TriggerAfterimageEffectPacket {
    private final int entityId;
    private final int durationTicks;

    public TriggerAfterimageEffectPacket(int entityId, int durationTicks) {
        this.entityId = entityId;
        this.durationTicks = durationTicks;
    }

    public TriggerAfterimageEffectPacket(FriendlyByteBuf buf) {
        this.entityId = buf.m_130242_();
        this.durationTicks = buf.m_130242_();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(entityId);
        buf.m_130130_(durationTicks);
    }

    public boolean handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            // A duration of zero or less is ignored, so sending 0 starts nothing rather than a
            // zero-length effect.
            if (durationTicks > 0) {
                AfterimageRenderer.startEffect(entityId, durationTicks);
            }
        });
        context.setPacketHandled(true);
        return true;
    }
}
