/*
 * Decodes and encodes one strike visual sent from server to client, and replays it on the client
 * through ClientPacketHandler.playYingJieAscensionVisual. The buffer constructor and toBytes
 * mirror a single wire layout, and the record's fields reach the handler unchanged.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

// 服务器 -> 客户端：大罗 / 五炁 的一次打击视觉（起点、终点、颜色）
public record YingJieAscensionVisualPacket(Type type, Vec3 start, Vec3 end, int color, long seed) {

    public enum Type {
        DIRECT,
        CLOUD_RAIN,
        TRIBULATION,
        RETURN_TO_TRUTH,
        DOMAIN_FORMED,
        SPEAR_IMPACT,
        TRAVERSE_DASH,
        SPEAR_UPROOT
    }

    /**
     * Reads in exactly the order toBytes writes: type, start x/y/z, end x/y/z, color, seed.
     * Reordering either side shifts every field after the change.
     */
    public YingJieAscensionVisualPacket(FriendlyByteBuf buffer) {
        this(
                buffer.m_130066_(Type.class),
                readVec3(buffer),
                readVec3(buffer),
                buffer.readInt(),
                buffer.readLong()
        );
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130068_(this.type);
        writeVec3(buffer, this.start);
        writeVec3(buffer, this.end);
        buffer.writeInt(this.color);
        buffer.writeLong(this.seed);
    }

    public boolean handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // enqueueWork defers the visual to the client main thread, so it does not run on the
        // network thread that decoded the packet.
        context.enqueueWork(() -> ClientPacketHandler.playYingJieAscensionVisual(this));
        context.setPacketHandled(true);
        return true;
    }

    private static Vec3 readVec3(FriendlyByteBuf buffer) {
        return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    /**
     * Each vector takes three doubles, 24 bytes, in x, y, z order to match readVec3.
     */
    private static void writeVec3(FriendlyByteBuf buffer, Vec3 value) {
        buffer.writeDouble(value.f_82479_);
        buffer.writeDouble(value.f_82480_);
        buffer.writeDouble(value.f_82481_);
    }
}
