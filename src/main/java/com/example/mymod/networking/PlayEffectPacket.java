/*
 * Tells the receiving side to play one of five visual effects at given positions. Every packet has
 * the same fixed layout: an effect type, three vectors and a size. Each effect reads only the
 * parts it needs, and unused vectors are filled with Vec3.f_82478_ with the size defaulting to
 * 1.0. The factory methods and short constructors fill those defaults, toBytes and the buffer
 * constructor move the fields in one fixed order, and handle dispatches on the type on the main
 * thread.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientEffectManager;
import com.example.mymod.kingarmor.relic.client.MoonRiteVisualRenderer;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

public class PlayEffectPacket {

    public enum EffectType {
        SUPERLIGHT_TELEPORT_IMPACT,
        CHAIN_LIGHTNING,
        SONIC_BOOM, // 音爆特效类型
        JUDGMENTFALL_IMPACT, // 审判坠落命中特效

        MOON_RITE_SLASH // 月战舞挥刀光效 (pos2 编码 x=刀序, y=等级)
    }

    /**
     * Selects which client call handle makes and which of the other fields that call uses.
     */
    private final EffectType type;
    private final Vec3 pos1;
    /**
     * Second position: chain lightning's end point, or, for MOON_RITE_SLASH, the slash index and
     * tier stored as x and y.
     */
    private final Vec3 pos2;
    private final float size;
    private final Vec3 direction;

    public PlayEffectPacket(EffectType type, Vec3 pos1, Vec3 pos2, Vec3 direction, float size) {
        this.type = type;
        this.pos1 = pos1;
        this.pos2 = pos2;
        this.size = size;
        this.direction = direction;
    }

    /**
     * For effects needing one point; pos2 and direction are Vec3.f_82478_ and size is 1.0.
     */
    public PlayEffectPacket(EffectType type, Vec3 pos) {
        this(type, pos, Vec3.f_82478_, Vec3.f_82478_, 1.0F);
    }

    /**
     * For two-point effects such as chain lightning, which goes from start to end.
     */
    public PlayEffectPacket(EffectType type, Vec3 start, Vec3 end) {
        this(type, start, end, Vec3.f_82478_, 1.0F);
    }

    /**
     * 创建一个音爆效果包的辅助方法
     *
     * @param pos 音爆中心点
     * @param dir 音爆的视觉方向
     * @param size 音爆的视觉大小
     * @return PlayEffectPacket 实例
     */
    public static PlayEffectPacket createSonicBoom(Vec3 pos, Vec3 dir, float size) {
        return new PlayEffectPacket(EffectType.SONIC_BOOM, pos, Vec3.f_82478_, dir, size);
    }

    public static PlayEffectPacket createJudgmentfallImpact(Vec3 pos, Vec3 dir) {
        return new PlayEffectPacket(EffectType.JUDGMENTFALL_IMPACT, pos, Vec3.f_82478_, dir, 1.0F);
    }

    /**
     * 月战舞挥刀光效 —— 刀心 pos1，方向 dir，刀序 slashIndex 与等级 tier 编码进 pos2。
     */
    public static PlayEffectPacket createMoonRiteSlash(Vec3 pos, Vec3 dir, int slashIndex, int tier) {
        // The two ints ride in pos2 as doubles, so slashIndex 3 and tier 2 become (3.0, 2.0, 0.0),
        // and handle reads x and y back out.
        return new PlayEffectPacket(EffectType.MOON_RITE_SLASH, pos, new Vec3(slashIndex, tier, 0.0), dir, 1.0F);
    }

    /**
     * Reads the type, then pos1, pos2 and direction as three doubles each, then the float size;
     * this must stay in step with toBytes.
     */
    public PlayEffectPacket(FriendlyByteBuf buf) {
        this.type = buf.m_130066_(EffectType.class);
        this.pos1 = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
        this.pos2 = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
        this.direction = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
        this.size = buf.readFloat();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130068_(this.type);
        buf.writeDouble(this.pos1.f_82479_);
        buf.writeDouble(this.pos1.f_82480_);
        buf.writeDouble(this.pos1.f_82481_);
        buf.writeDouble(this.pos2.f_82479_);
        buf.writeDouble(this.pos2.f_82480_);
        buf.writeDouble(this.pos2.f_82481_);
        buf.writeDouble(this.direction.f_82479_);
        buf.writeDouble(this.direction.f_82480_);
        buf.writeDouble(this.direction.f_82481_);
        buf.writeFloat(this.size);
    }

    public boolean handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            // Each case passes only the fields its effect uses: the teleport impact uses nothing
            // but pos1, and size reaches only the sonic boom.
            switch (type) {
                case SUPERLIGHT_TELEPORT_IMPACT:
                    ClientEffectManager.playTeleportImpact(pos1);
                    break;
                case CHAIN_LIGHTNING:
                    ClientEffectManager.playChainLightning(pos1, pos2);
                    break;
                case SONIC_BOOM:
                    ClientEffectManager.createSonicBoom(pos1, direction, size);
                    break;
                case JUDGMENTFALL_IMPACT:
                    ClientEffectManager.createJudgmentfallImpact(pos1, direction);
                    break;
                case MOON_RITE_SLASH:
                    // Recovers slash index and tier from pos2's x and y through Mth.m_14107_.
                    MoonRiteVisualRenderer.addSlash(
                            pos1, this.direction,
                            Mth.m_14107_(pos2.f_82479_), Mth.m_14107_(pos2.f_82480_));
                    break;
            }
        });
        context.setPacketHandled(true);
        return true;
    }
}
