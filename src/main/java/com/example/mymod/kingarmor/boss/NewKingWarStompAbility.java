/*
 * Runs a timed charge-and-rush attack for the new king boss, with one Cast per boss UUID kept in a
 * static map. tickEncounter is the per-tick driver: it advances a running cast until Cast.tick
 * reports it finished. Otherwise, in the unsteady throne phase, it waits for a persisted ready
 * time and a target 4 to 28 blocks away, sets the next cooldown and calls tryStart. A cast charges
 * for 20 ticks and rushes with periodic shockwaves until tick 200, while deferDamage soaks the
 * hurt amounts aimed at the boss. After that, the soaked total, scaled down, is dealt back over
 * 120 ticks, and isApplyingDeferredDamage marks those hits.
 */
package com.example.mymod.kingarmor.boss;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

import org.joml.Vector3f;

/**
 * Charging stomp of the new king during the unsteady throne phase; damage taken while it runs is deferred.
 */
final class NewKingWarStompAbility {
    /**
     * Persistent-data key holding the game time when the next automatic cast may begin; 0 means no
     * time has been set yet.
     */
    private static final String NEXT_CAST = "fantasyweapons:new_king_ochokochi_ready_at";
    private static final int CHARGE_TICKS = 20;
    /**
     * Stages by Cast.age: ticks 1-20 charge, 21-140 fast rush, 141-200 slow rush with denser
     * shockwaves, then up to 120 ticks of deferred damage.
     */
    private static final int RUSH_END_TICK = 140;
    private static final int ACTIVE_END_TICK = 200;
    private static final int DOT_TICKS = 120;
    private static final int NORMAL_COOLDOWN_TICKS = 600;
    private static final int LONE_KING_COOLDOWN_TICKS = 400;
    /**
     * One live cast per boss UUID; an entry leaves only when tick returns false or cancelEncounter
     * matches its encounter id.
     */
    private static final Map<UUID, Cast> CASTS = new HashMap<>();

    private NewKingWarStompAbility() {
    }

    static void tickEncounter(NewKingEncounter encounter) {
        NewKingBossEntity boss = encounter.boss();
        if (boss == null) {
            return;
        }
        // A running cast takes the whole tick, so no new cast is considered until the old one has
        // been removed.
        Cast cast = CASTS.get(boss.m_20148_());
        if (cast != null) {
            if (!cast.tick(encounter, boss)) {
                cast.cleanup(boss);
                CASTS.remove(boss.m_20148_());
            }
            return;
        }
        if (encounter.phase() != NewKingEncounterPhase.THRONE_UNSTEADY) {
            return;
        }
        // The stomp is never started while the meteor, cavalry or super-armor abilities are
        // running.
        if (!encounter.phase().isCombatActive()
                || DungeonMeteorFallAbility.isActive(boss)
                || IronCavalryHandler.isActive(boss)
                || NewKingChampionAbilityRuntime.hasSuperArmor(boss)) {
            return;
        }
        long now = encounter.level().m_46467_();
        long readyAt = boss.getPersistentData().m_128454_(NEXT_CAST);
        // The first eligible tick only arms the timer: at time 1000 the earliest cast comes at
        // 1600.
        if (readyAt == 0L) {
            boss.getPersistentData().m_128356_(NEXT_CAST, now + NORMAL_COOLDOWN_TICKS);
            return;
        }
        // The boss's tick count must also be a multiple of 10, so target selection runs at most
        // once every 10 ticks.
        if (now < readyAt || (boss.f_19797_ % 10) != 0) {
            return;
        }
        LivingEntity target = NewKingCombatAi.selectTarget(encounter, boss.m_20182_(), 32.0D, boss.m_5448_());
        // A target closer than 4 or farther than 28 blocks leaves the cooldown untouched, so the
        // check repeats.
        if (target == null || boss.m_20270_(target) < 4.0D || boss.m_20270_(target) > 28.0D) {
            return;
        }
        int cooldown = encounter.phase() == NewKingEncounterPhase.LONE_KING ? LONE_KING_COOLDOWN_TICKS : NORMAL_COOLDOWN_TICKS;
        // The cooldown is written before tryStart, so it is spent even if tryStart then rejects
        // the target.
        boss.getPersistentData().m_128356_(NEXT_CAST, now + cooldown);
        tryStart(encounter, boss, target);
    }

    /**
     * True only during the 200 active ticks and false in the deferred-damage tail, even though the
     * cast still exists then.
     */
    static boolean isActive(NewKingBossEntity boss) {
        Cast cast = CASTS.get(boss.m_20148_());
        return cast != null && cast.age <= ACTIVE_END_TICK;
    }

    /**
     * This repeats the exclusion checks and refuses a second cast for the same boss, so callers
     * other than tickEncounter get the same guards.
     */
    static boolean tryStart(NewKingEncounter encounter, NewKingBossEntity boss, LivingEntity target) {
        if (target == null
                || !target.m_6084_()
                || CASTS.containsKey(boss.m_20148_())
                || DungeonMeteorFallAbility.isActive(boss)
                || IronCavalryHandler.isActive(boss)
                || NewKingChampionAbilityRuntime.hasSuperArmor(boss)) {
            return false;
        }
        // Horizontal offset to the target, with y zeroed.
        Vec3 direction = target.m_20182_().m_82546_(boss.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
        // If the target is almost straight above or below, a vertical gap under 3 aborts;
        // otherwise the boss's own yaw supplies the heading.
        if (direction.m_82556_() < 0.01D) {
            if (Math.abs(target.m_20186_() - boss.m_20186_()) < 3.0D) {
                return false;
            }
            direction = Vec3.m_82498_(0.0F, boss.m_146908_()).m_82542_(1.0D, 0.0D, 1.0D);
        }
        Cast started = new Cast(encounter.id(), target.m_20148_(), direction.m_82541_());
        CASTS.put(boss.m_20148_(), started);
        started.start(encounter, boss);
        return true;
    }

    /**
     * Caps the ready time at now + 400: an unset or later value is pulled in, and an earlier one
     * is kept. With now 1000, a stored 1600 becomes 1400, while a stored 1200 stays.
     */
    static void enterLoneKing(NewKingBossEntity boss, long now) {
        long latestNormalReadyAt = now + LONE_KING_COOLDOWN_TICKS;
        long readyAt = boss.getPersistentData().m_128454_(NEXT_CAST);
        if (readyAt == 0L || readyAt > latestNormalReadyAt) {
            boss.getPersistentData().m_128356_(NEXT_CAST, latestNormalReadyAt);
        }
    }

    /**
     * While the cast is active, this adds the hurt amount to the cast's pool, zeroes the event
     * amount and returns true. The applyingDeferredDamage check stops the drain hits from being
     * soaked again.
     */
    static boolean deferDamage(NewKingBossEntity boss, LivingHurtEvent event) {
        Cast cast = CASTS.get(boss.m_20148_());
        if (cast == null || cast.age > ACTIVE_END_TICK || cast.applyingDeferredDamage || event.getAmount() <= 0.0F) {
            return false;
        }
        cast.deferredDamage += event.getAmount();
        event.setAmount(0.0F);
        return true;
    }

    static boolean isApplyingDeferredDamage(NewKingBossEntity boss) {
        Cast cast = CASTS.get(boss.m_20148_());
        return cast != null && cast.applyingDeferredDamage;
    }

    /**
     * Each kill in the active window adds a rage stack, and each stack shrinks the damage dealt
     * back later.
     */
    static void onKill(NewKingBossEntity boss) {
        Cast cast = CASTS.get(boss.m_20148_());
        if (cast != null && cast.age <= ACTIVE_END_TICK) {
            cast.rageStacks++;
        }
    }

    /**
     * Removal goes through the iterator so entries can be dropped mid-loop; cleanup runs only when
     * the encounter and its boss can still be found.
     */
    static void cancelEncounter(UUID encounterId) {
        Iterator<Map.Entry<UUID, Cast>> iterator = CASTS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Cast> entry = iterator.next();
            if (!entry.getValue().encounterId.equals(encounterId)) {
                continue;
            }
            NewKingEncounterManager.encounter(encounterId).map(NewKingEncounter::boss).ifPresent(entry.getValue()::cleanup);
            iterator.remove();
        }
    }

    /**
     * Per-cast state: the locked target id, the current heading, the tick age, and the soaked
     * damage with its drain counters.
     */
    private static final class Cast {
        private final UUID encounterId;
        private final UUID targetId;
        private Vec3 direction;
        private int age;
        private int rageStacks;
        private float deferredDamage;
        private float dotRemaining;
        private int dotTicksRemaining;
        private boolean applyingDeferredDamage;

        private Cast(UUID encounterId, UUID targetId, Vec3 direction) {
            this.encounterId = encounterId;
            this.targetId = targetId;
            this.direction = direction;
        }

        /**
         * Applies the same boss flag and navigation call that tick repeats on every active tick,
         * sets warning level 1 and plays the opening sound.
         */
        private void start(NewKingEncounter encounter, NewKingBossEntity boss) {
            boss.m_21557_(true);
            boss.m_21573_().m_26573_();
            boss.setWarning(1);
            encounter.level().m_5594_(null, boss.m_20183_(), SoundEvents.f_215762_, SoundSource.HOSTILE, 1.4F, 0.7F);
        }

        private boolean tick(NewKingEncounter encounter, NewKingBossEntity boss) {
            // Returning false ends the cast: the boss is dead or removed, or it now belongs to
            // another encounter.
            if (!boss.m_6084_() || boss.m_213877_() || !boss.getEncounterId().equals(encounterId)) {
                return false;
            }
            age++;
            if (age <= ACTIVE_END_TICK) {
                boss.m_21557_(true);
                boss.m_21573_().m_26573_();
                // Velocity is zeroed on every active tick, so all motion comes from the direct
                // move in tickRush.
                boss.m_20256_(Vec3.f_82478_);
                LivingEntity target = resolveTarget(encounter);
                if (age <= CHARGE_TICKS) {
                    tickCharge(encounter, boss, target);
                } else {
                    tickRush(encounter, boss, target);
                }
                // On the last active tick, the soaked damage becomes the drain pool and the boss's
                // warning and flag are cleared.
                if (age == ACTIVE_END_TICK) {
                    beginDeferredDamage(boss);
                    boss.setWarning(0);
                    boss.m_21557_(false);
                }
                return true;
            }
            boss.m_21557_(false);
            // Drains the pool evenly over the remaining ticks, so 90 pooled over 120 ticks deals
            // 0.75 per tick. Dividing by the remaining count means the last tick takes whatever is
            // left, and the drain stops when either counter runs out.
            if (dotTicksRemaining > 0 && dotRemaining > 0.001F) {
                float amount = dotRemaining / dotTicksRemaining;
                dotRemaining -= amount;
                dotTicksRemaining--;
                applyingDeferredDamage = true;
                // Resetting the hurt cooldown lets each small drain hit land on consecutive ticks.
                boss.f_19802_ = 0;
                boss.m_6469_(boss.m_269291_().m_269425_(), amount);
                applyingDeferredDamage = false;
                return true;
            }
            return false;
        }

        private void tickCharge(NewKingEncounter encounter, NewKingBossEntity boss, LivingEntity target) {
            if (target != null) {
                face(boss, target.m_20182_().m_82546_(boss.m_20182_()));
            }
            ServerLevel level = encounter.level();
            // Progress grows from 0.05 to 1.0 over the charge and widens the particle spread.
            double progress = age / (double) CHARGE_TICKS;
            if (age % 2 == 0) {
                level.m_8767_(ParticleTypes.f_123777_, boss.m_20185_(), boss.m_20186_() + 0.3D, boss.m_20189_(), 8, 0.8D * progress, 0.2D, 0.8D * progress, 0.02D);
                level.m_8767_(ParticleTypes.f_123744_, boss.m_20185_(), boss.m_20186_() + 0.2D, boss.m_20189_(), 10, 1.0D * progress, 0.1D, 1.0D * progress, 0.015D);
                DustParticleOptions warning = new DustParticleOptions(new Vector3f(1.0F, 0.32F, 0.05F), 1.25F);
                Vec3 start = boss.m_20182_().m_82549_(direction.m_82490_(1.5D));
                // Twelve warning dust points run along the locked heading, from 1.5 to about 13
                // blocks out, at the arena center's height.
                for (int point = 0; point < 12; point++) {
                    Vec3 position = start.m_82549_(direction.m_82490_(point * 1.05D));
                    level.m_8767_(warning, position.f_82479_, encounter.center().m_123342_() + 0.08D, position.f_82481_, 1, 0.0D, 0.0D, 0.0D, 0.0D);
                }
            }
            if (age == CHARGE_TICKS) {
                level.m_5594_(null, boss.m_20183_(), SoundEvents.f_12376_, SoundSource.HOSTILE, 1.35F, 0.55F);
            }
        }

        private void tickRush(NewKingEncounter encounter, NewKingBossEntity boss, LivingEntity target) {
            if (target != null && target.m_6084_()) {
                Vec3 desired = target.m_20182_().m_82546_(boss.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
                if (desired.m_82556_() > 0.01D && boss.m_20270_(target) > 1.6D) {
                    // Steers 5.5% toward the target per tick in the fast rush and 2.5% in the slow
                    // rush, and not at all within 1.6 blocks.
                    direction = rotateToward(direction, desired.m_82541_(), age <= RUSH_END_TICK ? 0.055D : 0.025D);
                }
            }
            // 0.38 blocks per tick in the fast rush and 0.16 in the slow one, each cut to 35%
            // within 1.5 blocks of the target.
            double speed = age <= RUSH_END_TICK ? 0.38D : 0.16D;
            if (target != null && boss.m_20270_(target) <= 1.5D) {
                speed *= 0.35D;
            }
            Vec3 movement = direction.m_82490_(speed);
            // Clears player-placed blocks up to 2.4 blocks ahead before moving.
            encounter.destroyPlayerPlacedBlocksAlong(boss.m_20182_(), boss.m_20182_().m_82549_(direction.m_82490_(2.4D)), 1.75D, 3.2D);
            NewKingWarStompAbility.move(encounter.level(), boss, movement);
            face(boss, direction);
            int interval = age <= RUSH_END_TICK ? 10 : 5;
            // Shockwaves count from the end of the charge: every 10 ticks at 30, 40 … 140, then
            // every 5 at 145, 150 … 200.
            if ((age - CHARGE_TICKS) % interval == 0) {
                boolean late = age > RUSH_END_TICK;
                shockwave(encounter, boss, late);
            }
            if (age % 2 == 0) {
                encounter.level().m_8767_(ParticleTypes.f_123744_, boss.m_20185_(), boss.m_20186_() + 0.25D, boss.m_20189_(), 7, 0.7D, 0.18D, 0.7D, 0.035D);
            }
        }

        private LivingEntity resolveTarget(NewKingEncounter encounter) {
            // Keeps the original target while it is alive; otherwise a new target is picked each
            // tick without being stored.
            Entity entity = encounter.level().m_8791_(targetId);
            if (entity instanceof LivingEntity living && living.m_6084_()) {
                return living;
            }
            return NewKingCombatAi.selectTarget(encounter, encounter.boss() == null ? Vec3.m_82512_(encounter.center()) : encounter.boss().m_20182_(), 32.0D, null);
        }

        private void shockwave(NewKingEncounter encounter, NewKingBossEntity boss, boolean late) {
            // Health above 80 adds nothing. An early hit deals 4 + 0.2 × health, at most 20, and a
            // late hit 1 + 0.1 × health, at most 9; at 50 health that is 14 early and 6 late.
            float healthContribution = Math.min(80.0F, boss.m_21223_());
            float damage = late ? 1.0F + healthContribution * 0.10F : 4.0F + healthContribution * 0.20F;
            double radius = late ? 5.2D : 6.2D;
            encounter.destroyPlayerPlacedBlocks(boss.m_20182_(), radius, late ? 4.0D : 5.5D);
            for (LivingEntity target : encounter.validTargets(boss.m_20182_(), radius)) {
                target.f_19802_ = 0;
                target.m_6469_(boss.m_269291_().m_269333_(boss), damage);
                Vec3 push = target.m_20182_().m_82546_(boss.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
                // A target directly under the boss gets no knockback, so a zero vector is never
                // normalized.
                if (push.m_82556_() > 0.01D) {
                    push = push.m_82541_().m_82490_(late ? 0.75D : 1.05D);
                    target.m_5997_(push.f_82479_, 0.24D, push.f_82481_);
                }
            }
            ring(encounter.level(), boss.m_20182_(), radius, late ? ParticleTypes.f_123762_ : ParticleTypes.f_123744_, late ? 30 : 44);
            encounter.level().m_5594_(null, boss.m_20183_(), SoundEvents.f_11913_, SoundSource.HOSTILE, late ? 0.75F : 1.05F, late ? 0.9F : 0.68F);
        }

        private void beginDeferredDamage(NewKingBossEntity boss) {
            // Each rage stack trims 0.75%, capped at 80%, so 10 stacks leave 0.9 × 0.925 = 83.25%
            // of the soaked damage.
            double rageReduction = Math.min(0.80D, rageStacks * 0.0075D);
            dotRemaining = (float) (deferredDamage * 0.90D * (1.0D - rageReduction));
            dotTicksRemaining = DOT_TICKS;
            if (dotRemaining > 0.0F) {
                boss.m_9236_().m_5594_(null, boss.m_20183_(), SoundEvents.f_11937_, SoundSource.HOSTILE, 1.0F, 0.65F);
            }
        }

        /**
         * Clears the flag, the warning and the velocity, so an aborted cast leaves none of them
         * set.
         */
        private void cleanup(NewKingBossEntity boss) {
            applyingDeferredDamage = false;
            boss.setWarning(0);
            boss.m_21557_(false);
            boss.m_20256_(Vec3.f_82478_);
        }
    }

    /**
     * Moves the entity by delta if its shifted box has no collisions. Otherwise it tries a step of
     * the same length rotated 90° horizontally, (x, z) to (-z, x), and stays put if both are
     * blocked.
     */
    private static void move(ServerLevel level, LivingEntity entity, Vec3 delta) {
        Vec3 destination = entity.m_20182_().m_82549_(delta);
        AABB moved = entity.m_20191_().m_82383_(delta);
        if (level.m_45756_(entity, moved)) {
            entity.m_7678_(destination.f_82479_, destination.f_82480_, destination.f_82481_, entity.m_146908_(), entity.m_146909_());
            entity.f_19864_ = true;
            return;
        }
        Vec3 side = new Vec3(-delta.f_82481_, 0.0D, delta.f_82479_);
        AABB sideMoved = entity.m_20191_().m_82383_(side);
        if (level.m_45756_(entity, sideMoved)) {
            entity.m_7678_(entity.m_20185_() + side.f_82479_, entity.m_20186_(), entity.m_20189_() + side.f_82481_, entity.m_146908_(), entity.m_146909_());
            entity.f_19864_ = true;
        }
    }

    /**
     * Linear blend followed by normalization; if the two vectors nearly cancel, the result snaps
     * to desired.
     */
    private static Vec3 rotateToward(Vec3 current, Vec3 desired, double amount) {
        Vec3 blended = current.m_82490_(1.0D - amount).m_82549_(desired.m_82490_(amount));
        return blended.m_82556_() < 0.01D ? desired : blended.m_82541_();
    }

    private static void face(LivingEntity entity, Vec3 direction) {
        if (direction.m_82556_() < 0.001D) {
            return;
        }
        // The angle from z and x, converted to degrees minus 90, gives the yaw, so a heading along
        // +z yields 0.
        float yaw = (float) (Mth.m_14136_(direction.f_82481_, direction.f_82479_) * 57.2957763671875D) - 90.0F;
        entity.m_146922_(yaw);
        entity.m_5616_(yaw);
        entity.m_5618_(yaw);
    }

    /**
     * Spaces the particles evenly around a circle of the given radius, slightly above the center's
     * height.
     */
    private static void ring(ServerLevel level, Vec3 center, double radius, ParticleOptions particle, int count) {
        for (int index = 0; index < count; index++) {
            double angle = Math.PI * 2.0D * index / count;
            level.m_8767_(particle, center.f_82479_ + Math.cos(angle) * radius, center.f_82480_ + 0.18D, center.f_82481_ + Math.sin(angle) * radius, 1, 0.0D, 0.02D, 0.0D, 0.0D);
        }
    }
}
