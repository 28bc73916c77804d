/*
 * Gates, runs and ends the commander's moon ward. tryStart first checks that neither ability is
 * running for the commander, that YueshenUltimateCoordinator reports the owner ready, and that the
 * owner's health is critical. Only then does it call tryBegin, so the shared cooldown is used up
 * only by a cast that actually starts. The cast is stored in ACTIVE_CASTS, and the server tick
 * handler advances each one per tick. When tick() returns false, finish() releases the coordinator
 * entry before the cast is removed.
 */
package com.example.mymod.kingarmor.legion.ability;

import com.example.mymod.kingarmor.boss.EmberThroneTeamRules;
import com.example.mymod.kingarmor.legion.LegionManager;
import com.example.mymod.kingarmor.legion.LegionRelations;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 军团长的终极：十秒月之护佑。净化国王与军团长的负面效果并给予增益，期间每秒治疗；
 * 第五秒落下银月，冲击范围内敌方并增益盟友。施放后国王进入共享的终极冷却。
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class YueshenMoonWardHandler {
    /**
     * Also sets the length of every effect this handler grants, so moonfall buffs given at tick
     * 100 outlast the ward by 100 ticks.
     */
    private static final int DURATION_TICKS = 200; // 十秒
    private static final int MOONFALL_TICK = 100;
    private static final double ALLY_RADIUS = 24.0D;
    private static final double DAMAGE_RADIUS = 14.0D;

    private static final Map<UUID, MoonWardCast> ACTIVE_CASTS = new HashMap<>();

    private YueshenMoonWardHandler() {
    }

    public static boolean isActive(Skeleton commander) {
        return ACTIVE_CASTS.containsKey(commander.m_20148_());
    }

    public static boolean tryStart(ServerPlayer owner, Skeleton commander) {
        if (!(commander.m_9236_() instanceof ServerLevel level)
                || ACTIVE_CASTS.containsKey(commander.m_20148_())
                || YueshenMoonRiteHandler.isActive(commander)
                || !LegionManager.isHighRank(commander)
                || !"yueshen".equals(commander.getPersistentData().m_128461_("LegionType"))
                || !YueshenUltimateCoordinator.isReady(owner)
                || !isKingCritical(owner)
                || !YueshenUltimateCoordinator.tryBegin(owner, commander)) {
            return false;
        }
        cleanseAndBless(owner);
        cleanseAndBless(commander);
        ACTIVE_CASTS.put(commander.m_20148_(), new MoonWardCast(level, owner, commander, owner.m_20148_()));
        level.m_5594_(null, commander.m_20183_(), SoundEvents.f_11736_, SoundSource.NEUTRAL, 1.3F, 1.35F);
        level.m_5594_(null, commander.m_20183_(), SoundEvents.f_144243_, SoundSource.NEUTRAL, 1.4F, 0.72F);
        return true;
    }

    private static boolean isKingCritical(ServerPlayer owner) {
        // Critical means below 40%: 7 of 20 health (0.35) qualifies, but 8 of 20 (0.40) does not.
        return healthRatio(owner) < 0.40F;
    }

    private static float healthRatio(LivingEntity entity) {
        // A non-positive maximum yields 1.0, which avoids dividing by zero and never counts as
        // critical.
        return entity.m_21233_() <= 0.0F ? 1.0F : entity.m_21223_() / entity.m_21233_();
    }

    private static void cleanseAndBless(LivingEntity entity) {
        // Copies the effect list before removing from it, and removes each effect whose category
        // is HARMFUL. It then adds two effects lasting DURATION_TICKS, at amplifiers 2 and 1.
        List.copyOf(entity.m_21220_()).stream()
                .filter(effect -> effect.m_19544_().m_19483_() == MobEffectCategory.HARMFUL)
                .forEach(effect -> entity.m_21195_(effect.m_19544_()));
        entity.m_7292_(new MobEffectInstance(MobEffects.f_19617_, DURATION_TICKS, 2, false, true, true));
        entity.m_7292_(new MobEffectInstance(MobEffects.f_19606_, DURATION_TICKS, 1, false, true, true));
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || ACTIVE_CASTS.isEmpty()) {
            return;
        }
        Iterator<MoonWardCast> iterator = ACTIVE_CASTS.values().iterator();
        while (iterator.hasNext()) {
            MoonWardCast cast = iterator.next();
            // Calls finish before removal, so the owner's coordinator entry is released whenever a
            // ward ends, whether early or on time.
            if (!cast.tick()) {
                cast.finish();
                iterator.remove();
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        ACTIVE_CASTS.clear();
    }

    private static final class MoonWardCast {
        private final ServerLevel level;
        private final ServerPlayer owner;
        private final Skeleton commander;
        private final UUID ownerId;
        private int tick;
        private boolean moonFallen;

        private MoonWardCast(ServerLevel level, ServerPlayer owner, Skeleton commander, UUID ownerId) {
            this.level = level;
            this.owner = owner;
            this.commander = commander;
            this.ownerId = ownerId;
        }

        /**
         * Ends the ward if either participant fails the alive or removed checks or has changed
         * level. Heals of 1.0 land at ticks 20, 40 and so on up to 200, ten per full ward, because
         * tick 200 heals before returning false.
         */
        private boolean tick() {
            if (!owner.m_6084_() || owner.m_213877_() || owner.m_9236_() != level
                    || !commander.m_6084_() || commander.m_213877_() || commander.m_9236_() != level) {
                return false;
            }
            tick++;
            // With more than four wards running, moon particles are drawn every 10 ticks instead
            // of every 5, halving their output.
            int visualInterval = ACTIVE_CASTS.size() > 4 ? 10 : 5;
            if (!moonFallen && tick % visualInterval == 0) {
                spawnMoon(owner, tick);
                spawnMoon(commander, tick);
            }
            if (tick % 20 == 0) {
                owner.m_5634_(1.0F);
                commander.m_5634_(1.0F);
            }
            // moonFallen makes the moonfall fire once, at tick 100, and also stops the hovering
            // moons; on tick 100 the moon is still drawn before the fall.
            if (!moonFallen && tick >= MOONFALL_TICK) {
                moonFallen = true;
                performMoonfall();
            }
            return tick < DURATION_TICKS;
        }

        private void spawnMoon(LivingEntity target, int age) {
            // From age 85 the moon sinks 0.22 per tick, capped at m_20206_ + 1.1. By age 100 that
            // is 3.3 before the cap. The centre starts 1.25 above m_20186_ + m_20206_, so once
            // capped it sits 0.15 above m_20186_.
            double fallOffset = age < MOONFALL_TICK - 15 ? 0.0D : Math.min(target.m_20206_() + 1.1D, (age - (MOONFALL_TICK - 15)) * 0.22D);
            double centerY = target.m_20186_() + target.m_20206_() + 1.25D - fallOffset;
            double rotation = age * 0.035D;
            // Seven points 0.72 rad apart, starting at -2.15, span about 4.3 rad of a 0.34-radius
            // circle, which leaves an open crescent that turns 0.035 rad per tick.
            for (int i = 0; i < 7; i++) {
                double angle = -2.15D + i * 0.72D + rotation;
                double x = target.m_20185_() + Math.cos(angle) * 0.34D;
                double y = centerY + Math.sin(angle) * 0.34D;
                level.m_8767_(ParticleTypes.f_123810_, x, y, target.m_20189_(), 1, 0.0D, 0.0D, 0.0D, 0.0D);
            }
            level.m_8767_(ParticleTypes.f_175827_, target.m_20185_(), centerY, target.m_20189_(), 2, 0.2D, 0.2D, 0.2D, 0.0D);
        }

        /**
         * Buffs each living ally of the commander within the larger box, excluding the commander
         * itself. It then deals 6 damage to each targetable entity in the smaller box and passes
         * the commander to surviving mobs through m_6710_.
         */
        private void performMoonfall() {
            Vec3 center = commander.m_20182_();
            AABB allyArea = new AABB(center, center).m_82377_(ALLY_RADIUS, 10.0D, ALLY_RADIUS);
            for (LivingEntity ally : level.m_6443_(LivingEntity.class, allyArea,
                    entity -> entity != commander && entity.m_6084_() && EmberThroneTeamRules.areAllied(commander, entity))) {
                ally.m_7292_(new MobEffectInstance(MobEffects.f_19596_, DURATION_TICKS, 0, false, true, true));
                ally.m_7292_(new MobEffectInstance(MobEffects.f_19617_, DURATION_TICKS, 0, false, true, true));
            }
            AABB damageArea = new AABB(center, center).m_82377_(DAMAGE_RADIUS, 8.0D, DAMAGE_RADIUS);
            for (LivingEntity enemy : level.m_6443_(LivingEntity.class, damageArea,
                    entity -> LegionRelations.canTarget(commander, entity))) {
                enemy.f_19802_ = 0;
                enemy.m_6469_(commander.m_269291_().m_269425_(), 6.0F);
                if (enemy instanceof Mob mob && enemy.m_6084_()) {
                    mob.m_6710_(commander);
                }
            }
            // Particle counts grow with radius, keeping spacing at roughly 1 to 1.6 blocks; the
            // outer ring matches DAMAGE_RADIUS.
            spawnImpactRing(center, 4.0D, 24);
            spawnImpactRing(center, 9.0D, 40);
            spawnImpactRing(center, 14.0D, 56);
            level.m_8767_(ParticleTypes.f_123747_, center.f_82479_, center.f_82480_ + 1.0D, center.f_82481_, 1, 0.0D, 0.0D, 0.0D, 0.0D);
            level.m_8767_(ParticleTypes.f_123810_, center.f_82479_, center.f_82480_ + 0.5D, center.f_82481_, 45, 5.5D, 1.3D, 5.5D, 0.02D);
            BlockPos pos = BlockPos.m_274446_(center);
            level.m_5594_(null, pos, SoundEvents.f_11913_, SoundSource.NEUTRAL, 0.7F, 1.65F);
            level.m_5594_(null, pos, SoundEvents.f_11739_, SoundSource.NEUTRAL, 1.5F, 0.68F);
        }

        private void spawnImpactRing(Vec3 center, double radius, int count) {
            for (int i = 0; i < count; i++) {
                double angle = Math.PI * 2.0D * i / count;
                level.m_8767_(ParticleTypes.f_175827_,
                        center.f_82479_ + Math.cos(angle) * radius,
                        center.f_82480_ + 0.15D,
                        center.f_82481_ + Math.sin(angle) * radius,
                        1, 0.0D, 0.04D, 0.0D, 0.0D);
            }
        }

        private void finish() {
            // Relies on the coordinator's two-argument remove, so the entry is cleared only if it
            // still names this commander.
            YueshenUltimateCoordinator.finish(ownerId, commander.m_20148_());
        }
    }
}
