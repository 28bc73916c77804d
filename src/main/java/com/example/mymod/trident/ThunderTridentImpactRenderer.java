/*
 * Draws short-lived particle rings on the client. start records a hit point and a surface normal
 * in a static list. Each client tick ages every entry, drops the expired ones and draws a widening
 * 16-point ring in the plane perpendicular to each remaining entry's normal. Leaving the level
 * empties the list.
 */
package com.example.mymod.trident;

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
 * 雷矛审判落点的冲击效果：沿落点平面扩散的雷光环，持续数 tick。
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ThunderTridentImpactRenderer {
    /**
     * age is pre-incremented each tick, so an impact draws at ages 1 through 12 and is removed on
     * its 13th tick.
     */
    private static final int IMPACT_TICKS = 12;
    private static final List<Impact> ACTIVE = new ArrayList<>();

    private ThunderTridentImpactRenderer() {
    }

    public static void start(Vec3 hitPos, Vec3 normal) {
        // A normal shorter than 1.0E-4 falls back to straight up, and any other normal is
        // normalized, so the ring basis always starts from a unit normal.
        ACTIVE.add(new Impact(hitPos, normal.m_82553_() < 1.0E-4 ? new Vec3(0.0, 1.0, 0.0) : normal.m_82541_()));
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            ACTIVE.clear();
            return;
        }
        Iterator<Impact> iterator = ACTIVE.iterator();
        while (iterator.hasNext()) {
            Impact impact = iterator.next();
            if (++impact.age > IMPACT_TICKS) {
                iterator.remove();
                continue;
            }
            // 在垂直于法线的平面上取两条基向量，画出扩散的雷光环
            Vec3 axis = Math.abs(impact.normal.f_82480_) > 0.9 ? new Vec3(1.0, 0.0, 0.0) : new Vec3(0.0, 1.0, 0.0);
            // The axis is X when the normal is near vertical (abs(y) > 0.9) and Y otherwise, which
            // keeps the cross product away from zero. u and v then come out as unit vectors
            // perpendicular to the normal and to each other.
            Vec3 u = impact.normal.m_82537_(axis).m_82541_();
            Vec3 v = impact.normal.m_82537_(u).m_82541_();
            // The radius grows 0.45 per tick: age 1 gives 0.95 and age 12 gives 5.9.
            double radius = 0.5 + impact.age * 0.45;
            for (int i = 0; i < 16; i++) {
                double angle = Math.PI * 2.0 * i / 16.0;
                Vec3 point = impact.pos.m_82549_(u.m_82490_(Math.cos(angle) * radius)).m_82549_(v.m_82490_(Math.sin(angle) * radius));
                level.m_7106_(ParticleTypes.f_123747_, point.f_82479_, point.f_82480_, point.f_82481_, 0.0, 0.0, 0.0);
            }
        }
    }

    private static final class Impact {
        private final Vec3 pos;
        private final Vec3 normal;
        private int age;

        private Impact(Vec3 pos, Vec3 normal) {
            this.pos = pos;
            this.normal = normal;
        }
    }
}
