/*
 * Carries a rider id, a horse id, the Visual beat to play, a position, a yaw and a seed to the
 * client. There ClientPacketHandler.playIronCavalryVisual renders it on the main thread. The
 * reader and the writer walk the fields in the same order.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

// Server -> client: one Iron Cavalry visual beat for a rider and horse.
public record IronCavalryVisualPacket(
        int actorId,
        int horseId,
        Visual visual,
        double x,
        double y,
        double z,
        float yaw,
        int seed
) {
    /**
     * Constants are encoded by their position in this list, so both sides need the same order.
     */
    public enum Visual {
        START,
        RUN,
        STOMP,
        GLAIVE_WINDUP,
        GLAIVE_STRIKE,
        RE_STOMP_WINDUP,
        RE_STOMP,
        FINISHER_WINDUP,
        FINISHER_SWEEP,
        END
    }

    public IronCavalryVisualPacket(FriendlyByteBuf buffer) {
        this(
                buffer.m_130242_(),
                buffer.m_130242_(),
                buffer.m_130066_(Visual.class),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readFloat(),
                buffer.readInt()
        );
    }

    public void toBytes(FriendlyByteBuf buffer) {
        // Both entity ids are variable-length ints, while the seed at the end is a fixed four-byte
        // int; each read must use the matching form.
        buffer.m_130130_(this.actorId);
        buffer.m_130130_(this.horseId);
        buffer.m_130068_(this.visual);
        buffer.writeDouble(this.x);
        buffer.writeDouble(this.y);
        buffer.writeDouble(this.z);
        buffer.writeFloat(this.yaw);
        buffer.writeInt(this.seed);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> ClientPacketHandler.playIronCavalryVisual(this));
        context.setPacketHandled(true);
    }
}
