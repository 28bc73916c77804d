/*
 * Server-to-client packet that spawns one world visual through CelestialRiftVisualRenderer. It
 * carries nine values: an effect type, a position, a seed, scale, angle, intensity and an
 * empowered flag. They are written and read in one fixed order. On arrival they are passed
 * unchanged to addEffect on the client thread, so how each value is used is set by the renderer.
 */
package com.example.mymod.networking;

import com.example.mymod.sword.client.CelestialRiftVisualRenderer;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

// Server -> client: one Celestial Rift world visual (cast, rift, burst, arc...).
public class CelestialRiftVisualPacket {
    /**
     * Passed straight to the renderer; this class never checks its value.
     */
    private final int effectType;
    private final double x;
    private final double y;
    private final double z;
    /**
     * Sent so the client can derive any randomness from a known value.
     */
    private final long seed;
    private final float scale;
    private final float angle;
    private final int intensity;
    private final boolean empowered;

    public CelestialRiftVisualPacket(int effectType, double x, double y, double z, long seed, float scale, float angle,
            int intensity, boolean empowered) {
        this.effectType = effectType;
        this.x = x;
        this.y = y;
        this.z = z;
        this.seed = seed;
        this.scale = scale;
        this.angle = angle;
        this.intensity = intensity;
        this.empowered = empowered;
    }

    public CelestialRiftVisualPacket(FriendlyByteBuf buf) {
        // Mixed widths: the two ints are variable-length, the rest fixed-width, so each read must
        // match its write in toBytes both in order and in form.
        this.effectType = buf.m_130242_();
        this.x = buf.readDouble();
        this.y = buf.readDouble();
        this.z = buf.readDouble();
        this.seed = buf.readLong();
        this.scale = buf.readFloat();
        this.angle = buf.readFloat();
        this.intensity = buf.m_130242_();
        this.empowered = buf.readBoolean();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(effectType);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeLong(seed);
        buf.writeFloat(scale);
        buf.writeFloat(angle);
        buf.m_130130_(intensity);
        buf.writeBoolean(empowered);
    }

    public boolean handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // Queued so renderer state changes only on the client main thread.
        context.enqueueWork(() -> CelestialRiftVisualRenderer.addEffect(effectType, x, y, z, seed, scale, angle,
                intensity, empowered));
        context.setPacketHandled(true);
        return true;
    }
}
