/*
 * Client-only particle effect for slashes. addSlash queues a slash, and every client tick end ages
 * each queued slash and spawns an arc of nine particles for it. A slash is dropped once it
 * outlives SLASH_TICKS. The queue is cleared when no level is loaded. All state lives in the
 * static ACTIVE list, shared by addSlash and the tick handler.
 */
package com.example.mymod.kingarmor.relic.client;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 月战舞的刀光：每一刀沿挥砍方向展开一道弧形光痕，持续数 tick 后消散。
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MoonRiteVisualRenderer {
    /**
     * A slash is drawn on ages 1 to 8 and removed on the tick its age reaches 9.
     */
    private static final int SLASH_TICKS = 8;
    /**
     * Pending and live slashes; new ones wait here until the next client tick draws them.
     */
    private static final List<Slash> ACTIVE = new ArrayList<>();

    private MoonRiteVisualRenderer() {
    }

    public static void addSlash(Vec3 pos, Vec3 dir, int slashIndex, int tier) {
        // The direction is normalized so radius alone sets how far the arc reaches forward.
        ACTIVE.add(new Slash(pos, dir.m_82541_(), slashIndex, tier));
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Handles only the END phase, so each slash ages once per tick and not twice.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            // With no level loaded, queued slashes are discarded instead of being drawn later in
            // another world.
            ACTIVE.clear();
            return;
        }
        Iterator<Slash> iterator = ACTIVE.iterator();
        while (iterator.hasNext()) {
            Slash slash = iterator.next();
            // Age increases before the check, so a new slash is first drawn at age 1.
            if (++slash.age > SLASH_TICKS) {
                iterator.remove();
                continue;
            }
            // 刀光弧：以挥砍方向为中心，左右各展开 60°，刀序越大越偏移
            Vec3 side = new Vec3(-slash.dir.f_82481_, 0.0, slash.dir.f_82479_);
            // Example: tier 2 at age 1 gives 1.6 + 0.70 + 0.12 = 2.42, and the arc grows 0.12 each
            // tick.
            double radius = 1.6 + slash.tier * 0.35 + slash.age * 0.12;
            // Index 1 gives no lift, index 3 lifts the arc 0.7 and index 0 lowers it 0.35.
            double tilt = (slash.index - 1) * 0.35;
            // Nine points from -60° to +60° in 15° steps; the i * 0.05 term tilts the arc from
            // -0.2 to +0.2 across its width.
            for (int i = -4; i <= 4; i++) {
                double angle = Math.toRadians(i * 15.0);
                Vec3 point = slash.pos
                        .m_82549_(slash.dir.m_82490_(Math.cos(angle) * radius))
                        .m_82549_(side.m_82490_(Math.sin(angle) * radius))
                        .m_82520_(0.0, tilt + i * 0.05, 0.0);
                level.m_7106_(ParticleTypes.f_123744_, point.f_82479_, point.f_82480_, point.f_82481_, 0.0, 0.0, 0.0);
            }
        }
    }

    /**
     * One queued slash; everything but age is fixed when it is added.
     */
    private static final class Slash {
        private final Vec3 pos;
        private final Vec3 dir;
        private final int index;
        private final int tier;
        /**
         * Counted up by onClientTick, starting from 0.
         */
        private int age;

        private Slash(Vec3 pos, Vec3 dir, int index, int tier) {
            this.pos = pos;
            this.dir = dir;
            this.index = index;
            this.tier = tier;
        }
    }
}
