/*
 * Drives a gap-closing leap for high-ranked guard leaders at the end of each server tick. A leader
 * whose leap is in flight gets that leap advanced. Otherwise its cooldown counts down and a new
 * leap may start, or the jinjun and yueshen legion types hand off to their own ability handlers.
 * All per-leader state lives in the leader's persistent data. The leap has a still windup, then a
 * flight steered toward the target each tick. On contact, landing or timeout it ends with a
 * shockwave that damages and pushes nearby targetable entities.
 */
package com.example.mymod.kingarmor.ai;

import com.example.mymod.kingarmor.KingGuardTracker;
import com.example.mymod.kingarmor.boss.IronCavalryHandler;
import com.example.mymod.kingarmor.legion.LegionAbilityHandler;
import com.example.mymod.kingarmor.legion.LegionManager;
import com.example.mymod.kingarmor.legion.LegionRelations;
import com.example.mymod.kingarmor.legion.ability.MeteorFallHandler;
import com.example.mymod.kingarmor.legion.ability.YueshenMoonRiteHandler;
import com.example.mymod.kingarmor.relic.BlazingSunLeapHandler;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class EliteGuardAiHandler {

    /**
     * The tick-counter key existing is what marks a leap as in progress, and finishLeap is where
     * it is removed along with the target id.
     */
    private static final String LEAP_COOLDOWN_KEY = "mymod:leap_cooldown";
    private static final String LEAP_TARGET_ID_KEY = "mymod:leap_target_id";
    private static final String LEAP_TICK_COUNTER_KEY = "mymod:leap_tick_counter";

    /**
     * The counter starts at LEAP_TOTAL_DURATION and counts down to 0, so elapsed = 18 - remaining;
     * elapsed 0 to 4 is the windup, and a leap can run 19 ticks (remaining 18 down to 0) before it
     * is forced to end.
     */
    private static final int LEAP_WINDUP = 5;
    private static final int LEAP_TOTAL_DURATION = 18;

    private EliteGuardAiHandler() {
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase does work, so leaps and cooldowns advance once per tick rather than
        // once per phase.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        for (Skeleton leader : KingGuardTracker.leaders()) {
            // Low-rank leaders and leaders busy with another ability are skipped entirely, so
            // their leap cooldown does not count down meanwhile.
            if (!LegionManager.isHighRank(leader)) continue;
            if (MeteorFallHandler.isActive(leader)) continue;
            if (BlazingSunLeapHandler.isActive(leader)) continue;
            if (IronCavalryHandler.isActive(leader)) continue;
            if (YueshenMoonRiteHandler.isActive(leader)) continue;
            // An active leap consumes the tick: no cooldown countdown and no new start while one
            // is in flight.
            if (leader.getPersistentData().m_128441_(LEAP_TICK_COUNTER_KEY)) {
                handleLeapTick(leader);
                continue;
            }
            tickCooldown(leader);
            tryStartLeap(leader);
        }
    }

    private static void tryStartLeap(Skeleton leader) {
        // A start needs the cooldown at 0 and the leader passing m_20096_, the same check
        // handleLeapTick later treats as landing.
        if (getCooldown(leader) > 0 || !leader.m_20096_()) {
            return;
        }
        LivingEntity target = leader.m_5448_();
        if (target == null || !target.m_6084_() || !LegionRelations.canTarget(leader, target)) return;
        double dist = leader.m_20270_(target);

        // LegionType picks the behaviour: jinjun and yueshen go to their own handlers, and any
        // other value falls through to the built-in leap.
        String lt = leader.getPersistentData().m_128461_("LegionType");
        if ("jinjun".equals(lt)) {
            if (dist <= 2.0) return;
            if (LegionAbilityHandler.shouldReserveMountedUltimate(leader)) return;
            if (dist > 22.0) return;
            // Cooldown is set only when the handler reports a start, so a refused start lets the
            // leader retry next tick.
            if (BlazingSunLeapHandler.tryStartLegion(leader, target)) {
                setCooldown(leader, 200 + leader.m_217043_().m_188503_(200));
            }
            return;
        }
        if ("yueshen".equals(lt)) {
            if (dist > 12.0) return;
            // No cooldown is set here; whether the rite can start again is left to
            // YueshenMoonRiteHandler.
            YueshenMoonRiteHandler.tryStart(leader, target);
            return;
        }

        // 距离在 2 到 14 之间才起跳，贴脸时不触发（直接走 melee）。
        if (dist <= 2.0) return;
        if (dist > 14.0) return;

        // Cooldown is 200 ticks plus a random extra drawn from the leader's random source.
        beginLeap(leader, target, 200 + leader.m_217043_().m_188503_(200));
    }

    /**
     * Does not check rank, cooldown, distance or m_20096_ as tryStartLeap does, and applies the
     * caller's cooldownTicks; returns whether a leap or handed-off ability actually started.
     */
    public static boolean forceStartLeap(Skeleton leader, LivingEntity target, int cooldownTicks) {
        if (MeteorFallHandler.isActive(leader)) return false;
        if (IronCavalryHandler.isActive(leader)) return false;
        if (target == null || !target.m_6084_() || !LegionRelations.canTarget(leader, target)) {
            return false;
        }
        String lt = leader.getPersistentData().m_128461_("LegionType");
        if ("jinjun".equals(lt)) {
            boolean fired = BlazingSunLeapHandler.tryStartLegion(leader, target);
            if (fired) setCooldown(leader, cooldownTicks);
            return fired;
        }
        if ("yueshen".equals(lt)) {
            return YueshenMoonRiteHandler.tryStart(leader, target);
        }
        // 重启任何已存在的跳（哪怕正在追击），新目标顶替旧目标
        cancelLeap(leader);
        beginLeap(leader, target, cooldownTicks);
        return true;
    }

    public static boolean isLeapActive(Skeleton leader) {
        return leader.getPersistentData().m_128441_(LEAP_TICK_COUNTER_KEY);
    }

    /**
     * The target is kept as an entity id, so handleLeapTick must look it up every tick and ends
     * the leap once it cannot. Pathing stops and velocity is zeroed so the windup starts from a
     * standstill.
     */
    private static void beginLeap(Skeleton leader, LivingEntity target, int cooldownTicks) {
        leader.getPersistentData().m_128405_(LEAP_TARGET_ID_KEY, target.m_19879_());
        leader.getPersistentData().m_128405_(LEAP_TICK_COUNTER_KEY, LEAP_TOTAL_DURATION);
        leader.m_21573_().m_26573_();
        leader.m_20256_(Vec3.f_82478_);
        setCooldown(leader, cooldownTicks);

        if (leader.m_9236_() instanceof ServerLevel sl) {
            spawnRing(sl, leader.m_20182_(), 1.2, ParticleTypes.f_123744_, 16);
            sl.m_8767_(ParticleTypes.f_123777_,
                    leader.m_20185_(), leader.m_20186_() + 0.1, leader.m_20189_(),
                    12, 0.5D, 0.05D, 0.5D, 0.015D);
        }
    }

    private static void handleLeapTick(Skeleton leader) {
        int remaining = leader.getPersistentData().m_128451_(LEAP_TICK_COUNTER_KEY);
        int targetId = leader.getPersistentData().m_128451_(LEAP_TARGET_ID_KEY);
        Entity raw = leader.m_9236_().m_6815_(targetId);
        if (!(raw instanceof LivingEntity target) || !target.m_6084_()
                || !LegionRelations.canTarget(leader, target)) {
            finishLeap(leader, false);
            return;
        }

        // Remaining 18 gives elapsed 0; remaining 14 gives elapsed 4, the last windup tick.
        int elapsed = LEAP_TOTAL_DURATION - remaining;
        if (elapsed < LEAP_WINDUP) {
            leader.m_20256_(Vec3.f_82478_);
            leader.m_21563_().m_24960_(target, 90f, 90f);
            if (leader.m_9236_() instanceof ServerLevel sl && (elapsed % 2 == 0)) {
                // The ring grows on every other windup tick: elapsed 0, 2 and 4 give radius 0.8,
                // 1.16 and 1.52 with 12, 16 and 20 particles.
                spawnRing(sl, leader.m_20182_(), 0.8 + elapsed * 0.18, ParticleTypes.f_123797_, 12 + elapsed * 2);
            }
        } else {
            // Aims 0.4 above the target's position.
            Vec3 toTarget = target.m_20182_().m_82520_(0.0D, 0.4D, 0.0D).m_82546_(leader.m_20182_());
            double horizontal = Math.sqrt(toTarget.f_82479_ * toTarget.f_82479_ + toTarget.f_82481_ * toTarget.f_82481_);
            // With the target almost straight above or below, there is no horizontal push and only
            // the vertical part moves the leader.
            Vec3 horizontalDirection = horizontal < 0.001D
                    ? Vec3.f_82478_
                    : new Vec3(toTarget.f_82479_, 0.0D, toTarget.f_82481_).m_82541_();
            // Speed grows with the horizontal gap: 5 blocks gives 0.45 + 0.6 = 1.05, and from 7.5
            // blocks on it is capped at 1.35.
            double forwardSpeed = Math.min(1.35D, 0.45D + horizontal * 0.12D);
            // Elapsed 5 to 8 climb at a fixed 0.78; from elapsed 9 the vertical speed follows the
            // height gap, e.g. a gap of 2 gives 0.18 and a gap of 0 gives -0.18, never below -1.0.
            double upward = elapsed < 9 ? 0.78D : Math.max(-1.0D, toTarget.f_82480_ * 0.18D - 0.18D);
            leader.m_20256_(horizontalDirection.m_82490_(forwardSpeed).m_82520_(0.0D, upward, 0.0D));
            leader.f_19864_ = true;
            leader.m_21563_().m_24960_(target, 90f, 90f);
            if (leader.m_9236_() instanceof ServerLevel sl) {
                sl.m_8767_(ParticleTypes.f_123744_,
                        leader.m_20185_(), leader.m_20186_() + 0.35D, leader.m_20189_(),
                        4, 0.25D, 0.20D, 0.25D, 0.02D);
                sl.m_8767_(ParticleTypes.f_123796_,
                        leader.m_20185_(), leader.m_20186_() + 0.1D, leader.m_20189_(),
                        2, 0.2D, 0.05D, 0.2D, 0.01D);
            }
        }

        // Contact counts when the leader's box, grown by 0.45 on each side, overlaps the target's
        // box.
        boolean hitTarget = leader.m_20191_().m_82400_(0.45D).m_82381_(target.m_20191_());
        // Landing only counts after elapsed 8, so standing on the ground during the windup and
        // takeoff does not end the leap at once.
        boolean landed = elapsed > 8 && leader.m_20096_();
        if (remaining > 0 && !hitTarget && !landed) {
            leader.getPersistentData().m_128405_(LEAP_TICK_COUNTER_KEY, remaining - 1);
            return;
        }
        // Contact, landing and the counter reaching 0 all end with the shockwave; only a lost or
        // untargetable target ends without it.
        finishLeap(leader, true);
    }

    private static void finishLeap(Skeleton leader, boolean success) {
        // Removing the counter key makes isLeapActive false and returns the leader to cooldown and
        // start checks on the next tick.
        leader.getPersistentData().m_128473_(LEAP_TICK_COUNTER_KEY);
        leader.getPersistentData().m_128473_(LEAP_TARGET_ID_KEY);
        leader.m_20256_(Vec3.f_82478_);
        leader.f_19864_ = true;

        if (success && leader.m_9236_() instanceof ServerLevel sl) {
            Vec3 pos = leader.m_20182_();
            // The shockwave box reaches 4 blocks out horizontally and 2 up and down from the
            // landing point.
            AABB bounds = new AABB(pos, pos).m_82377_(4.0D, 2.0D, 4.0D);
            List<LivingEntity> targets = sl.m_6443_(
                    LivingEntity.class,
                    bounds,
                    entity -> LegionRelations.canTarget(leader, entity));
            for (LivingEntity entity : targets) {
                entity.f_19802_ = 0;
                // Each entity hit takes 0.5 damage from a source built from the leader, and any
                // Mob hit switches its target to the leader.
                entity.m_6469_(leader.m_269291_().m_269333_(leader), 0.5F);
                if (entity instanceof Mob mob) {
                    mob.m_6710_(leader);
                }
                Vec3 push = entity.m_20182_().m_82546_(pos);
                // An entity almost exactly at the landing point has no direction to be pushed and
                // gets no knockback; others get 0.35 outward and 0.12 upward.
                if (push.m_165925_() > 0.001D) {
                    Vec3 launch = push.m_82541_().m_82490_(0.35D);
                    entity.m_5997_(launch.f_82479_, 0.12D, launch.f_82481_);
                }
            }
            spawnRing(sl, pos, 1.5, ParticleTypes.f_123744_, 20);
            spawnRing(sl, pos, 3.4, ParticleTypes.f_123797_, 36);
            sl.m_8767_(ParticleTypes.f_123759_,
                    pos.f_82479_, pos.f_82480_ + 0.15D, pos.f_82481_,
                    30, 1.4D, 0.20D, 1.4D, 0.08D);
            sl.m_8767_(ParticleTypes.f_123777_,
                    pos.f_82479_, pos.f_82480_ + 0.1D, pos.f_82481_,
                    18, 1.0D, 0.10D, 1.0D, 0.03D);
            sl.m_5594_(null, leader.m_20183_(),
                    SoundEvents.f_11913_, SoundSource.HOSTILE, 1.1F, 0.75F);
            sl.m_5594_(null, leader.m_20183_(),
                    SoundEvents.f_12361_, SoundSource.HOSTILE, 1.4F, 0.65F);
        }
    }

    public static void cancelLeap(Skeleton leader) {
        // When no leap is running this does nothing, so callers such as forceStartLeap do not zero
        // the leader's velocity for nothing.
        if (!leader.getPersistentData().m_128441_(LEAP_TICK_COUNTER_KEY)) return;
        finishLeap(leader, false);
    }

    /**
     * Places count single particles evenly around a flat circle just above center: count 16 puts
     * them 22.5 degrees apart, and count 0 draws nothing.
     */
    private static void spawnRing(ServerLevel sl, Vec3 center, double radius,
            SimpleParticleType type, int count) {
        for (int i = 0; i < count; i++) {
            double angle = (Math.PI * 2.0D * i) / count;
            sl.m_8767_(type,
                    center.f_82479_ + Math.cos(angle) * radius,
                    center.f_82480_ + 0.08D,
                    center.f_82481_ + Math.sin(angle) * radius,
                    1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
    }

    /**
     * Stops at 0 instead of going negative.
     */
    private static void tickCooldown(Skeleton leader) {
        int cooldown = getCooldown(leader);
        if (cooldown > 0) leader.getPersistentData().m_128405_(LEAP_COOLDOWN_KEY, cooldown - 1);
    }

    private static int getCooldown(Skeleton leader) {
        return leader.getPersistentData().m_128451_(LEAP_COOLDOWN_KEY);
    }

    private static void setCooldown(Skeleton leader, int ticks) {
        leader.getPersistentData().m_128405_(LEAP_COOLDOWN_KEY, ticks);
    }
}
