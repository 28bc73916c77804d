/*
 * Sends an EffectType and a world position to the client, where WorldEffectRenderer.playEffect
 * handles them on the main thread. The enum is written first, then x, y and z as doubles.
 */
package com.example.mymod.networking;

import com.example.mymod.YingJie.WorldEffectRenderer;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

// 服务器 -> 客户端：在世界中的某个位置播放一次性特效
public class WorldEffectPacket {
    /**
     * Constants are sent by their position, so client and server must share the same order of
     * constants.
     */
    public enum EffectType {
        LUO_ZHAO_XING_IMPACT // 落照星的终末冲击
    }

    private final EffectType effectType;
    private final Vec3 position;

    public WorldEffectPacket(EffectType effectType, Vec3 position) {
        this.effectType = effectType;
        this.position = position;
    }

    public WorldEffectPacket(FriendlyByteBuf buf) {
        this.effectType = buf.m_130066_(EffectType.class);
        // Arguments are evaluated left to right, so the three reads yield x, y and z in the order
        // toBytes writes them.
        this.position = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130068_(effectType);
        buf.writeDouble(position.f_82479_);
        buf.writeDouble(position.f_82480_);
        buf.writeDouble(position.f_82481_);
    }

    public boolean handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> WorldEffectRenderer.playEffect(effectType, position));
        context.setPacketHandled(true);
        return true;
    }
}
