/*
 * Carries a cast UUID, an entity id, a playing flag and a position to the client's meteor fall
 * sound update. The fields are read in the order toBytes writes them. handle passes each value to
 * the client handler separately instead of passing the packet.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record MeteorFallSoundPacket(
        UUID castId,
        int entityId,
        boolean playing,
        double x,
        double y,
        double z
) {
    public MeteorFallSoundPacket(FriendlyByteBuf buffer) {
        this(
                buffer.m_130259_(),
                buffer.m_130242_(),
                buffer.readBoolean(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble()
        );
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130077_(this.castId);
        buffer.m_130130_(this.entityId);
        buffer.writeBoolean(this.playing);
        buffer.writeDouble(this.x);
        buffer.writeDouble(this.y);
        buffer.writeDouble(this.z);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // The client call receives the fields one by one, so the order here must match that
        // method's parameters: castId, entityId, playing, then x, y and z.
        context.enqueueWork(() -> ClientPacketHandler.updateMeteorFallSound(
                this.castId,
                this.entityId,
                this.playing,
                this.x,
                this.y,
                this.z
        ));
        context.setPacketHandled(true);
    }
}
