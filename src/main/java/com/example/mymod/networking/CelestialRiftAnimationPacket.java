/*
 * Server-to-client packet that asks the client to play a swing animation on an entity. Three ints
 * travel as variable-length ints in a fixed order. On arrival
 * CelestialRiftAnimationManager.playFromServer is queued on the client thread with those values.
 */
package com.example.mymod.networking;

import com.example.mymod.client.CelestialRiftAnimationManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

// Server -> client: play a Celestial Rift swing animation on the given player.
public class CelestialRiftAnimationPacket {
    private final int entityId;
    private final int step;
    private final int durationTicks;

    public CelestialRiftAnimationPacket(int entityId, int step, int durationTicks) {
        this.entityId = entityId;
        this.step = step;
        this.durationTicks = durationTicks;
    }

    public CelestialRiftAnimationPacket(FriendlyByteBuf buf) {
        // Order is entity id, step, duration, matching toBytes; all three use the variable-length
        // int form.
        this.entityId = buf.m_130242_();
        this.step = buf.m_130242_();
        this.durationTicks = buf.m_130242_();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(entityId);
        buf.m_130130_(step);
        buf.m_130130_(durationTicks);
    }

    public boolean handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // Queued so the animation manager is updated on the client main thread.
        context.enqueueWork(() -> CelestialRiftAnimationManager.playFromServer(entityId, step, durationTicks));
        context.setPacketHandled(true);
        return true;
    }
}
