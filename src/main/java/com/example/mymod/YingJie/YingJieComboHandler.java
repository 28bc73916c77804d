/*
 * Resolves each Ying Jie combo input on the server. executeComboAttack checks that the player can
 * attack and asks the player's ComboState which of four steps the input counts as. It then
 * broadcasts a visual packet and an opening sound and runs the matching strike. Steps 0 and 1 hit
 * everything in a forward arc at once, step 2 moves the player forward and hits targets along the
 * path, and step 3 waits two ticks through the scheduler before hitting a wide arc. Every strike
 * goes through damageTarget and isValidTarget and reads the per-step tables by step index, while
 * combo states live in a map keyed by player UUID that the event handlers clear.
 */
package com.example.mymod.YingJie;

import com.example.mymod.MyMod;
import com.example.mymod.YingJie.ascension.YingJieAscension;
import com.example.mymod.YingJie.ascension.YingJieAscensionManager;
import com.example.mymod.YingJie.ascension.YingJieDamage;
import com.example.mymod.combat.PlayerAttackDamageService;
import com.example.mymod.kingarmor.legion.LegionRelations;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.YingJieComboVisualPacket;
import com.example.mymod.server.DelayedTaskScheduler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server-side handling of the four-step Ying Jie combo.
 *
 * Timing, hit selection, movement and damage are resolved here.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class YingJieComboHandler {
    /** Gap in ticks after which the combo returns to its first step. */
    private static final int COMBO_RESET_TICKS = 30;

    /** Minimum spacing in ticks between accepted server-side attacks for each step. */
    private static final int[] INPUT_LOCKOUTS = {5, 6, 9, 14};

    /** Animation length in ticks sent to clients for each step. */
    private static final int[] ANIMATION_TICKS = {8, 9, 11, 15};

    /**
     * Reach in blocks for each step; for step 2 it is the requested lunge length, and for step 3
     * it bounds both the arc and the box of the delayed strike.
     */
    private static final double[] RANGES = {4.2, 5.0, 5.8, 7.0};
    /**
     * Half-width of the hit cone in degrees for each step, compared through its cosine in
     * isInsideArc; the step 2 entry is never read because the lunge picks targets along its path
     * instead.
     */
    private static final double[] HALF_ANGLES = {48.0, 68.0, 0.0, 76.0};
    /**
     * Scales the weapon damage from PlayerAttackDamageService for each step, so the final strike
     * is worth five times an opening step.
     */
    private static final float[] DAMAGE_MULTIPLIERS = {0.30F, 0.30F, 0.50F, 1.50F};

    /**
     * One combo state per player UUID, created on the first attack and removed by the event
     * handlers below, so the chain restarts at step 0 after rejoining, respawning or switching
     * dimension.
     */
    private static final Map<UUID, ComboState> COMBOS = new HashMap<>();

    private YingJieComboHandler() {
    }

    public static void executeComboAttack(ServerPlayer player) {
        if (!canAttack(player)) return;

        // ComboState is given the level's game time; a result below zero means the input fell
        // inside the previous step's lockout, and it is dropped with no packet, sound or damage.
        long now = player.m_284548_().m_46467_();
        ComboState state = COMBOS.computeIfAbsent(player.m_20148_(), unused -> new ComboState());
        int step = state.accept(now);
        if (step < 0) return;

        ServerLevel level = player.m_284548_();
        Vec3 origin = player.m_20182_();
        Vec3 forward = horizontalLook(player);
        // Only the lunge is shortened by terrain; the other steps report their full reach.
        Vec3 lungeEnd = step == 2
                ? findLungeEnd(level, player, origin, forward, RANGES[step])
                : origin.m_82549_(forward.m_82490_(RANGES[step]));
        // The packet carries the real distance to the end point, floored at 0.25, so a lunge
        // blocked down to zero still reports a small positive range.
        float reportedRange = (float) Math.max(0.25, origin.m_82554_(lungeEnd));

        // Every player within 112 blocks in the same dimension receives the step, its animation
        // length, the origin, the horizontal facing, the range and a random seed drawn from the
        // level.
        ModMessages.sendToAllAround(
                new YingJieComboVisualPacket(
                        player.m_19879_(), step, ANIMATION_TICKS[step],
                        origin.f_82479_, origin.f_82480_, origin.f_82481_,
                        (float) forward.f_82479_, (float) forward.f_82480_, (float) forward.f_82481_,
                        reportedRange, level.m_213780_().m_188505_()),
                level.m_46472_(), origin.f_82479_, origin.f_82480_, origin.f_82481_, 112.0);
        player.m_21011_(InteractionHand.MAIN_HAND, true);
        playOpeningSound(level, origin, step);

        // Steps 2 and 3 also open a gefa window, six and seven ticks long, before their strike
        // runs.
        if (step == 2) {
            grantGefaWindow(player, 6);
            executeLunge(player, origin, lungeEnd, forward);
        } else if (step == 3) {
            grantGefaWindow(player, 7);
            scheduleHeavenGateStrike(player, origin, forward);
        } else {
            executeArcStrike(player, origin, forward, step);
        }
    }

    private static boolean canAttack(ServerPlayer player) {
        return player.m_6084_()
                && !player.m_5833_()
                && !player.m_6117_()
                && YingJieAscension.canUseAbilities(player)
                && player.m_21205_().m_150930_((Item) MyMod.YING_JIE.get());
    }

    private static void executeArcStrike(ServerPlayer player, Vec3 origin, Vec3 forward, int step) {
        Vec3 eye = origin.m_82520_(0.0, player.m_20192_(), 0.0);
        // The box runs from the origin to full reach and is widened sideways by 72 percent of the
        // reach, e.g. 4.2 × 0.72 ≈ 3.02 blocks for step 0, and by 2.25 vertically; isInsideArc
        // then trims it to the real cone.
        AABB area = new AABB(origin, origin.m_82549_(forward.m_82490_(RANGES[step])))
                .m_82377_(RANGES[step] * 0.72, 2.25, RANGES[step] * 0.72);

        List<LivingEntity> targets = player.m_284548_().m_6443_(
                LivingEntity.class,
                area,
                entity -> isValidTarget(player, entity) && isInsideArc(eye, forward, entity, RANGES[step], HALF_ANGLES[step]));

        for (LivingEntity target : targets) {
            // Knockback is only applied to targets that actually took damage; passing the negated
            // facing pushes them along the facing, lightly on step 0 and harder on step 1.
            if (!damageTarget(player, target, step)) continue;
            float knockback = step == 0 ? 0.18F : 0.42F;
            target.m_147240_(knockback, -forward.f_82479_, -forward.f_82481_);
        }
        player.m_36334_();
    }

    /**
     * Moves the player to the lunge end, then damages and slows the targets collected along the path.
     */
    private static void executeLunge(ServerPlayer player, Vec3 start, Vec3 end, Vec3 forward) {
        ServerLevel level = player.m_284548_();
        AABB path = new AABB(start, end).m_82377_(1.45, 1.65, 1.45);
        // Targets are collected before the teleport, from a box around the whole path. They are
        // kept only if their center lies no more than 0.35 blocks behind the start along the
        // facing and within about 1.53 blocks (2.35 squared) of the path raised 0.9 blocks to body
        // height.
        List<LivingEntity> targets = level.m_6443_(
                LivingEntity.class,
                path,
                entity -> isValidTarget(player, entity)
                        && entity.m_20191_().m_82399_().m_82546_(start).m_82526_(forward) >= -0.35
                        && distanceToSegmentSqr(entity.m_20191_().m_82399_(),
                        start.m_82520_(0.0, 0.90, 0.0), end.m_82520_(0.0, 0.90, 0.0)) <= 2.35);

        // After the teleport the player keeps a small forward velocity; the flag on the next lines
        // marks that velocity for sending, and fall distance is cleared so the jump adds no fall
        // damage.
        player.m_6021_(end.f_82479_, end.f_82480_, end.f_82481_);
        player.m_20256_(forward.m_82490_(0.24));
        player.f_19864_ = true;
        player.f_19789_ = 0.0F;

        for (LivingEntity target : targets) {
            if (!damageTarget(player, target, 2)) continue;
            // Each damaged target gets a 12-tick effect at amplifier 1 and a 0.28 push along the
            // facing.
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 12, 1, false, false));
            target.m_147240_(0.28F, -forward.f_82479_, -forward.f_82481_);
        }

        player.m_36334_();
        level.m_6263_(null, end.f_82479_, end.f_82480_, end.f_82481_, SoundEvents.f_12517_, SoundSource.PLAYERS, 0.82F, 1.36F);
    }

    /**
     * Schedules the final strike to resolve two ticks later from the original position and direction.
     */
    private static void scheduleHeavenGateStrike(ServerPlayer player, Vec3 origin, Vec3 forward) {
        MinecraftServer server = player.m_20194_();
        // Without a server nothing is scheduled and step 3 deals no damage, although its packet,
        // sound and gefa window have already been applied.
        if (server == null) return;

        UUID playerId = player.m_20148_();
        ResourceKey<Level> dimension = player.m_284548_().m_46472_();
        // Only the UUID, dimension key, origin and facing are captured, so the strike resolves
        // from where the step began even if the player moved during the two ticks.
        DelayedTaskScheduler.schedulePlayerTask(player, 2L,
                () -> executeHeavenGateStrike(server, playerId, dimension, origin, forward));
    }

    private static void executeHeavenGateStrike(MinecraftServer server, UUID playerId, ResourceKey<Level> dimension,
                                                Vec3 origin, Vec3 forward) {
        ServerPlayer player = server.m_6846_().m_11259_(playerId);
        // The player is looked up again because they may have left. The strike is cancelled if
        // they are in another dimension or can no longer attack, e.g. after switching away from
        // Ying Jie.
        if (player == null || !player.m_284548_().m_46472_().equals(dimension) || !canAttack(player)) return;

        ServerLevel level = player.m_284548_();
        Vec3 eye = origin.m_82520_(0.0, player.m_20192_(), 0.0);
        // Unlike the arc strikes, this box is widened by fixed amounts, 5.25 sideways and 3.40
        // vertically, not by a fraction of the 7.0 reach.
        AABB area = new AABB(origin, origin.m_82549_(forward.m_82490_(RANGES[3]))).m_82377_(5.25, 3.40, 5.25);
        List<LivingEntity> targets = level.m_6443_(
                LivingEntity.class,
                area,
                entity -> isValidTarget(player, entity) && isInsideArc(eye, forward, entity, RANGES[3], HALF_ANGLES[3]));

        // Knockback radiates outward from a point 3.6 blocks ahead, not from the player.
        Vec3 impactCenter = origin.m_82549_(forward.m_82490_(3.60));
        boolean completedHit = false;
        for (LivingEntity target : targets) {
            if (!damageTarget(player, target, 3)) continue;
            completedHit = true;
            // This only extends fatigue the target already has; it never adds stacks.
            YingJieDebuffHandler.refreshFatigueDuration(target);
            // Horizontal direction from the impact point to the target. A target standing on that
            // point falls back to the facing, so normalizing never works on a zero vector before
            // the 0.82 outward push.
            Vec3 outward = target.m_20182_().m_82546_(impactCenter).m_82542_(1.0, 0.0, 1.0);
            if (outward.m_82556_() < 1.0E-4) outward = forward;
            outward = outward.m_82541_();
            target.m_147240_(0.82F, -outward.f_82479_, -outward.f_82481_);
        }
        // The essence flower is marked once per strike, and only if at least one target was
        // damaged.
        if (completedHit) YingJieAscensionManager.markEssenceFlower(player);

        player.m_36334_();
        level.m_6263_(null, impactCenter.f_82479_, impactCenter.f_82480_, impactCenter.f_82481_,
                SoundEvents.f_12521_, SoundSource.PLAYERS, 1.05F, 1.32F);
        level.m_6263_(null, impactCenter.f_82479_, impactCenter.f_82480_, impactCenter.f_82481_,
                SoundEvents.f_276532_, SoundSource.PLAYERS, 1.35F, 0.62F);
    }

    private static boolean damageTarget(ServerPlayer player, LivingEntity target, int step) {
        ItemStack weapon = player.m_21205_();
        // Damage comes from the shared weapon calculation scaled by the step multiplier, e.g. 0.30
        // of the total for the first two steps.
        float damage = PlayerAttackDamageService
                .calculateWeaponDamage(player, target, weapon, DAMAGE_MULTIPLIERS[step])
                .total();
        // Zeroing the target's invulnerability counter lets each step land even when hits follow
        // one another within the normal hurt-immunity window.
        target.f_19802_ = 0;
        boolean damaged = PlayerAttackDamageService.hurtWithResolvedBaseBonuses(player, target, YingJieDamage.physical(player), damage);
        // A rejected hit returns false, so callers skip knockback, effects and rewards for that
        // target.
        if (!damaged) return false;

        // Fire aspect sets the target burning for four seconds per level, then the standard
        // enchantment post-hurt and post-damage hooks run between target and player.
        int fireAspect = EnchantmentHelper.m_44914_(player);
        if (fireAspect > 0) target.m_20254_(fireAspect * 4);
        EnchantmentHelper.m_44823_(target, player);
        EnchantmentHelper.m_44896_(player, target);
        return true;
    }

    private static boolean isValidTarget(ServerPlayer player, LivingEntity target) {
        // Excludes the attacker, dead entities, entities that fail the attackable check, the
        // player's allies and the player's own legion members.
        return target != player
                && target.m_6084_()
                && target.m_6097_()
                && !target.m_7307_(player)
                && !LegionRelations.isOwnedLegionMember(player, target);
    }

    private static boolean isInsideArc(Vec3 eye, Vec3 forward, LivingEntity target, double range, double halfAngleDegrees) {
        Vec3 relative = target.m_20191_().m_82399_().m_82546_(eye);
        // Targets more than 3.25 blocks above or below eye height, or farther than the range in
        // straight-line distance, are rejected.
        if (Math.abs(relative.f_82480_) > 3.25 || relative.m_82556_() > range * range) return false;
        Vec3 horizontal = relative.m_82542_(1.0, 0.0, 1.0);
        // A target straight above or below the eye has no horizontal direction and is accepted.
        if (horizontal.m_82556_() < 1.0E-5) return true;
        // Compares the dot product of two unit vectors with the cosine of the half-angle: 48
        // degrees gives about 0.669 and 76 degrees about 0.242, so smaller thresholds admit wider
        // cones.
        double threshold = Math.cos(Math.toRadians(halfAngleDegrees));
        return forward.m_82526_(horizontal.m_82541_()) >= threshold;
    }

    private static double distanceToSegmentSqr(Vec3 point, Vec3 start, Vec3 end) {
        Vec3 segment = end.m_82546_(start);
        double lengthSqr = segment.m_82556_();
        // A segment of near-zero length is treated as a single point.
        if (lengthSqr < 1.0E-7) return point.m_82557_(start);
        // t is the projection onto the segment, clamped to 0..1, so a point beyond either end is
        // measured to that endpoint.
        double t = Mth.m_14008_(point.m_82546_(start).m_82526_(segment) / lengthSqr, 0.0, 1.0);
        return point.m_82557_(start.m_82549_(segment.m_82490_(t)));
    }

    private static Vec3 findLungeEnd(ServerLevel level, ServerPlayer player, Vec3 origin, Vec3 forward, double requested) {
        double safeDistance = requested;

        // Sample feet, waist and eye heights so a block directly ahead stops the lunge before the player.
        for (double y : new double[] {0.18, 0.92, 1.68}) {
            Vec3 rayStart = origin.m_82520_(0.0, y, 0.0);
            Vec3 rayEnd = rayStart.m_82549_(forward.m_82490_(requested));
            BlockHitResult hit = level.m_45547_(new ClipContext(rayStart, rayEnd, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
            if (hit.m_6662_() != HitResult.Type.MISS) {
                // A ray that hits a block shortens the lunge to 0.78 blocks before the hit, e.g. a
                // wall 3.0 blocks ahead leaves 2.22, and the shortest of the three rays wins.
                safeDistance = Math.min(safeDistance, Math.max(0.0, hit.m_82450_().m_82554_(rayStart) - 0.78));
            }
        }

        AABB originalBox = player.m_20191_();
        // The player's current box is moved to the candidate distance and pulled back 0.20 at a
        // time until it fits, e.g. 2.22, 2.02, 1.82. At zero the loop stops and the player stays
        // in place.
        while (safeDistance > 0.0 && !level.m_45756_(player, originalBox.m_82383_(forward.m_82490_(safeDistance)))) {
            safeDistance = Math.max(0.0, safeDistance - 0.20);
        }
        return origin.m_82549_(forward.m_82490_(safeDistance));
    }

    private static Vec3 horizontalLook(ServerPlayer player) {
        // Looking straight up or down leaves almost no horizontal part, so the direction is
        // rebuilt from the yaw with zero pitch.
        Vec3 forward = player.m_20154_().m_82542_(1.0, 0.0, 1.0);
        if (forward.m_82556_() < 1.0E-5) forward = Vec3.m_82498_(0.0F, player.m_146908_());
        return forward.m_82541_();
    }

    private static void grantGefaWindow(ServerPlayer player, int durationTicks) {
        CompoundTag data = player.getPersistentData();
        long now = player.m_284548_().m_46467_();
        long previousUntil = data.m_128454_("mymod:gefa_active_until");
        // Once the previous window has ended, the reward-claimed flag is cleared so the new window
        // can pay out again; an overlapping window keeps the flag. A missing key reads as 0.
        if (previousUntil < now) data.m_128473_("mymod:gefa_reward_claimed");
        // The end tick only moves later: at tick 1000 with a window until 1003, a 7-tick grant
        // sets 1007, and a shorter grant never cuts a longer window.
        data.m_128356_("mymod:gefa_active_until", Math.max(previousUntil, now + durationTicks));
    }

    private static void playOpeningSound(ServerLevel level, Vec3 origin, int step) {
        // Each step plays two layered sounds at the origin with its own volumes and pitches; any
        // other step value plays nothing.
        switch (step) {
            case 0 -> {
                level.m_6263_(null, origin.f_82479_, origin.f_82480_, origin.f_82481_, SoundEvents.f_12317_, SoundSource.PLAYERS, 1.0F, 1.26F);
                level.m_6263_(null, origin.f_82479_, origin.f_82480_, origin.f_82481_, SoundEvents.f_12520_, SoundSource.PLAYERS, 0.48F, 1.56F);
            }
            case 1 -> {
                level.m_6263_(null, origin.f_82479_, origin.f_82480_, origin.f_82481_, SoundEvents.f_12317_, SoundSource.PLAYERS, 1.16F, 0.78F);
                level.m_6263_(null, origin.f_82479_, origin.f_82480_, origin.f_82481_, SoundEvents.f_12516_, SoundSource.PLAYERS, 0.72F, 1.26F);
            }
            case 2 -> {
                level.m_6263_(null, origin.f_82479_, origin.f_82480_, origin.f_82481_, SoundEvents.f_12520_, SoundSource.PLAYERS, 0.94F, 1.24F);
                level.m_6263_(null, origin.f_82479_, origin.f_82480_, origin.f_82481_, SoundEvents.f_144050_, SoundSource.PLAYERS, 0.62F, 1.55F);
            }
            case 3 -> {
                level.m_6263_(null, origin.f_82479_, origin.f_82480_, origin.f_82481_, SoundEvents.f_276532_, SoundSource.PLAYERS, 1.18F, 0.76F);
                level.m_6263_(null, origin.f_82479_, origin.f_82480_, origin.f_82481_, SoundEvents.f_12519_, SoundSource.PLAYERS, 0.68F, 0.82F);
            }
            default -> {
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Each of these handlers drops the player's state, so the next input starts at step 0 with
        // no lockout.
        COMBOS.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        COMBOS.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        COMBOS.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        COMBOS.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        COMBOS.clear();
    }

    /**
     * nextStep is the step that the next accepted input gets, nextAttackTick is the first tick an
     * input is accepted, and resetAtTick is the last tick the chain continues; a fresh state has
     * all three at 0.
     */
    private static final class ComboState {
        private int nextStep;
        private long nextAttackTick;
        private long resetAtTick;

        private int accept(long now) {
            if (now < nextAttackTick) return -1;
            // Example: an input at tick 100 gets step 0, locks until 105 and keeps the chain until
            // 130. An input at 103 returns -1, one at 106 gets step 1, and one after 136 starts
            // over at step 0.
            if (now > resetAtTick) nextStep = 0;
            int accepted = nextStep;
            nextAttackTick = now + INPUT_LOCKOUTS[accepted];
            resetAtTick = now + COMBO_RESET_TICKS;
            nextStep = (nextStep + 1) % 4;
            return accepted;
        }
    }
}
