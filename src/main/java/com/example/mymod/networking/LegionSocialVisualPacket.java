/*
 * Sends an animation and a text line for one entity, identified by its entity id, from the server
 * to the client, each with its own tick duration. The animation travels as its ordinal and is
 * turned back into a constant by LegionSocialAnimation.fromNetworkId, so the order of constants in
 * that enum is part of the wire format. handle passes the packet to the client handler on the main
 * thread.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;
import com.example.mymod.kingarmor.legion.social.LegionSocialAnimation;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.network.NetworkEvent;

public record LegionSocialVisualPacket(
        int entityId,
        LegionSocialAnimation animation,
        int animationTicks,
        Component text,
        int textTicks
) {
    public LegionSocialVisualPacket(FriendlyByteBuf buffer) {
        this(
                buffer.m_130242_(),
                LegionSocialAnimation.fromNetworkId(buffer.m_130242_()),
                buffer.m_130242_(),
                buffer.m_130238_(),
                buffer.m_130242_()
        );
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130130_(this.entityId);
        buffer.m_130130_(this.animation.ordinal());
        buffer.m_130130_(this.animationTicks);
        // The text sits between the two tick counts, and the reader takes the Component from that
        // same slot.
        buffer.m_130083_(this.text);
        buffer.m_130130_(this.textTicks);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> ClientPacketHandler.playLegionSocialVisual(this));
        context.setPacketHandled(true);
    }
}
