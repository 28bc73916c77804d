/*
 * Server-to-client packet that turns the BingJie area effect on or off for one caster. Fields are
 * written in a fixed order and read back in the same order. On the client the work is queued, then
 * it either starts the effect in BingJieEffectRenderer with center, layers and duration or stops
 * the caster's effect. Effects are keyed by caster UUID, so a stop packet only needs the matching
 * id.
 */
package com.example.mymod.networking;

import com.example.mymod.YingJie.BingJieEffectRenderer;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

// 服务器 -> 客户端：开启或关闭冰界的领域特效
public class BingJieEffectPacket {
    private final UUID casterId;
    private final Vec3 center;
    private final int layers;
    /**
     * When false, only casterId matters; center, layers and duration are still sent but ignored.
     */
    private final boolean active;
    private final long durationTicks;

    public BingJieEffectPacket(UUID casterId, Vec3 center, int layers, boolean active, long durationTicks) {
        this.casterId = casterId;
        this.center = center;
        this.layers = layers;
        this.active = active;
        this.durationTicks = durationTicks;
    }

    public BingJieEffectPacket(FriendlyByteBuf buf) {
        this.casterId = buf.m_130259_();
        // The three doubles arrive in x, y, z order, matching toBytes.
        this.center = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
        // layers is written as a variable-length int, so it must be read with the matching call
        // and not with readInt.
        this.layers = buf.m_130242_();
        this.active = buf.readBoolean();
        this.durationTicks = buf.readLong();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130077_(casterId);
        buf.writeDouble(center.f_82479_);
        buf.writeDouble(center.f_82480_);
        buf.writeDouble(center.f_82481_);
        buf.m_130130_(layers);
        buf.writeBoolean(active);
        buf.writeLong(durationTicks);
    }

    public boolean handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            // Work runs on the client main thread, so the renderer is never updated from the
            // network thread.
            if (active) {
                BingJieEffectRenderer.startEffect(casterId, center, layers, durationTicks);
            } else {
                BingJieEffectRenderer.stopEffect(casterId);
            }
        });
        context.setPacketHandled(true);
        return true;
    }
}
