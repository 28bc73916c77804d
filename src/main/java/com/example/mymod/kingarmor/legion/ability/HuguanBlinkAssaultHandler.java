/*
 * Runs a timed, multi-phase ultimate for a high-rank "huguan" legion skeleton commander. tryStart
 * picks up to five targets, takes the shared ultimate cooldown and registers a BlinkAssaultCast in
 * a static map keyed by the commander's UUID. The END phase of each server tick advances every
 * registered cast once: a hop away from the primary target, 40 ticks of aiming, a volley at tick
 * 50, then from tick 70 one blink strike per marked target every 3 ticks, and finally a return to
 * the start point. Commander flags and the weapon set in begin are put back in finish, using
 * values captured at construction, after the cast ends or when the server stops.
 */
package com.example.mymod.kingarmor.legion.ability;

import com.example.mymod.kingarmor.legion.LegionManager;
import com.example.mymod.kingarmor.legion.LegionRelations;
import com.example.mymod.kingarmor.legion.LegionThreatManager;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.TriggerAfterimageEffectPacket;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Subscribed on the Forge bus, so the static tick and stopping handlers run without manual
 * registration. All cast state lives in one static map that serves every level.
 */
@Mod.EventBusSubscriber(
        modid = "fantasyweapons",
        bus = Mod.EventBusSubscriber.Bus.FORGE
)
public final class HuguanBlinkAssaultHandler {
    /**
     * Upper bound on the list findTargets returns, with the commander's current target and the
     * owner's recent threat placed first.
     */
    private static final int MAX_TARGETS = 5;
    /**
     * Used to inflate the commander's box for the nearest-entity search and, squared (784), as the
     * distance limit in isValidTarget.
     */
    private static final double TARGET_RANGE = 28.0D;
    private static final int BACKSTEP_TICKS = 10;
    private static final int AIM_TICKS = 40;
    /**
     * Derived schedule: volley on tick 50 (10 + 40) and blink start on tick 70. Marks are redrawn
     * on ticks 52, 56, 60, 64 and 68 in between.
     */
    private static final int VOLLEY_HIT_TICK = BACKSTEP_TICKS + AIM_TICKS;
    private static final int BLINK_START_TICK = VOLLEY_HIT_TICK + 20;
    /**
     * Gap between blink strikes. With five marked targets still alive, strikes land on ticks 70,
     * 73, 76, 79 and 82, and the return follows on 85.
     */
    private static final int BLINK_INTERVAL_TICKS = 3;
    /**
     * Margin added around the primary target's box when collecting splash victims. Each victim
     * takes BLINK_SPLASH_DAMAGE from the same m_269333_ source as the first split hit.
     */
    private static final double BLINK_SPLASH_RADIUS = 1.0D;
    private static final float BLINK_SPLASH_DAMAGE = 4.0F;
    /**
     * One in-progress cast per commander UUID. tryStart writes it, onServerTick prunes it and
     * onServerStopping empties it.
     */
    private static final Map<UUID, BlinkAssaultCast> ACTIVE_CASTS = new HashMap<>();

    private HuguanBlinkAssaultHandler() {
    }

    /**
     * True from a successful tryStart until the cast's tick returns false or the server stops.
     */
    public static boolean isActive(Skeleton commander) {
        return ACTIVE_CASTS.containsKey(commander.m_20148_());
    }

    /**
     * Returns false with no side effects when the level is not a ServerLevel, a cast already runs
     * for this commander, it is not high rank, its persisted LegionType is not huguan, or the
     * ultimate is not ready.
     */
    public static boolean tryStart(ServerPlayer owner, Skeleton commander) {
        if (!(commander.m_9236_() instanceof ServerLevel level)
                || ACTIVE_CASTS.containsKey(commander.m_20148_())
                || !LegionManager.isHighRank(commander)
                || !"huguan".equals(commander.getPersistentData().m_128461_("LegionType"))
                || !LegionCommanderUltimateCooldown.isReady(commander)) {
            return false;
        }

        // Targets are gathered before tryBegin, so a commander with nothing valid in range keeps
        // its cooldown. If tryBegin still refuses, nothing is registered.
        List<LivingEntity> targets = findTargets(owner, commander);
        if (targets.isEmpty() || !LegionCommanderUltimateCooldown.tryBegin(commander)) {
            return false;
        }

        // The constructor reads the commander's pre-cast state, so it must run before begin;
        // otherwise the saved fields would capture the overridden values.
        BlinkAssaultCast cast = new BlinkAssaultCast(level, commander, targets);
        ACTIVE_CASTS.put(commander.m_20148_(), cast);
        cast.begin();
        return true;
    }

    private static List<LivingEntity> findTargets(ServerPlayer owner, Skeleton commander) {
        // LinkedHashMap keeps insertion order, so the current target, if valid, becomes index 0.
        // That entry is the primary target for the backstep direction and the first one faced.
        Map<UUID, LivingEntity> selected = new LinkedHashMap<>();
        addIfValid(selected, commander, commander.m_5448_());
        // An empty Optional becomes null and is rejected by isValidTarget. putIfAbsent skips the
        // threat when it is the same entity as the current target.
        addIfValid(selected, commander, LegionThreatManager.recentThreat(owner).orElse(null));

        // Fill the remaining slots with the nearest valid targets
        int remaining = MAX_TARGETS - selected.size();
        // The box search is sorted by squared distance from the commander and cut to the free slot
        // count. For example, with two slots taken, only the three nearest valid entities are
        // considered.
        if (remaining > 0) {
            commander.m_9236_()
                    .m_6443_(LivingEntity.class,
                            commander.m_20191_().m_82400_(TARGET_RANGE),
                            target -> isValidTarget(commander, target)).stream()
                    .sorted(Comparator.comparingDouble(commander::m_20280_))
                    .limit(remaining)
                    .forEachOrdered(target -> selected.putIfAbsent(target.m_20148_(), target));
        }
        // Returns a fresh list in selection order. It is empty when nothing qualified, which
        // tryStart treats as failure.
        return new ArrayList<>(selected.values());
    }

    /**
     * Guards the priority additions with the same size cap and validity rule used by the
     * nearest-entity fill.
     */
    private static void addIfValid(Map<UUID, LivingEntity> selected, Skeleton commander,
                                   LivingEntity target) {
        if (selected.size() < MAX_TARGETS && isValidTarget(commander, target)) {
            selected.putIfAbsent(target.m_20148_(), target);
        }
    }

    /**
     * Requires the same level, a passing m_6084_ check, a distance within 28 blocks and
     * LegionRelations.canTarget. Null is rejected first, so the later checks never see it.
     */
    private static boolean isValidTarget(Skeleton commander, LivingEntity target) {
        return target != null
                && target.m_9236_() == commander.m_9236_()
                && target.m_6084_()
                && commander.m_20280_(target) <= TARGET_RANGE * TARGET_RANGE
                && LegionRelations.canTarget(commander, target);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase advances casts, so each cast steps exactly once per server tick.
        // Empty maps skip the iterator.
        if (event.phase != TickEvent.Phase.END || ACTIVE_CASTS.isEmpty()) {
            return;
        }

        Iterator<BlinkAssaultCast> iterator = ACTIVE_CASTS.values().iterator();
        while (iterator.hasNext()) {
            BlinkAssaultCast cast = iterator.next();
            // A false return means the cast completed its return or its commander failed the entry
            // checks in tick. finish(false) restores state, and removing through the iterator
            // avoids a concurrent modification of ACTIVE_CASTS.
            if (!cast.tick()) {
                cast.finish(false);
                iterator.remove();
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Copies and clears first, so the map is empty before any finish runs. finish(true) skips
        // the teleport back to origin.
        List<BlinkAssaultCast> casts = List.copyOf(ACTIVE_CASTS.values());
        ACTIVE_CASTS.clear();
        casts.forEach(cast -> cast.finish(true));
    }

    /**
     * Holds one cast's schedule and the commander's saved state. tick starts at 0 and is
     * incremented at the top of each tick call, so the first call handles tick 1.
     */
    private static final class BlinkAssaultCast {
        private final ServerLevel level;
        private final Skeleton commander;
        /**
         * Stored as UUIDs and re-resolved through the level each time, so a target that is gone or
         * in another level is simply skipped.
         */
        private final List<UUID> selectedTargets;
        /**
         * The subset of selectedTargets that were resolvable and passed m_6084_ at volley time, in
         * the same order. The blink phase walks it with targetIndex.
         */
        private final List<UUID> markedTargets = new ArrayList<>();
        private final net.minecraft.world.phys.Vec3 origin;
        private final net.minecraft.world.phys.Vec3 backstepEnd;
        private final float originYaw;
        /**
         * Copy of the main-hand stack taken before the cast replaces it.
         */
        private final ItemStack originalWeapon;
        private final boolean originalNoAi;
        private final boolean originalInvulnerable;
        private final boolean originalNoGravity;
        private final boolean originalNoPhysics;
        private final boolean originalAggressive;
        private final LivingEntity originalTarget;

        private int tick;
        private int targetIndex;
        /**
         * -1 means no return is scheduled. Once it is set, no more strikes start and the cast ends
         * on that tick.
         */
        private int returnTick = -1;
        /**
         * Makes returnToOrigin run at most once, since both tick and finish(false) call it when a
         * cast ends normally.
         */
        private boolean returned;

        private BlinkAssaultCast(ServerLevel level, Skeleton commander, List<LivingEntity> targets) {
            this.level = level;
            this.commander = commander;
            this.selectedTargets = targets.stream().map(Entity::m_20148_).toList();
            this.origin = commander.m_20182_();
            // targets cannot be empty here because tryStart checks it, so index 0 is the
            // highest-priority target.
            this.backstepEnd = findBackstepEnd(targets.get(0));
            this.originYaw = commander.m_146908_();
            this.originalWeapon = commander.m_21205_().m_41777_();
            this.originalNoAi = commander.m_21525_();
            this.originalInvulnerable = commander.m_20147_();
            this.originalNoGravity = commander.m_20068_();
            this.originalNoPhysics = commander.f_19794_;
            this.originalAggressive = commander.m_5912_();
            this.originalTarget = commander.m_5448_();
        }

        private void begin() {
            // Overrides the commander state captured in the constructor and zeroes its motion
            // before the scripted teleports begin.
            commander.m_21573_().m_26573_();
            commander.m_6710_(null);
            commander.m_21557_(true);
            commander.m_20242_(true);
            commander.f_19794_ = true;
            commander.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
            face(firstLivingTarget());
            level.m_8767_(ParticleTypes.f_123759_, commander.m_20185_(), commander.m_20186_() + 0.3D,
                    commander.m_20189_(), 12, 0.35D, 0.12D, 0.35D, 0.04D);
            level.m_5594_(null, commander.m_20183_(), SoundEvents.f_12317_,
                    SoundSource.HOSTILE, 0.85F, 0.72F);
        }

        // Phases: backstep, aim, volley, marks, then one blink strike per interval and a return
        private boolean tick() {
            // Ends the cast early when the commander fails m_6084_, m_213877_ reports true, or it
            // is now in a different level than the cast began in.
            if (!commander.m_6084_() || commander.m_213877_() || commander.m_9236_() != level) {
                return false;
            }

            tick++;
            // Ticks 1 to 10 run the hop. Ticks 11 to 49 keep facing the first living target and
            // show the charge.
            if (tick <= BACKSTEP_TICKS) {
                tickBackstep();
            } else if (tick < VOLLEY_HIT_TICK) {
                face(firstLivingTarget());
                showAimCharge();
            }

            if (tick == VOLLEY_HIT_TICK) {
                fireVolley();
            }
            // Between the volley and the blink start, the marks are redrawn every fourth tick.
            if (tick > VOLLEY_HIT_TICK && tick < BLINK_START_TICK && tick % 4 == 0) {
                showMarks();
            }

            if (tick == BLINK_START_TICK) {
                beginBlinkSequence();
            }
            // Strikes fire on tick 70 and every third tick after, until a return is scheduled.
            // With three live marked targets, strikes land on 70, 73 and 76; targetIndex is then
            // 3, so returnTick becomes 79. If none is alive on tick 70, target is null and the
            // return happens on 73.
            if (tick >= BLINK_START_TICK && returnTick < 0
                    && (tick - BLINK_START_TICK) % BLINK_INTERVAL_TICKS == 0) {
                LivingEntity target = nextLivingMarkedTarget();
                if (target != null) {
                    performBlinkStrike(target);
                }
                if (target == null || targetIndex >= markedTargets.size()) {
                    returnTick = tick + BLINK_INTERVAL_TICKS;
                }
            }

            // Returning false hands the cast to onServerTick, which calls finish(false). The
            // returned flag prevents a second teleport there.
            if (returnTick >= 0 && tick >= returnTick) {
                returnToOrigin();
                return false;
            }
            return true;
        }

        private void tickBackstep() {
            // At tick 5, progress is 0.5 and the height is 5 × 0.5 × 0.5 = 1.25 blocks above the
            // interpolated point. At tick 10, progress is 1 and the height is 0, landing on
            // backstepEnd.
            double progress = Math.min(1.0D, tick / (double) BACKSTEP_TICKS);
            net.minecraft.world.phys.Vec3 base = origin.m_165921_(backstepEnd, progress);
            // Parabolic hop over the backstep
            double height = 5.0D * progress * (1.0D - progress);
            commander.m_7678_(base.f_82479_, base.f_82480_ + height, base.f_82481_, commander.m_146908_(), 0.0F);
            commander.f_19864_ = true;
            face(firstLivingTarget());

            if (tick % 2 == 0) {
                level.m_8767_(ParticleTypes.f_123796_, commander.m_20185_(), commander.m_20186_() + 0.12D,
                        commander.m_20189_(), 4, 0.25D, 0.08D, 0.25D, 0.02D);
            }
            // Aiming starts on the last backstep tick, so the position snaps exactly to
            // backstepEnd and the weapon swap happens before tick 11.
            if (tick == BACKSTEP_TICKS) {
                beginAiming();
            }
        }

        private void beginAiming() {
            commander.m_7678_(backstepEnd.f_82479_, backstepEnd.f_82480_, backstepEnd.f_82481_,
                    commander.m_146908_(), 0.0F);
            // Puts a new stack in the main hand. The saved original comes back only in finish.
            commander.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42411_));
            commander.m_21561_(true);
            commander.m_6672_(InteractionHand.MAIN_HAND);
            face(firstLivingTarget());
            level.m_5594_(null, commander.m_20183_(), SoundEvents.f_12053_,
                    SoundSource.HOSTILE, 1.1F, 1.45F);
        }

        /**
         * Each selected target that still resolves and passes m_6084_ takes 5 then 3 split damage
         * and is marked. Others are skipped and never marked, so they take no part in the blink
         * phase.
         */
        private void fireVolley() {
            commander.m_5810_();
            net.minecraft.world.phys.Vec3 start = commander.m_146892_();
            for (UUID targetId : selectedTargets) {
                LivingEntity target = resolveLiving(targetId);
                if (target == null || !target.m_6084_()) {
                    continue;
                }
                drawProjectileTrail(start, target.m_146892_());
                dealSplitDamage(target, 5.0F, 3.0F);
                markedTargets.add(targetId);
                spawnMark(target, true);
            }
            level.m_5594_(null, commander.m_20183_(), SoundEvents.f_11687_,
                    SoundSource.HOSTILE, 1.5F, 1.3F);
            level.m_5594_(null, commander.m_20183_(), SoundEvents.f_11847_,
                    SoundSource.HOSTILE, 1.0F, 1.55F);
        }

        private void beginBlinkSequence() {
            // Swaps to another new stack and sends the afterimage packet, with 32 as its second
            // argument, to players within 64 blocks in the commander's dimension.
            commander.m_5810_();
            commander.m_21561_(false);
            commander.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42383_));
            ModMessages.sendToAllAround(
                    new TriggerAfterimageEffectPacket(commander.m_19879_(), 32),
                    level.m_46472_(), commander.m_20185_(), commander.m_20186_(), commander.m_20189_(), 64.0D);
            level.m_5594_(null, commander.m_20183_(), SoundEvents.f_11852_,
                    SoundSource.HOSTILE, 1.1F, 1.65F);
        }

        /**
         * targetIndex moves past every entry it inspects, dead ones included, so no target is
         * struck twice and the index reaches the list size after the last live one.
         */
        private LivingEntity nextLivingMarkedTarget() {
            while (targetIndex < markedTargets.size()) {
                LivingEntity target = resolveLiving(markedTargets.get(targetIndex++));
                if (target != null && target.m_6084_()) {
                    return target;
                }
            }
            return null;
        }

        private void performBlinkStrike(LivingEntity target) {
            net.minecraft.world.phys.Vec3 from = commander.m_20182_();
            // Keeps only the horizontal direction to the target. If the squared length is under
            // 0.01 (closer than 0.1 blocks horizontally), it falls back to +X, so normalizing
            // never works on a near-zero vector.
            net.minecraft.world.phys.Vec3 direction = target.m_20182_().m_82546_(from)
                    .m_82542_(1.0D, 0.0D, 1.0D);
            if (direction.m_82556_() < 0.01D) {
                direction = new net.minecraft.world.phys.Vec3(1.0D, 0.0D, 0.0D);
            }

            // Land just past the target, on the far side from where the blink started
            net.minecraft.world.phys.Vec3 destination = target.m_20182_().m_82549_(
                    direction.m_82541_().m_82490_(1.15D));
            drawBlinkTrail(from, destination);
            // Yaw is taken from the blink's start to its landing point, so the commander faces
            // along its path, away from the target it just passed.
            commander.m_7678_(destination.f_82479_, destination.f_82480_, destination.f_82481_,
                    yawToward(from, destination), 0.0F);
            commander.f_19864_ = true;

            // The primary target takes 10 then 3 split damage, and the splash then reaches others
            // within one block of its box.
            dealSplitDamage(target, 10.0F, 3.0F);
            dealBlinkSplashDamage(target);
            spawnBladeFlash(target);
            level.m_5594_(null, target.m_20183_(), SoundEvents.f_12317_,
                    SoundSource.HOSTILE, 1.25F, 1.2F + level.m_213780_().m_188501_() * 0.2F);
        }

        private void returnToOrigin() {
            if (returned) {
                return;
            }
            returned = true;
            drawBlinkTrail(commander.m_20182_(), origin);
            commander.m_7678_(origin.f_82479_, origin.f_82480_, origin.f_82481_, originYaw, 0.0F);
            commander.f_19864_ = true;
            level.m_8767_(ParticleTypes.f_123759_, origin.f_82479_, origin.f_82480_ + 1.0D, origin.f_82481_,
                    14, 0.45D, 0.65D, 0.45D, 0.03D);
            level.m_5594_(null, BlockPos.m_274446_(origin), SoundEvents.f_11852_,
                    SoundSource.HOSTILE, 0.9F, 1.85F);
        }

        /**
         * Makes two m_6469_ calls: the physical amount with a source built from the commander,
         * then the magic amount only if the target still passes m_6084_. f_19802_ is zeroed before
         * each call. Mobs that survive get the commander as their target.
         */
        private void dealSplitDamage(LivingEntity target, float physical, float magic) {
            target.f_19802_ = 0;
            target.m_6469_(commander.m_269291_().m_269333_(commander), physical);
            if (target.m_6084_()) {
                target.f_19802_ = 0;
                target.m_6469_(commander.m_269291_().m_269425_(), magic);
            }
            if (target instanceof Mob mob && target.m_6084_()) {
                mob.m_6710_(commander);
            }
        }

        private void dealBlinkSplashDamage(LivingEntity primaryTarget) {
            // The splash area is the primary target's bounding box grown by BLINK_SPLASH_RADIUS on
            // every side.
            AABB area = primaryTarget.m_20191_().m_82400_(BLINK_SPLASH_RADIUS);
            for (LivingEntity nearby : level.m_6443_(LivingEntity.class, area,
                    entity -> entity != primaryTarget
                            && entity.m_6084_()
                            && LegionRelations.canTarget(commander, entity))) {
                nearby.f_19802_ = 0;
                // When m_6469_ returns false, the entity is not retargeted and gets no particles.
                if (!nearby.m_6469_(commander.m_269291_().m_269333_(commander), BLINK_SPLASH_DAMAGE)) {
                    continue;
                }
                if (nearby instanceof Mob mob && nearby.m_6084_()) {
                    mob.m_6710_(commander);
                }
                level.m_8767_(ParticleTypes.f_123797_, nearby.m_20185_(),
                        nearby.m_20186_() + nearby.m_20206_() * 0.5D, nearby.m_20189_(),
                        5, 0.25D, 0.3D, 0.25D, 0.08D);
            }
        }

        private void showMarks() {
            for (UUID targetId : markedTargets) {
                LivingEntity target = resolveLiving(targetId);
                if (target != null && target.m_6084_()) {
                    spawnMark(target, false);
                }
            }
        }

        private void showAimCharge() {
            // aimTick runs from 1 to 39 here. At tick 30, aimTick is 20 and progress 0.5, giving 3
            // + 3 = 6 particles with a 0.32 spread. The above-head markers double once progress
            // passes 0.7, which is from aimTick 29 on.
            int aimTick = tick - BACKSTEP_TICKS;
            float progress = aimTick / (float) AIM_TICKS;
            if (tick % 2 == 0) {
                int count = 3 + (int) (progress * 7.0F);
                level.m_8767_(ParticleTypes.f_123809_, commander.m_20185_(),
                        commander.m_20188_(), commander.m_20189_(), count,
                        0.22D + progress * 0.20D, 0.24D, 0.22D + progress * 0.20D, 0.0D);
            }
            if (tick % 5 == 0) {
                for (UUID targetId : selectedTargets) {
                    LivingEntity target = resolveLiving(targetId);
                    if (target == null || !target.m_6084_()) {
                        continue;
                    }
                    double y = target.m_20186_() + target.m_20206_() + 0.35D;
                    level.m_8767_(ParticleTypes.f_175827_, target.m_20185_(), y,
                            target.m_20189_(), progress > 0.7F ? 2 : 1, 0.12D, 0.08D, 0.12D, 0.0D);
                }
            }
            // There are two sound cues: aimTick 20 (tick 30) at pitch 0.72 and aimTick 35 (tick
            // 45) at pitch 1.22.
            if (aimTick == 20 || aimTick == 35) {
                level.m_5594_(null, commander.m_20183_(),
                        SoundEvents.f_11871_,
                        SoundSource.HOSTILE, 0.8F, aimTick < 35 ? 0.72F : 1.22F);
            }
        }

        /**
         * initial is true only from fireVolley, which gives the denser 8 and 10 particle burst.
         * showMarks uses 2 and 3.
         */
        private void spawnMark(LivingEntity target, boolean initial) {
            double y = target.m_20186_() + target.m_20206_() + 0.35D;
            level.m_8767_(ParticleTypes.f_175827_, target.m_20185_(), y, target.m_20189_(),
                    initial ? 8 : 2, 0.28D, 0.18D, 0.28D, 0.0D);
            level.m_8767_(ParticleTypes.f_123808_, target.m_20185_(), y - 0.2D, target.m_20189_(),
                    initial ? 10 : 3, 0.32D, 0.35D, 0.32D, 0.0D);
        }

        private void spawnBladeFlash(LivingEntity target) {
            double y = target.m_20186_() + target.m_20206_() * 0.55D;
            level.m_8767_(ParticleTypes.f_123766_, target.m_20185_(), y, target.m_20189_(),
                    3, 0.5D, 0.4D, 0.5D, 0.0D);
            level.m_8767_(ParticleTypes.f_123797_, target.m_20185_(), y, target.m_20189_(),
                    18, 0.65D, 0.55D, 0.65D, 0.15D);
            level.m_8767_(ParticleTypes.f_123808_, target.m_20185_(), y, target.m_20189_(),
                    12, 0.5D, 0.5D, 0.5D, 0.05D);
        }

        private void drawProjectileTrail(net.minecraft.world.phys.Vec3 from,
                                         net.minecraft.world.phys.Vec3 to) {
            // Draws twelve points at fractions 1/12 through 12/12, so the start point is skipped
            // and the last point sits at the target's eye position.
            for (int i = 1; i <= 12; i++) {
                net.minecraft.world.phys.Vec3 point = from.m_165921_(to, i / 12.0D);
                level.m_8767_(ParticleTypes.f_123797_, point.f_82479_, point.f_82480_, point.f_82481_,
                        1, 0.0D, 0.0D, 0.0D, 0.0D);
            }
        }

        private void drawBlinkTrail(net.minecraft.world.phys.Vec3 from,
                                    net.minecraft.world.phys.Vec3 to) {
            double length = from.m_82554_(to);
            // A 10-block blink gives (int) 15.0 = 15, passed with bounds 6 and 34. The loop is
            // inclusive, so 16 points are drawn, and the second particle appears at i = 0, 3, 6,
            // 9, 12 and 15.
            int points = Mth.m_14045_((int) (length * 1.5D), 6, 34);
            for (int i = 0; i <= points; i++) {
                double rawProgress = i / (double) points;
                net.minecraft.world.phys.Vec3 point = from.m_165921_(to, rawProgress);
                level.m_8767_(ParticleTypes.f_123808_, point.f_82479_, point.f_82480_ + 0.9D, point.f_82481_,
                        1, 0.0D, 0.0D, 0.0D, 0.0D);
                if (i % 3 == 0) {
                    level.m_8767_(ParticleTypes.f_175827_, point.f_82479_,
                            point.f_82480_ + 0.65D, point.f_82481_, 1, 0.0D, 0.0D, 0.0D, 0.0D);
                }
            }
        }

        /**
         * Does nothing for null, which happens when no selected target resolves and passes
         * m_6084_. Otherwise it sets all three yaw fields to the same value and the pitch to 0.
         */
        private void face(LivingEntity target) {
            if (target == null) {
                return;
            }
            float yaw = yawToward(commander.m_20182_(), target.m_20182_());
            commander.m_146922_(yaw);
            commander.f_20883_ = yaw;
            commander.f_20885_ = yaw;
            commander.m_146926_(0.0F);
        }

        /**
         * Walks selectedTargets in priority order, so the facing target moves on to the next one
         * as earlier ones drop out.
         */
        private LivingEntity firstLivingTarget() {
            for (UUID targetId : selectedTargets) {
                LivingEntity target = resolveLiving(targetId);
                if (target != null && target.m_6084_()) {
                    return target;
                }
            }
            return null;
        }

        /**
         * Looks the UUID up only in this cast's level. Missing or non-living entities give null.
         */
        private LivingEntity resolveLiving(UUID id) {
            Entity entity = level.m_8791_(id);
            return entity instanceof LivingEntity living ? living : null;
        }

        // Walks away from the primary target in half-block steps while there is solid ground and no collision
        private net.minecraft.world.phys.Vec3 findBackstepEnd(LivingEntity primaryTarget) {
            // Horizontal vector from the primary target to the origin. If the two overlap
            // horizontally, it uses the commander's m_20154_ vector reversed on X and Z, and if
            // that is also flat, +Z.
            net.minecraft.world.phys.Vec3 away = origin.m_82546_(primaryTarget.m_20182_())
                    .m_82542_(1.0D, 0.0D, 1.0D);
            if (away.m_82556_() < 0.01D) {
                away = commander.m_20154_().m_82542_(-1.0D, 0.0D, -1.0D);
            }
            if (away.m_82556_() < 0.01D) {
                away = new net.minecraft.world.phys.Vec3(0.0D, 0.0D, 1.0D);
            }
            away = away.m_82541_();

            net.minecraft.world.phys.Vec3 best = origin;
            // Tries 0.5, 1.0 and so on up to 4.0 blocks (eight candidates) and keeps the last one
            // that passed. The first failure stops the search, so a blocked 0.5 step leaves
            // backstepEnd at origin and the hop stays in place.
            for (double distance = 0.5D; distance <= 4.0D; distance += 0.5D) {
                net.minecraft.world.phys.Vec3 candidate = origin.m_82549_(away.m_82490_(distance));
                net.minecraft.world.phys.Vec3 offset = candidate.m_82546_(origin);
                BlockPos feet = BlockPos.m_274446_(candidate);
                if (!level.m_8055_(feet.m_7495_()).m_60804_(level, feet.m_7495_())
                        || !level.m_45756_(commander,
                        commander.m_20191_().m_82386_(offset.f_82479_, 0.0D, offset.f_82481_))) {
                    break;
                }
                best = candidate;
            }
            return best;
        }

        /**
         * Only the X and Z differences feed the angle; Y is ignored.
         */
        private static float yawToward(net.minecraft.world.phys.Vec3 from,
                                       net.minecraft.world.phys.Vec3 to) {
            net.minecraft.world.phys.Vec3 direction = to.m_82546_(from);
            return (float) (Mth.m_14136_(direction.f_82481_, direction.f_82479_) * 57.2957763671875D) - 90.0F;
        }

        private void finish(boolean serverStopping) {
            // When m_213877_ is true, the commander's state is left as it is.
            if (commander.m_213877_()) {
                return;
            }
            // No teleport happens during a server stop. A cast cut short by the checks in tick is
            // still moved back to origin.
            if (!returned && !serverStopping) {
                returnToOrigin();
            }
            commander.m_5810_();
            // Hands back a further copy, so the saved stack itself is never put in the hand.
            commander.m_21008_(InteractionHand.MAIN_HAND, originalWeapon.m_41777_());
            commander.m_21561_(originalAggressive);
            commander.m_21557_(originalNoAi);
            commander.m_20331_(originalInvulnerable);
            commander.m_20242_(originalNoGravity);
            commander.f_19794_ = originalNoPhysics;
            commander.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
            // Restores the pre-cast target only if it still passes m_6084_; otherwise the target
            // cleared in begin stays cleared.
            if (originalTarget != null && originalTarget.m_6084_()) {
                commander.m_6710_(originalTarget);
            }
            commander.f_19864_ = true;
        }
    }
}
