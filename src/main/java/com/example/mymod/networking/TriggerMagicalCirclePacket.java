/*
 * Sends an entity id and a direction vector to the client, where
 * MagicalCircleEffectHandler.triggerMagicalCircle uses them on the main thread.
 */
package com.example.mymod.networking;

import com.example.mymod.Divine.Azure.MagicalCircleEffectHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

// 服务器 -> 客户端：在目标实体处展开魔法阵与五芒星
public class TriggerMagicalCirclePacket {
    private final int entityId;
    private final Vec3 direction;

    public TriggerMagicalCirclePacket(int entityId, Vec3 direction) {
        this.entityId = entityId;
        this.direction = direction;
    }

    public TriggerMagicalCirclePacket(FriendlyByteBuf buf) {
        // The entity id travels as a variable-length int, matching toBytes.
        this.entityId = buf.m_130242_();
        // Java evaluates the three arguments left to right, so the doubles come back as x, y, z,
        // the order in which toBytes writes them.
        this.direction = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(entityId);
        buf.writeDouble(direction.f_82479_);
        buf.writeDouble(direction.f_82480_);
        buf.writeDouble(direction.f_82481_);
    }

    public boolean handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> MagicalCircleEffectHandler.triggerMagicalCircle(entityId, direction));
        context.setPacketHandled(true);
        return true;
    }
}
