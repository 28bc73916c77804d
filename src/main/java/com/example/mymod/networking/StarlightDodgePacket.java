/*
 * Sends an entity id to the client so StarlightAuraRenderer can show a dodge flash on that entity.
 * The id is the only payload.
 */
package com.example.mymod.networking;

import com.example.mymod.armor.StarlightAuraRenderer;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class StarlightDodgePacket {

    private final int entityId;

    public StarlightDodgePacket(int entityId) {
        this.entityId = entityId;
    }

    public StarlightDodgePacket(FriendlyByteBuf buf) {
        this.entityId = buf.m_130242_();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(entityId);
    }

    public boolean handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // The flash is queued onto the main thread rather than run where the packet arrives.
        context.enqueueWork(() -> StarlightAuraRenderer.triggerDodgeFlash(entityId));
        context.setPacketHandled(true);
        return true;
    }
}
