/*
 * Carries one effect's type, actor entity id, position, direction, strength, variant and random
 * seed to the client. There GoldenRushVisualEffects.handle draws it on the main thread. The fields
 * go over the wire in declaration order, and the buffer constructor reads them back in that same
 * order.
 */
package com.example.mymod.networking;

import com.example.mymod.GoldenRush.client.GoldenRushVisualEffects;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

// Server -> client: one Golden Rush visual (dash, hymn, strike...), drawn by GoldenRushVisualEffects.
public record GoldenRushVisualPacket(
        byte effectType,
        int actorId,
        double x,
        double y,
        double z,
        float directionX,
        float directionY,
        float directionZ,
        float strength,
        int variant,
        long seed
) {
    /**
     * Argument expressions are evaluated left to right, so each read takes the next field exactly
     * as toBytes laid it out.
     */
    public GoldenRushVisualPacket(FriendlyByteBuf buffer) {
        this(
                buffer.readByte(),
                buffer.readInt(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.m_130242_(),
                buffer.readLong()
        );
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.writeByte(this.effectType);
        buffer.writeInt(this.actorId);
        buffer.writeDouble(this.x);
        buffer.writeDouble(this.y);
        buffer.writeDouble(this.z);
        buffer.writeFloat(this.directionX);
        buffer.writeFloat(this.directionY);
        buffer.writeFloat(this.directionZ);
        buffer.writeFloat(this.strength);
        buffer.m_130130_(this.variant);
        buffer.writeLong(this.seed);
    }

    public boolean handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> GoldenRushVisualEffects.handle(this));
        context.setPacketHandled(true);
        return true;
    }
}
