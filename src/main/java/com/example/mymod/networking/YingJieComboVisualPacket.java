/*
 * Carries one swing visual from server to client and passes it to YingJieComboVisualEffects.handle
 * on the client main thread. The buffer constructor and toBytes share one field order, so a field
 * added to the record must go in the same place in both.
 */
package com.example.mymod.networking;

import com.example.mymod.YingJie.client.YingJieComboVisualEffects;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

// 服务器 -> 客户端：英冀连段第 step 段的挥砍视觉
public record YingJieComboVisualPacket(
        int actorId,
        int step,
        int durationTicks,
        double x,
        double y,
        double z,
        float directionX,
        float directionY,
        float directionZ,
        float reach,
        long seed
) {
    /**
     * The first three ints are read with m_130242_ to match the m_130130_ writes in toBytes. The
     * doubles, floats and long follow in record order.
     */
    public YingJieComboVisualPacket(FriendlyByteBuf buffer) {
        this(
                buffer.m_130242_(),
                buffer.m_130242_(),
                buffer.m_130242_(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readLong()
        );
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130130_(this.actorId);
        buffer.m_130130_(this.step);
        buffer.m_130130_(this.durationTicks);
        // Position is sent as doubles, but direction and reach go as floats, so only the position
        // keeps full double precision across the wire.
        buffer.writeDouble(this.x);
        buffer.writeDouble(this.y);
        buffer.writeDouble(this.z);
        buffer.writeFloat(this.directionX);
        buffer.writeFloat(this.directionY);
        buffer.writeFloat(this.directionZ);
        buffer.writeFloat(this.reach);
        buffer.writeLong(this.seed);
    }

    public boolean handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> YingJieComboVisualEffects.handle(this));
        context.setPacketHandled(true);
        return true;
    }
}
