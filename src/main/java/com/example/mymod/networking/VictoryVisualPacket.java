/*
 * Carries an effect type byte, an actor id, a position, a direction, a strength, a duration and a
 * seed to the client. There VictoryClientEffects.handle plays it on the main thread. Its layout
 * matches GoldenRushVisualPacket, except that duration takes the place of variant and the actor id
 * is variable-length.
 */
package com.example.mymod.networking;

import com.example.mymod.victory.client.VictoryClientEffects;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

// 服务器 -> 客户端：胜利的挥砍 / 终结技视觉
public record VictoryVisualPacket(
        byte effectType,
        int actorId,
        double x,
        double y,
        double z,
        float directionX,
        float directionY,
        float directionZ,
        float strength,
        int duration,
        long seed
) {
    /**
     * Reads run left to right through the argument list, so they must follow the exact write order
     * of toBytes.
     */
    public VictoryVisualPacket(FriendlyByteBuf buffer) {
        this(
                buffer.readByte(),
                buffer.m_130242_(),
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
        buffer.m_130130_(this.actorId);
        buffer.writeDouble(this.x);
        buffer.writeDouble(this.y);
        buffer.writeDouble(this.z);
        buffer.writeFloat(this.directionX);
        buffer.writeFloat(this.directionY);
        buffer.writeFloat(this.directionZ);
        buffer.writeFloat(this.strength);
        buffer.m_130130_(this.duration);
        buffer.writeLong(this.seed);
    }

    public boolean handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> VictoryClientEffects.handle(this));
        context.setPacketHandled(true);
        return true;
    }
}
