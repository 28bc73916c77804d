/*
 * Runs two server-side sword moves: a four-step melee combo and a channelled dimensional slash
 * that spends stored rift energy on a burst of area strikes. Each move is started by a public
 * request method. That method captures an AttunementSnapshot, registers a per-player entry in
 * ACTIVE_COMBOS or ACTIVE_CASTS, and queues the later steps through DelayedTaskScheduler. Every
 * queued step first checks that the registered entry is still the same object, so removing the
 * entry cancels the rest of the sequence. Combo finishers can mark targets in VOID_MARKS, which
 * raise slash damage under corrosion, and can add rift energy that the slash later consumes.
 * Login, logout, dimension change and server stop clear this state.
 */
package com.example.mymod.sword;

import com.example.mymod.codex.concept.ConceptDeconstructionService;
import com.example.mymod.combat.PlayerAttackDamageService;
import com.example.mymod.kingarmor.legion.LegionRelations;
import com.example.mymod.networking.CelestialRiftAnimationPacket;
import com.example.mymod.networking.CelestialRiftVisualPacket;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.server.DelayedTaskScheduler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * All runtime state lives in the three static maps below, keyed by player UUID, and the annotated
 * handlers at the end clear them.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CelestialRiftComboHandler {
    /**
     * Tick delays of the four combo steps from the request; step 0 runs at once and steps 1 to 3
     * are queued at 3, 6 and 10 ticks.
     */
    private static final int[] ATTACK_OFFSETS = {0, 3, 6, 10};
    /**
     * Animation length per step sent in CelestialRiftAnimationPacket; every per-step array here is
     * indexed by step, so all of them must keep four entries.
     */
    private static final int[] ANIMATION_TICKS = {3, 3, 5, 7};
    /**
     * The combo entry is dropped seven ticks after the last step at 10, and a new combo cannot
     * start until then.
     */
    private static final int SEQUENCE_DURATION_TICKS = 17;
    /**
     * Horizontal reach per step, used for the search box, the arc test and the slash visual's size
     * and placement.
     */
    private static final double[] RANGES = {4.92d, 5.19d, 5.45d, 6.12d};
    /**
     * Half-width in degrees of the arc a target must fall in; the finisher's 80 covers 160 degrees
     * in total.
     */
    private static final double[] HALF_ANGLES = {52d, 55d, 60d, 80d};
    /**
     * Base multipliers before attunement bonuses; each of the three opening cuts does about a
     * third of the finisher.
     */
    private static final float[] BASE_DAMAGE_MULTIPLIERS = {0.33f, 0.33f, 0.33f, 1.0f};

    /**
     * At most one running combo per player UUID; the stored object's identity is what every
     * scheduled step compares against.
     */
    private static final Map<UUID, ComboSequence> ACTIVE_COMBOS = new HashMap<>();
    /**
     * Running slash per player; while an entry is present it blocks combos and a second slash.
     */
    private static final Map<UUID, DimensionalSlashCast> ACTIVE_CASTS = new HashMap<>();
    /**
     * For each attacking player, a map from marked target UUID to the m_46467_ value at which the
     * mark expires.
     */
    private static final Map<UUID, Map<UUID, Long>> VOID_MARKS = new HashMap<>();

    /**
     * Animation id sent for the slash; combo steps send their step number 0 to 3 instead.
     */
    private static final int DIMENSIONAL_SLASH_ANIMATION = 4;
    /**
     * Delay before the first strike of a slash, also counted into the animation and finish
     * timings.
     */
    private static final int DIMENSIONAL_SLASH_STARTUP_TICKS = 6;
    /**
     * Void marks last 200 ticks from the finisher that set them.
     */
    private static final int VOID_MARK_DURATION_TICKS = 200;
    private static final int SHADOW_AFTERIMAGE_DELAY_TICKS = 5;

    private CelestialRiftComboHandler() {
    }

    /**
     * Starts a combo only when none is registered for the player; a request during a running combo
     * is dropped, not buffered.
     */
    public static void requestAttack(ServerPlayer player) {
        UUID playerId = player.m_20148_();
        if (!canStartAttack(player) || ACTIVE_COMBOS.containsKey(playerId)) {
            return;
        }

        // Server, dimension, held stack and attunements are fixed here, so later steps use the
        // attunements from the moment of the request and stop if the dimension or held stack
        // changes.
        ComboSequence sequence = new ComboSequence(
                player.m_20194_(),
                playerId,
                player.m_284548_().m_46472_(),
                player.m_21205_(),
                AttunementSnapshot.capture(player)
        );
        // Registration must come before step 0 runs, because executeComboAttack returns at once
        // unless this exact sequence is the active entry.
        ACTIVE_COMBOS.put(playerId, sequence);
        executeComboAttack(sequence, 0);

        for (int i = 1; i < ATTACK_OFFSETS.length; i++) {
            // Copied into an effectively final local so each lambda captures its own step index.
            int step = i;
            DelayedTaskScheduler.scheduleTask(ATTACK_OFFSETS[i], () -> executeComboAttack(sequence, step));
        }
        // Two-argument remove deletes the entry only if it is still this sequence, so a leftover
        // cleanup from an earlier combo never removes a newer one.
        DelayedTaskScheduler.scheduleTask(SEQUENCE_DURATION_TICKS, () -> ACTIVE_COMBOS.remove(playerId, sequence));
    }

    /**
     * Returns true only when a slash started; the held stack must be the very object passed in,
     * not just an equal one, and no combo or slash may be running.
     */
    public static boolean requestDimensionalSlash(ServerPlayer player, ItemStack expectedWeapon) {
        if (!player.m_6084_()
                || player.m_5833_()
                || player.m_21205_() != expectedWeapon
                || ACTIVE_CASTS.containsKey(player.m_20148_())
                || ACTIVE_COMBOS.containsKey(player.m_20148_())) {
            return false;
        }

        // Energy above the attunement cap is not used: a store of 4 without flash yields 3, yet
        // the whole store is still cleared below.
        AttunementSnapshot attunement = AttunementSnapshot.capture(player);
        int storedEnergy = Math.min(CustomSword.getRiftEnergy(expectedWeapon), attunement.maxEnergy());
        if (storedEnergy <= 0) {
            return false;
        }

        // All stored energy is consumed up front.
        CustomSword.setRiftEnergy(expectedWeapon, 0);
        // The same pair of calls follows every rift energy change in this class.
        player.m_150109_().m_6596_();
        player.f_36095_.m_38946_();

        // Example without flash at 3 energy: 12 strikes, interval 2, animation 6 + 11 * 2 + 6 = 34
        // ticks, range 3.5 + 6 = 9.5.
        int strikeCount = storedEnergy * attunement.strikesPerEnergy();
        // Interval is 4 ticks for 1 energy, 3 for 2, and 2 for anything higher.
        int intervalTicks = storedEnergy == 1 ? 4 : storedEnergy == 2 ? 3 : 2;
        int totalAnimationTicks = DIMENSIONAL_SLASH_STARTUP_TICKS + (strikeCount - 1) * intervalTicks + 6;
        double range = 3.5d + storedEnergy * 2.0d;
        // Cataclysm needs celestialRift and a charge at the cap; at 3 of 3 the 9.5 range grows to
        // 11.875.
        boolean cataclysm = attunement.celestialRift() && storedEnergy >= attunement.maxEnergy();
        if (cataclysm) {
            range *= 1.25d;
        }

        ModMessages.sendToTrackingAndSelf(new CelestialRiftAnimationPacket(
                player.m_19879_(), DIMENSIONAL_SLASH_ANIMATION, totalAnimationTicks), player);
        player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_276532_,
                SoundSource.PLAYERS, 0.8f, 0.65f);
        // Multiplication binds tighter than XOR, so this is (m_46467_() * 67) XOR the low 64 bits
        // of the player UUID.
        long castSeed = player.m_284548_().m_46467_() * 67L ^ player.m_20148_().getLeastSignificantBits();
        // Visual type 0, placed 0.85 above the player and sized 2.2 plus 0.32 per energy, sent
        // with a radius argument of 64.
        ModMessages.sendToAllAround(new CelestialRiftVisualPacket(
                        0,
                        player.m_20185_(), player.m_20186_() + 0.85d, player.m_20189_(), castSeed,
                        2.2f + storedEnergy * 0.32f,
                        (float) Math.toRadians(player.m_146908_()), storedEnergy, cataclysm),
                player.m_284548_().m_46472_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), 64.0d);

        // The cataclysm flag is stored as empowered and later passed to every rift visual.
        DimensionalSlashCast cast = new DimensionalSlashCast(player.m_20194_(), player.m_20148_(),
                player.m_284548_().m_46472_(), expectedWeapon, attunement, storedEnergy, strikeCount, range, cataclysm);
        ACTIVE_CASTS.put(player.m_20148_(), cast);
        // Strike n fires at 6 + n * interval ticks; its captured index also sets that strike's
        // pitch and which rings it draws.
        for (int strike = 0; strike < strikeCount; strike++) {
            int currentStrike = strike;
            long delay = DIMENSIONAL_SLASH_STARTUP_TICKS + (long) strike * intervalTicks;
            DelayedTaskScheduler.scheduleTask(delay, () -> executeDimensionalStrike(cast, currentStrike));
        }
        // Finish runs two ticks after the last strike, so every strike has already run; 12 strikes
        // at interval 2 give 6 + 22 + 2 = 30 ticks.
        long finishDelay = DIMENSIONAL_SLASH_STARTUP_TICKS + (long) (strikeCount - 1) * intervalTicks + 2L;
        DelayedTaskScheduler.scheduleTask(finishDelay, () -> finishDimensionalSlash(cast));
        return true;
    }

    /**
     * Combo precondition; unlike requestDimensionalSlash it also needs m_6117_ to be false and the
     * held item to be a CustomSword, but not a specific stack.
     */
    private static boolean canStartAttack(ServerPlayer player) {
        return player.m_6084_()
                && !player.m_5833_()
                && !player.m_6117_()
                && !ACTIVE_CASTS.containsKey(player.m_20148_())
                && player.m_21205_().m_41720_() instanceof CustomSword;
    }

    /**
     * Steps queued by a cancelled or replaced combo stop here, because the active entry is no
     * longer this object.
     */
    private static void executeComboAttack(ComboSequence sequence, int step) {
        ComboSequence active = ACTIVE_COMBOS.get(sequence.playerId);
        if (active != sequence) {
            return;
        }

        // The player is looked up again by UUID at every step, and any failed check ends the whole
        // combo by removing its entry.
        ServerPlayer player = sequence.server.m_6846_().m_11259_(sequence.playerId);
        if (!isValidComboCaster(player, sequence)) {
            ACTIVE_COMBOS.remove(sequence.playerId, sequence);
            return;
        }

        ServerLevel level = player.m_284548_();
        Vec3 eyePosition = player.m_20182_();
        float horizontalYaw = player.m_146908_();
        AttunementSnapshot attunement = sequence.attunement();
        // The animation id equals the step number, and its length comes from ANIMATION_TICKS.
        ModMessages.sendToTrackingAndSelf(new CelestialRiftAnimationPacket(
                player.m_19879_(), step, ANIMATION_TICKS[step]), player);
        player.m_21011_(InteractionHand.MAIN_HAND, true);

        // Multiplier comes from the attunements fixed at the request, e.g. 1.3 on the finisher
        // with both riftExpansion and penetration.
        AttackResult result = applyAttack(player, step, attunement.comboMultiplier(step));
        // Finisher extras apply only when at least one target was hit: void marks on every hit
        // target with corrosion, a delayed afterimage at the primary target with shadowDeparture,
        // and 1 rift energy, or 2 with shadowDeparture.
        if (step == 3 && !result.hitTargets().isEmpty()) {
            if (attunement.corrosion()) {
                for (LivingEntity target : result.hitTargets()) {
                    markVoidTarget(player, target);
                }
            }
            if (attunement.shadowDeparture() && result.primaryTarget() != null) {
                scheduleShadowAfterimage(player, result.primaryTarget());
            }

            CustomSword.addRiftEnergy(player.m_21205_(), player,
                    attunement.shadowDeparture() ? 2 : 1);
            player.m_150109_().m_6596_();
            player.f_36095_.m_38946_();
        }

        // Visuals and sound play whether or not anything was hit.
        spawnSlash(level, eyePosition, horizontalYaw, step);
        playImpactSound(level, eyePosition, step);
        player.m_36334_();
    }

    /**
     * A change of dimension or of the held stack object during the combo fails this, as does a
     * slash starting.
     */
    private static boolean isValidComboCaster(ServerPlayer player, ComboSequence sequence) {
        return player != null
                && player.m_6084_()
                && !player.m_5833_()
                && !player.m_6117_()
                && player.m_284548_().m_46472_().equals(sequence.dimension)
                && player.m_21205_() == sequence.weapon
                && player.m_21205_().m_41720_() instanceof CustomSword
                && !ACTIVE_CASTS.containsKey(player.m_20148_());
    }

    /**
     * Damages every valid target inside the step's horizontal arc and picks the hit target most
     * directly ahead as primary.
     */
    private static AttackResult applyAttack(ServerPlayer player, int step, float multiplier) {
        Vec3 origin = player.m_146892_();
        // Look vector with its vertical part zeroed; looking straight up or down leaves almost
        // nothing, so the yaw alone rebuilds a flat direction.
        Vec3 direction = player.m_20154_().m_82542_(1.0d, 0.0d, 1.0d);
        if (direction.m_82556_() < 0.0001d) {
            direction = Vec3.m_82498_(0.0f, player.m_146908_());
        }
        direction = direction.m_82541_();
        final Vec3 attackDirection = direction;
        double radius = RANGES[step];
        // Broad box first, grown by the radius sideways and by 2.25 vertically, then the predicate
        // keeps only targets inside the arc.
        AABB searchBox = player.m_20191_().m_82377_(radius, 2.25d, radius);

        List<LivingEntity> candidates = player.m_284548_().m_6443_(LivingEntity.class, searchBox, target ->
                isValidTarget(player, target) && isInsideArc(origin, attackDirection, target, radius, HALF_ANGLES[step]));

        ItemStack weapon = player.m_21205_();
        // Enchantment levels are read once per attack, not per target.
        int fireAspect = EnchantmentHelper.m_44914_(player);
        int knockbackWeapon = EnchantmentHelper.m_44894_(player);
        List<LivingEntity> hitTargets = new ArrayList<>();
        LivingEntity primaryTarget = null;
        // Starts below any real score so the first hit target becomes primary.
        double bestPrimaryScore = -Double.MAX_VALUE;
        for (LivingEntity target : candidates) {
            float damage = PlayerAttackDamageService.calculateWeaponDamage(player, target, weapon,
                    multiplier).total();

            // This field is zeroed before every hurt call in the class, including repeated hits on
            // one target within a single slash strike.
            target.f_19802_ = 0;
            // Only targets whose hurt call returns true count as hit, receive fire, enchantment
            // effects and knockback, and can become primary.
            if (PlayerAttackDamageService.hurtWithResolvedBaseBonuses(player, target,
                    player.m_269291_().m_269075_(player), damage)) {
                hitTargets.add(target);
                Vec3 toTarget = target.m_20191_().m_82399_().m_82546_(origin).m_82542_(1.0d, 0.0d, 1.0d);
                // Score is alignment with the attack direction less 0.0001 times m_82556_ of the
                // offset, a term that only separates near-equal alignments; an offset too small to
                // normalise scores 1.0, at least as high as any other score.
                double targetScore = toTarget.m_82556_() < 0.0001d
                        ? 1.0d
                        : attackDirection.m_82526_(toTarget.m_82541_()) - toTarget.m_82556_() * 0.0001d;
                // Strict comparison keeps the earlier candidate on an exact tie.
                if (targetScore > bestPrimaryScore) {
                    bestPrimaryScore = targetScore;
                    primaryTarget = target;
                }
                if (fireAspect > 0) {
                    // Fire duration argument is the enchantment level times 4, so level 2 passes
                    // 8.
                    target.m_20254_(fireAspect * 4);
                }
                EnchantmentHelper.m_44823_(target, player);
                EnchantmentHelper.m_44896_(player, target);

                // Finisher base 0.55, other steps 0.22, plus 0.35 per knockback level; level 2 on
                // the finisher gives 1.25.
                float knockback = (step == 3 ? 0.55f : 0.22f) + knockbackWeapon * 0.35f;
                target.m_147240_(knockback, -attackDirection.f_82479_, -attackDirection.f_82481_);
                if (step == 3) {
                    // Only the finisher applies this 35-tick effect, at amplifier 0.
                    target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 35, 0));
                }
            }
        }
        // The result carries an immutable copy of the hit list; primaryTarget is null when nothing
        // was hit.
        return new AttackResult(List.copyOf(hitTargets), primaryTarget);
    }

    /**
     * One strike hits every valid target within the cast range in all directions, with no arc, and
     * records the real damage for the later burst.
     */
    private static void executeDimensionalStrike(DimensionalSlashCast cast, int strikeIndex) {
        // A null result may also deregister the cast, which turns all later strikes and the finish
        // into no-ops.
        ServerPlayer player = resolveActiveCaster(cast);
        if (player == null) {
            return;
        }

        ServerLevel level = player.m_284548_();
        Vec3 center = player.m_20182_().m_82520_(0.0d, 1.0d, 0.0d);
        // Vertical half-height is at least 3: range 9.5 gives max(3, 5.225) = 5.225; the predicate
        // then keeps targets whose m_20280_ is within range squared.
        AABB damageBox = player.m_20191_().m_82377_(cast.range, Math.max(3.0d, cast.range * 0.55d), cast.range);
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, damageBox, candidate ->
                isValidTarget(player, candidate) && candidate.m_20280_(player) <= cast.range * cast.range);

        DamageSource magic = magicSource(level, player);
        for (LivingEntity target : targets) {
            boolean wasAlive = target.m_6084_();
            // Health plus m_6103_ taken before the hits, so the recorded damage is what the target
            // actually lost.
            float beforeHealth = effectiveHealth(target);
            Vec3 beforeMotion = target.m_20184_();
            // A live void mark from this player raises damage by 30 percent, and only when
            // corrosion is active.
            float multiplier = cast.attunement.corrosion() && hasVoidMark(player, target) ? 1.3f : 1.0f;
            float damage = PlayerAttackDamageService.calculateWeaponDamage(player, target, cast.weapon, multiplier).total();

            target.f_19802_ = 0;
            // Each target takes a player-attack hit, then, if it still passes m_6084_, a second
            // magic hit of the same amount.
            PlayerAttackDamageService.hurtWithResolvedBaseBonuses(player, target,
                    player.m_269291_().m_269075_(player), damage);
            if (target.m_6084_()) {
                target.f_19802_ = 0;
                PlayerAttackDamageService.hurtWithResolvedBaseBonuses(player, target, magic, damage);
            }

            // Keep only part of the knockback the hits added.
            Vec3 impulse = target.m_20184_().m_82546_(beforeMotion);
            // Example: hits that add (1.0, 0.4, 0) to motion leave only (0.15, 0.1, 0) on top of
            // the motion from before the hits.
            target.m_20256_(beforeMotion.m_82520_(impulse.f_82479_ * 0.15d, impulse.f_82480_ * 0.25d,
                    impulse.f_82481_ * 0.15d));
            target.f_19864_ = true;

            // Clamped at zero so a net rise in effective health never records negative damage.
            float actualDamage = Math.max(0.0f, beforeHealth - effectiveHealth(target));
            if (actualDamage > 0.0f) {
                cast.recordDamage(target, actualDamage);
            }
            // Only a change from passing to failing m_6084_ counts as a kill; the set keeps each
            // UUID once.
            if (wasAlive && !target.m_6084_()) {
                cast.killedTargets.add(target.m_20148_());
            }
        }

        spawnDimensionalRift(level, center, cast.energy, strikeIndex, cast.strikeCount, cast.range, cast.empowered);
        // Pitch rises from 0.85 on the first strike to 1.35 on the last; with 12 strikes, strike 6
        // gets 0.85 + 6/11 * 0.5, about 1.12. The single-strike case avoids dividing by zero.
        float pitch = 0.85f + (cast.strikeCount <= 1 ? 0.0f : (float) strikeIndex / (cast.strikeCount - 1)) * 0.5f;
        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_, SoundEvents.f_12317_,
                SoundSource.PLAYERS, 0.42f, pitch);
        // Extra sound only on the opening strike.
        if (strikeIndex == 0) {
            level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_, SoundEvents.f_144050_,
                    SoundSource.PLAYERS, 0.9f, 0.7f);
        }
    }

    /**
     * Runs once after the last strike, in order: the burst, then the kill refund, then
     * deregistration.
     */
    private static void finishDimensionalSlash(DimensionalSlashCast cast) {
        if (ACTIVE_CASTS.get(cast.playerId) != cast) {
            return;
        }
        ServerPlayer player = resolveActiveCaster(cast);
        if (player == null) {
            ACTIVE_CASTS.remove(cast.playerId, cast);
            return;
        }

        if (cast.attunement.celestialRift()) {
            resolveCelestialRiftBurst(player, cast);
        }

        // Refund is computed after the burst, so burst kills count too: 12 kills give 12 / 5 = 2
        // energy, and 4 kills give none.
        int refund = cast.attunement.celestialRift() ? cast.killedTargets.size() / 5 : 0;
        // The weapon is searched by object identity in the main hand, offhand and f_35974_, so the
        // refund still lands if the stack moved to another slot during the cast.
        ItemStack weapon = findCastWeapon(player, cast.weapon);
        if (refund > 0 && !weapon.m_41619_()) {
            CustomSword.addRiftEnergy(weapon, player, refund);
            player.m_150109_().m_6596_();
            player.f_36095_.m_38946_();
        }
        ACTIVE_CASTS.remove(cast.playerId, cast);
    }

    /**
     * Each target damaged during the cast takes 30 percent of its recorded total as magic damage,
     * e.g. 40 recorded gives 12; targets not found or failing m_6084_ are skipped.
     */
    private static void resolveCelestialRiftBurst(ServerPlayer player, DimensionalSlashCast cast) {
        for (DamageRecord record : cast.damageByTarget.values()) {
            // The level comes from the record's last seen dimension, not from the caster's.
            ServerLevel level = cast.server.m_129880_(record.dimension);
            if (level == null) {
                continue;
            }
            Entity entity = level.m_8791_(record.targetId);
            if (!(entity instanceof LivingEntity target) || !target.m_6084_()) {
                continue;
            }

            float burstDamage = record.damage * 0.30f;
            if (burstDamage <= 0.0f) {
                continue;
            }
            boolean wasAlive = target.m_6084_();
            target.f_19802_ = 0;
            PlayerAttackDamageService.hurtWithResolvedBaseBonuses(player, target,
                    magicSource(level, player), burstDamage);
            if (wasAlive && !target.m_6084_()) {
                cast.killedTargets.add(target.m_20148_());
            }
            // The visual's size follows the full recorded damage, not the 30 percent burst.
            spawnCelestialRiftBurst(level, target.m_20182_().m_82520_(0.0d, target.m_20206_() * 0.5d, 0.0d),
                    record.damage);
        }
    }

    /**
     * Shared validity check for strikes and finish; a missing player, a failed m_6084_ or a
     * dimension change removes the cast for good.
     */
    private static ServerPlayer resolveActiveCaster(DimensionalSlashCast cast) {
        if (ACTIVE_CASTS.get(cast.playerId) != cast) {
            return null;
        }
        ServerPlayer player = cast.server.m_6846_().m_11259_(cast.playerId);
        if (player == null || !player.m_6084_() || !player.m_284548_().m_46472_().equals(cast.dimension)) {
            ACTIVE_CASTS.remove(cast.playerId, cast);
            return null;
        }
        return player;
    }

    /**
     * Builds a new DamageSource of type DamageTypes.f_268515_ credited to the player.
     */
    private static DamageSource magicSource(ServerLevel level, ServerPlayer player) {
        return new DamageSource(level.m_9598_()
                .m_175515_(Registries.f_268580_)
                .m_246971_(DamageTypes.f_268515_), player);
    }

    private static float effectiveHealth(LivingEntity target) {
        return target.m_21223_() + target.m_6103_();
    }

    /**
     * Returns the original stack only if that same object is still held or in f_35974_; otherwise
     * returns ItemStack.f_41583_.
     */
    private static ItemStack findCastWeapon(ServerPlayer player, ItemStack originalWeapon) {
        if (player.m_21205_() == originalWeapon || player.m_21206_() == originalWeapon) {
            return originalWeapon;
        }
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (stack == originalWeapon) {
                return stack;
            }
        }
        return ItemStack.f_41583_;
    }

    /**
     * Expiry is set 200 ticks ahead; each new mark also prunes this player's expired marks, and
     * marking a target again just moves its expiry.
     */
    private static void markVoidTarget(ServerPlayer player, LivingEntity target) {
        long expiresAt = player.m_284548_().m_46467_() + VOID_MARK_DURATION_TICKS;
        Map<UUID, Long> playerMarks = VOID_MARKS.computeIfAbsent(player.m_20148_(), ignored -> new HashMap<>());
        // Strict less-than keeps a mark valid through its expiry tick, matching the check in
        // hasVoidMark.
        playerMarks.entrySet().removeIf(entry -> entry.getValue() < player.m_284548_().m_46467_());
        playerMarks.put(target.m_20148_(), expiresAt);

        ServerLevel level = player.m_284548_();
        Vec3 center = target.m_20182_().m_82520_(0.0d, target.m_20206_() + 0.25d, 0.0d);
        DustParticleOptions dust = new DustParticleOptions(new Vector3f(0.03f, 0.08f, 0.38f), 0.9f);
        // Twelve particles 30 degrees apart on a 0.42 radius ring, 0.25 above the target's
        // position plus m_20206_.
        for (int i = 0; i < 360; i += 30) {
            double angle = Math.toRadians(i);
            level.m_8767_(dust, center.f_82479_ + Math.cos(angle) * 0.42d, center.f_82480_,
                    center.f_82481_ + Math.sin(angle) * 0.42d, 1, 0.0d, 0.0d, 0.0d, 0.0d);
        }
    }

    /**
     * Expiry is checked lazily: an expired entry is removed on lookup, and the player's map goes
     * too once empty.
     */
    private static boolean hasVoidMark(ServerPlayer player, LivingEntity target) {
        Map<UUID, Long> playerMarks = VOID_MARKS.get(player.m_20148_());
        if (playerMarks == null) {
            return false;
        }
        long currentTick = player.m_284548_().m_46467_();
        Long expiresAt = playerMarks.get(target.m_20148_());
        if (expiresAt == null) {
            return false;
        }
        if (expiresAt < currentTick) {
            playerMarks.remove(target.m_20148_());
            if (playerMarks.isEmpty()) {
                VOID_MARKS.remove(player.m_20148_());
            }
            return false;
        }
        return true;
    }

    /**
     * Places the afterimage 1.15 blocks past the primary target on the side away from the player,
     * shows the idle version now and queues the damaging one 5 ticks later.
     */
    private static void scheduleShadowAfterimage(ServerPlayer player, LivingEntity primaryTarget) {
        Vec3 direction = primaryTarget.m_20182_().m_82546_(player.m_20182_()).m_82542_(1.0d, 0.0d, 1.0d);
        if (direction.m_82556_() < 0.0001d) {
            // When the target is almost straight above or below, the look vector replaces the
            // offset and is flattened on the next line.
            direction = player.m_20154_();
        }
        direction = direction.m_82542_(1.0d, 0.0d, 1.0d).m_82541_();
        Vec3 center = primaryTarget.m_20182_().m_82549_(direction.m_82490_(1.15d));

        ServerLevel level = player.m_284548_();
        spawnShadowAfterimage(level, center, direction, false);

        MinecraftServer server = player.m_20194_();
        UUID playerId = player.m_20148_();
        net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension = level.m_46472_();
        // The stack, position and direction are captured now, so the delayed strike uses them even
        // if the target moves or the player changes what is held.
        ItemStack weapon = player.m_21205_().m_41777_();
        final Vec3 strikeDirection = direction;
        DelayedTaskScheduler.scheduleTask(SHADOW_AFTERIMAGE_DELAY_TICKS, () ->
                executeShadowAfterimage(server, playerId, dimension, weapon, center, strikeDirection));
    }

    /**
     * Only the player's presence, m_6084_ and dimension are checked here; combo and cast state
     * play no part.
     */
    private static void executeShadowAfterimage(MinecraftServer server, UUID playerId,
                                                net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension,
                                                ItemStack weapon, Vec3 center, Vec3 direction) {
        ServerPlayer player = server.m_6846_().m_11259_(playerId);
        if (player == null || !player.m_6084_() || !player.m_284548_().m_46472_().equals(dimension)) {
            return;
        }

        ServerLevel level = player.m_284548_();
        // Box of 2.5 horizontally and 1.8 vertically, then a 2.5 radius test, since 6.25 is 2.5
        // squared, against each target's m_82399_ point.
        AABB damageBox = new AABB(center, center).m_82377_(2.5d, 1.8d, 2.5d);
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, damageBox, target ->
                isValidTarget(player, target) && target.m_20191_().m_82399_().m_82557_(center) <= 6.25d);
        for (LivingEntity target : targets) {
            // Afterimage damage uses a fixed 0.6 multiplier with no attunement bonuses.
            float damage = PlayerAttackDamageService.calculateWeaponDamage(player, target, weapon,
                    0.6f).total();
            target.f_19802_ = 0;
            PlayerAttackDamageService.hurtWithResolvedBaseBonuses(player, target,
                    player.m_269291_().m_269075_(player), damage);
        }

        spawnShadowAfterimage(level, center, direction, true);
        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_, SoundEvents.f_11852_,
                SoundSource.PLAYERS, 0.55f, 1.45f);
        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_, SoundEvents.f_12317_,
                SoundSource.PLAYERS, 0.8f, 0.72f);
    }

    /**
     * Draws an 11-particle column from 0.12 to 1.62 above center; only the active version also
     * sends visual type 3 and draws a horizontal arc.
     */
    private static void spawnShadowAfterimage(ServerLevel level, Vec3 center, Vec3 direction, boolean active) {
        DustParticleOptions shadow = new DustParticleOptions(new Vector3f(0.025f, 0.008f, 0.06f), 1.2f);
        DustParticleOptions rim = new DustParticleOptions(new Vector3f(0.32f, 0.08f, 0.52f), 0.85f);
        // Horizontal perpendicular to direction, so the arc runs across the strike line.
        Vec3 side = new Vec3(-direction.f_82481_, 0.0d, direction.f_82479_);
        for (int i = 0; i <= 10; i++) {
            double y = 0.12d + i * 0.15d;
            level.m_8767_(shadow, center.f_82479_, center.f_82480_ + y, center.f_82481_, 1, 0.0d, 0.0d, 0.0d, 0.0d);
        }
        if (!active) {
            return;
        }
        long seed = level.m_46467_() * 79L ^ Double.doubleToLongBits(center.f_82479_ * 0.31d + center.f_82481_);
        float yaw = (float) Math.atan2(direction.f_82481_, direction.f_82479_);
        ModMessages.sendToAllAround(new CelestialRiftVisualPacket(
                3, center.f_82479_, center.f_82480_ + 0.95d, center.f_82481_,
                seed, 4.8f, yaw, 2, false), level.m_46472_(), center.f_82479_, center.f_82480_, center.f_82481_, 48.0d);

        // 25 points spread 4.8 blocks across, from -2.4 to 2.4, rising from 1.05 at the ends to
        // 1.5 in the middle; every third point uses the rim colour.
        for (int i = 0; i <= 24; i++) {
            double amount = i / 24.0d;
            double lateral = (amount - 0.5d) * 4.8d;
            Vec3 point = center.m_82549_(side.m_82490_(lateral))
                    .m_82520_(0.0d, 1.05d + Math.sin(amount * Math.PI) * 0.45d, 0.0d);
            level.m_8767_(i % 3 == 0 ? rim : shadow, point.f_82479_, point.f_82480_, point.f_82481_, 1,
                    0.0d, 0.0d, 0.0d, 0.0d);
        }
    }

    /**
     * Visual type 2 plus four crossing particle cuts; radius is 2.8 + 0.025 * damage clamped to
     * 2.8..6.5, so 40 damage gives 3.8 and 200 gives 6.5.
     */
    private static void spawnCelestialRiftBurst(ServerLevel level, Vec3 center, float damage) {
        long seed = level.m_46467_() * 97L
                ^ Double.doubleToLongBits(center.f_82479_ + center.f_82480_ * 0.17d + center.f_82481_ * 0.37d);
        float radius = Mth.m_14036_(2.8f + damage * 0.025f, 2.8f, 6.5f);
        ModMessages.sendToAllAround(new CelestialRiftVisualPacket(
                2, center.f_82479_, center.f_82480_, center.f_82481_,
                seed, radius, 0.0f, 6, true), level.m_46472_(), center.f_82479_, center.f_82480_, center.f_82481_, 72.0d);

        DustParticleOptions deepBlue = new DustParticleOptions(new Vector3f(0.02f, 0.12f, 0.62f), 1.4f);
        DustParticleOptions lightBlue = new DustParticleOptions(new Vector3f(0.90f, 0.97f, 1.0f), 0.9f);
        for (int cut = 0; cut < 4; cut++) {
            // Cuts are 45 degrees apart with up to 0.25 radians of random jitter, and alternate
            // cuts tilt up or down.
            double angle = cut * Math.PI / 4.0d + level.f_46441_.m_188500_() * 0.25d;
            Vec3 direction = new Vec3(Math.cos(angle), 0.0d, Math.sin(angle));
            // 17 points 0.22 apart; i values -8, -4, 0, 4 and 8 use the light colour.
            for (int i = -8; i <= 8; i++) {
                Vec3 point = center.m_82549_(direction.m_82490_(i * 0.22d))
                        .m_82520_(0.0d, i * 0.055d * (cut % 2 == 0 ? 1.0d : -1.0d), 0.0d);
                level.m_8767_(i % 4 == 0 ? lightBlue : deepBlue, point.f_82479_, point.f_82480_, point.f_82481_, 1,
                        0.0d, 0.0d, 0.0d, 0.0d);
            }
        }
        level.m_8767_(ParticleTypes.f_123747_, center.f_82479_, center.f_82480_, center.f_82481_, 1,
                0.0d, 0.0d, 0.0d, 0.0d);
        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_,
                (SoundEvent) SoundEvents.f_12377_.m_203334_(), SoundSource.PLAYERS, 0.45f, 1.7f);
    }

    /**
     * Sends visual type 1 and places one particle burst at a point drawn from a random source
     * built on the seed, so the same seed always gives the same point.
     */
    private static void spawnDimensionalRift(ServerLevel level, Vec3 origin, int energy, int strikeIndex,
                                             int strikeCount, double range, boolean cataclysm) {
        long seed = level.m_46467_() * 31L + strikeIndex * 131L
                + Double.doubleToLongBits(origin.f_82479_ + origin.f_82481_);
        // Send radius grows with range but never drops below 64.
        ModMessages.sendToAllAround(new CelestialRiftVisualPacket(
                        1,
                        origin.f_82479_, origin.f_82480_, origin.f_82481_, seed, (float) range, 0.0f,
                        energy, cataclysm),
                level.m_46472_(), origin.f_82479_, origin.f_82480_, origin.f_82481_, Math.max(64.0d, range + 32.0d));

        RandomSource random = RandomSource.m_216335_(seed);
        // Burst distance is 16 to 92 percent of range in a random direction; its height offset
        // spans -0.35 to 0.65 times min(3.8, 0.42 * range).
        double strikeRadius = (0.16d + random.m_188500_() * 0.76d) * range;
        double strikeAngle = random.m_188500_() * Math.PI * 2.0d;
        Vec3 strikeCenter = origin.m_82520_(Math.cos(strikeAngle) * strikeRadius,
                (random.m_188500_() - 0.35d) * Math.min(3.8d, range * 0.42d),
                Math.sin(strikeAngle) * strikeRadius);
        level.m_8767_(ParticleTypes.f_175830_, strikeCenter.f_82479_, strikeCenter.f_82480_, strikeCenter.f_82481_,
                2 + energy, 0.35d, 0.35d, 0.35d, 0.11d);
        level.m_8767_(ParticleTypes.f_123789_, strikeCenter.f_82479_, strikeCenter.f_82480_, strikeCenter.f_82481_,
                cataclysm ? 5 : 2, 0.18d, 0.18d, 0.18d, 0.025d);

        // The opening strike draws a ring at 0.72 of range and the last strike one at 0.95; a
        // single-strike cast only gets the opening branch.
        if (strikeIndex == 0) {
            spawnSpatialFractureRing(level, origin, range * 0.72d, false);
            level.m_8767_(ParticleTypes.f_235898_, origin.f_82479_, origin.f_82480_, origin.f_82481_,
                    8 + energy * 2, range * 0.18d, 0.4d, range * 0.18d, 0.025d);
        } else if (strikeIndex == strikeCount - 1) {
            spawnSpatialFractureRing(level, origin, range * 0.95d, true);
            level.m_8767_(ParticleTypes.f_123747_, origin.f_82479_, origin.f_82480_ + 0.15d, origin.f_82481_,
                    1, 0.0d, 0.0d, 0.0d, 0.0d);
        }
    }

    /**
     * Draws 2 rings, or 3 for the final cut, each of 36 points 10 degrees apart.
     */
    private static void spawnSpatialFractureRing(ServerLevel level, Vec3 origin, double radius,
                                                 boolean finalCut) {
        DustParticleOptions deep = new DustParticleOptions(new Vector3f(0.02f, 0.10f, 0.48f), 1.35f);
        DustParticleOptions pale = new DustParticleOptions(new Vector3f(0.82f, 0.92f, 1.0f), 0.85f);
        int rings = finalCut ? 3 : 2;
        for (int ring = 0; ring < rings; ring++) {
            // Final-cut radii shrink to 1.0, 0.7 and 0.4 of radius; otherwise the two rings sit at
            // 0.72 and 1.0.
            double currentRadius = finalCut
                    ? radius * (1.0d - ring * 0.30d)
                    : radius * (0.72d + ring * 0.28d);
            double y = origin.f_82480_ - 0.45d + ring * 0.22d;
            for (int point = 0; point < 360; point += 10) {
                // Each ring is turned a further 7 degrees and wobbles by up to 0.16 over five
                // lobes.
                double angle = Math.toRadians(point + ring * 7.0d);
                double wobble = Math.sin(angle * 5.0d) * 0.16d;
                double x = origin.f_82479_ + Math.cos(angle) * (currentRadius + wobble);
                double z = origin.f_82481_ + Math.sin(angle) * (currentRadius + wobble);
                level.m_8767_((point / 10 + ring) % 4 == 0 ? pale : deep,
                        x, y, z, 1, 0.0d, 0.0d, 0.0d, 0.0d);
                // Every 40 degrees, nine times per ring, an extra particle is added whose last
                // argument flips sign on the final cut.
                if (point % 40 == 0) {
                    level.m_8767_(ParticleTypes.f_123789_, x, y, z, 1, 0.02d, 0.02d, 0.02d,
                            finalCut ? -0.02d : 0.02d);
                }
            }
        }
    }

    /**
     * Shared filter for every damage path: never the player, must pass m_6084_ and m_142582_, must
     * fail m_7307_, and must not be one of the player's owned legion members.
     */
    private static boolean isValidTarget(ServerPlayer player, LivingEntity target) {
        return target != player
                && target.m_6084_()
                && !target.m_7307_(player)
                && !LegionRelations.isOwnedLegionMember(player, target)
                && player.m_142582_(target);
    }

    /**
     * Rejects targets more than 2.35 above or below the origin, or horizontally closer than 0.0001
     * or beyond range, then compares the cosine with the half-angle's cosine: 80 degrees allows
     * cosines down to about 0.174, 52 only down to about 0.616.
     */
    private static boolean isInsideArc(Vec3 origin, Vec3 direction, LivingEntity target,
                                       double range, double halfAngleDegrees) {
        Vec3 center = target.m_20191_().m_82399_();
        Vec3 toTarget = center.m_82546_(origin);
        if (Math.abs(toTarget.f_82480_) > 2.35d) {
            return false;
        }
        Vec3 horizontal = new Vec3(toTarget.f_82479_, 0.0d, toTarget.f_82481_);
        double distance = horizontal.m_82553_();
        if (distance < 0.0001d || distance > range) {
            return false;
        }
        // direction must be unit length for this cosine test, which applyAttack ensures by
        // normalising it first.
        double cosine = direction.m_82526_(horizontal.m_82490_(1.0d / distance));
        return cosine >= Math.cos(Math.toRadians(halfAngleDegrees));
    }

    /**
     * The visual centre sits 0.48 of the step range ahead and 1.15 up, about 2.94 ahead for the
     * finisher's 6.12.
     */
    private static void spawnSlash(ServerLevel level, Vec3 origin, float yaw, int step) {
        Vec3 forward = Vec3.m_82498_(0.0f, yaw).m_82542_(1.0d, 0.0d, 1.0d).m_82541_();
        Vec3 center = origin.m_82549_(forward.m_82490_(RANGES[step] * 0.48d)).m_82520_(0.0d, 1.15d, 0.0d);
        long seed = level.m_46467_() * 109L ^ Double.doubleToLongBits(center.f_82479_ * 0.37d + center.f_82481_)
                ^ step * 31L;
        ModMessages.sendToAllAround(new CelestialRiftVisualPacket(
                        4,
                        center.f_82479_, center.f_82480_, center.f_82481_, seed, (float) RANGES[step],
                        (float) Math.atan2(forward.f_82481_, forward.f_82479_), step, step == 3),
                level.m_46472_(), center.f_82479_, center.f_82480_, center.f_82481_, 64.0d);
    }

    private static void playImpactSound(ServerLevel level, Vec3 origin, int step) {
        // Each opening cut has its own high pitch; step 3 falls to the default 0.66 and also plays
        // a second sound.
        float pitch = switch (step) {
            case 0 -> 1.42f;
            case 1 -> 1.62f;
            case 2 -> 1.22f;
            default -> 0.66f;
        };
        float volume = step == 3 ? 1.25f : 0.9f;
        level.m_6263_(null, origin.f_82479_, origin.f_82480_, origin.f_82481_, SoundEvents.f_12317_,
                SoundSource.PLAYERS, volume, pitch);
        if (step == 3) {
            level.m_6263_(null, origin.f_82479_, origin.f_82480_, origin.f_82481_, SoundEvents.f_12316_,
                    SoundSource.PLAYERS, 0.75f, 0.7f);
        }
    }

    /**
     * Login, logout and dimension change all drop the player's state, which also stops pending
     * combo steps and slash strikes through their identity checks.
     */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        clearPlayerRuntimeState(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        clearPlayerRuntimeState(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
        clearPlayerRuntimeState(event.getEntity().m_20148_());
    }

    /**
     * Clears every map on stop, so no entry outlives the server that created it.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        ACTIVE_COMBOS.clear();
        ACTIVE_CASTS.clear();
        VOID_MARKS.clear();
    }

    /**
     * Removes the player both as an attacker and as a marked target in every other player's void
     * marks.
     */
    private static void clearPlayerRuntimeState(UUID playerId) {
        ACTIVE_COMBOS.remove(playerId);
        ACTIVE_CASTS.remove(playerId);
        VOID_MARKS.remove(playerId);
        for (Map<UUID, Long> marks : VOID_MARKS.values()) {
            marks.remove(playerId);
        }
    }

    /**
     * Immutable per-combo context whose object identity acts as the cancellation token.
     */
    private record ComboSequence(MinecraftServer server,
                                 UUID playerId,
                                 ResourceKey<net.minecraft.world.level.Level> dimension,
                                 ItemStack weapon,
                                 AttunementSnapshot attunement) {
    }

    private record AttackResult(List<LivingEntity> hitTargets, LivingEntity primaryTarget) {
    }

    /**
     * Attunement flags read once per move; levels 1 to 6 of the custom sword concept map in order
     * to the six flags.
     */
    private record AttunementSnapshot(boolean corrosion,
                                      boolean shadowDeparture,
                                      boolean riftExpansion,
                                      boolean flash,
                                      boolean penetration,
                                      boolean celestialRift) {
        private static AttunementSnapshot capture(ServerPlayer player) {
            return new AttunementSnapshot(
                    active(player, 1),
                    active(player, 2),
                    active(player, 3),
                    active(player, 4),
                    active(player, 5),
                    active(player, 6));
        }

        private static boolean active(ServerPlayer player, int level) {
            return ConceptDeconstructionService.active(player, "fantasyweapons:custom_sword", level);
        }

        /**
         * Adds 0.15 per active bonus: the finisher goes from 1.0 to 1.3 with both, and each
         * opening cut from 0.33 to 0.63.
         */
        private float comboMultiplier(int step) {
            float multiplier = BASE_DAMAGE_MULTIPLIERS[step];
            if (riftExpansion) {
                multiplier += 0.15f;
            }
            if (penetration) {
                multiplier += 0.15f;
            }
            return multiplier;
        }

        /**
         * flash raises the energy cap from 3 to 5 and strikes per energy from 4 to 5, so a full
         * flash slash has 25 strikes.
         */
        private int maxEnergy() {
            return flash ? 5 : 3;
        }

        private int strikesPerEnergy() {
            return flash ? 5 : 4;
        }
    }

    /**
     * Mutable state of one slash: fixed inputs plus the damage and kill tallies that strikes build
     * up for the finish.
     */
    private static final class DimensionalSlashCast {
        private final MinecraftServer server;
        private final UUID playerId;
        private final ResourceKey<net.minecraft.world.level.Level> dimension;
        private final ItemStack weapon;
        private final AttunementSnapshot attunement;
        private final int energy;
        private final int strikeCount;
        private final double range;
        private final boolean empowered;
        /**
         * Insertion order makes the burst handle targets in the order they were first damaged.
         */
        private final Map<UUID, DamageRecord> damageByTarget = new LinkedHashMap<>();
        private final Set<UUID> killedTargets = new HashSet<>();

        private DimensionalSlashCast(MinecraftServer server,
                                     UUID playerId,
                                     ResourceKey<net.minecraft.world.level.Level> dimension,
                                     ItemStack weapon,
                                     AttunementSnapshot attunement,
                                     int energy,
                                     int strikeCount,
                                     double range,
                                     boolean empowered) {
            this.server = server;
            this.playerId = playerId;
            this.dimension = dimension;
            this.weapon = weapon;
            this.attunement = attunement;
            this.energy = energy;
            this.strikeCount = strikeCount;
            this.range = range;
            this.empowered = empowered;
        }

        /**
         * Sums damage per target UUID across strikes and keeps the dimension the target was last
         * seen in.
         */
        private void recordDamage(LivingEntity target, float damage) {
            damageByTarget.compute(target.m_20148_(), (targetId, current) -> {
                if (current == null) {
                    return new DamageRecord(targetId, target.m_9236_().m_46472_(), damage);
                }
                current.damage += damage;
                current.dimension = target.m_9236_().m_46472_();
                return current;
            });
        }
    }

    /**
     * Fields are mutable so recordDamage can add to a record in place.
     */
    private static final class DamageRecord {
        private final UUID targetId;
        private ResourceKey<net.minecraft.world.level.Level> dimension;
        private float damage;

        private DamageRecord(UUID targetId,
                             ResourceKey<net.minecraft.world.level.Level> dimension,
                             float damage) {
            this.targetId = targetId;
            this.dimension = dimension;
            this.damage = damage;
        }
    }
}
