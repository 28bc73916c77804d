/*
 * Runs a server-side dash ability for players holding the Golden Rush item. tryStartDash spends
 * radiance and records a DashState, plus timed invulnerability and peak-hymn windows, in static
 * maps keyed by player UUID. The start-phase player tick then drives the dash velocity each tick,
 * damages and shoves living entities along the path, and calls finishDash once the ticks run out.
 * The Forge event handlers read the same maps to deny control effects and knockback while dashing,
 * cancel attacks inside the invulnerability window, and absorb one long fall after an
 * attunement-four dash. All of this state is in memory; clearRuntimeData wipes one player's
 * entries and a server stop wipes everything.
 */
package com.example.mymod.GoldenRush;

import com.example.mymod.MyMod;
import com.example.mymod.YingJie.AdvancementHelper;
import com.example.mymod.event.StepHeightHandler;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class GoldenRushDashHandler {
    /**
     * The tick handler moves the player on 14 ticks, counting remainingTicks down, and calls
     * finishDash on the next tick, once the count has reached 0.
     */
    private static final int DASH_DURATION = 14;
    private static final double DASH_SPEED = 2.0D;
    private static final float DASH_DAMAGE = 10.0F;
    private static final int BASE_DASH_COST = 20;
    private static final int ATTUNEMENT_SIX_DASH_COST = 15;
    /**
     * The look vector is normalized and then scaled by DASH_SPEED 2.0, so a threshold of 0.4 on
     * f_82480_ equals 0.2 on the unit direction.
     */
    private static final double UPWARD_THRESHOLD = 0.4D;
    /**
     * Key of a one-shot flag kept in the player's persistent data rather than in the maps below,
     * so clearRuntimeData and a server stop leave it in place.
     */
    private static final String FALL_IMMUNITY_KEY = "fantasyweapons:golden_rush_fall_immunity";
    private static final int BASE_INVULNERABILITY_TICKS = 10;
    private static final int ATTUNEMENT_SIX_BONUS_INVULNERABILITY_TICKS = 10;
    private static final int ATTUNEMENT_SIX_PEAK_HYMN_TICKS = 200;
    private static final int MAX_RADIANCE_REFUND = 20;
    /**
     * Each map is keyed by player UUID and shared by every player on the server.
     */
    private static final Map<UUID, DashState> ACTIVE_DASHES = new HashMap<>();
    private static final Map<UUID, Integer> UPWARD_DASH_COUNTS = new HashMap<>();
    /**
     * These hold absolute game-time deadlines. Expired entries are removed lazily, by the tick
     * handler, onLivingAttack or hasPeakHymn.
     */
    private static final Map<UUID, Long> INVULNERABLE_UNTIL = new HashMap<>();
    private static final Map<UUID, Long> PEAK_HYMN_UNTIL = new HashMap<>();
    /**
     * These effects are removed when a dash starts, and onEffectApplicable denies them for as long
     * as the dash runs.
     */
    private static final Set<MobEffect> CONTROL_EFFECTS = Set.of(
            MobEffects.f_19597_,
            MobEffects.f_19599_,
            MobEffects.f_19620_,
            MobEffects.f_19610_,
            MobEffects.f_216964_,
            MobEffects.f_19604_);

    private GoldenRushDashHandler() {
    }

    public static void tryStartDash(ServerPlayer player) {
        ItemStack stack = player.m_21205_();
        boolean attunementSix = GoldenRushItem.hasAttunement(player, 6);
        // The condition short-circuits, so radiance is spent only when the item matches. The cost
        // is 15 with attunement six and 20 without.
        if (!stack.m_150930_(MyMod.GOLDEN_RUSH.get())
                || !RadianceHelper.consumeRadiance(stack, player, attunementSix ? ATTUNEMENT_SIX_DASH_COST : BASE_DASH_COST)) {
            return;
        }

        // The velocity is computed once here and reapplied unchanged on every dash tick.
        Vec3 look = player.m_20154_().m_82541_().m_82490_(DASH_SPEED);
        boolean upward = look.f_82480_ > UPWARD_THRESHOLD;
        UUID sourceStackId = GoldenRushItem.ensureInstanceId(stack);
        updateUpwardDashCount(player, upward);
        // put replaces any dash already running, so re-dashing restarts the 14 ticks with an empty
        // hit set and a zero refund count.
        ACTIVE_DASHES.put(player.m_20148_(), new DashState(look, upward, sourceStackId, attunementSix));
        if (GoldenRushItem.hasAttunement(player, 4)) {
            // The flag stays set after the dash ends until a fall of more than 3 consumes it or
            // refreshAttunement finds attunement four gone.
            player.getPersistentData().m_128379_(FALL_IMMUNITY_KEY, true);
        }
        // This gives 10 ticks, or 10 + 10 = 20 with attunement six, measured from the current game
        // time.
        int invulnerabilityTicks = BASE_INVULNERABILITY_TICKS + (attunementSix ? ATTUNEMENT_SIX_BONUS_INVULNERABILITY_TICKS : 0);
        INVULNERABLE_UNTIL.put(player.m_20148_(), player.m_9236_().m_46467_() + invulnerabilityTicks);
        if (attunementSix) {
            PEAK_HYMN_UNTIL.put(player.m_20148_(), player.m_9236_().m_46467_() + ATTUNEMENT_SIX_PEAK_HYMN_TICKS);
        }
        CONTROL_EFFECTS.forEach(player::m_21195_);

        GoldenRushVisualBroadcaster.send(player.m_284548_(), player, (byte) 3,
                player.m_20182_().m_82520_(0.0D, player.m_20206_() * 0.52D, 0.0D), look,
                attunementSix ? 1.0F : 0.0F, upward ? 1 : 0);
        player.m_21011_(InteractionHand.MAIN_HAND, true);
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_12517_, SoundSource.PLAYERS, 1.2F, 1.2F);
    }

    /**
     * Counts upward dashes in a chain, and any non-upward dash breaks the chain. For example, a
     * dash made while m_20096_ is true counts as 1, and two more upward dashes with m_20096_ false
     * reach 3 and award the advancement.
     */
    private static void updateUpwardDashCount(ServerPlayer player, boolean upward) {
        UUID playerId = player.m_20148_();
        if (!upward) {
            UPWARD_DASH_COUNTS.remove(playerId);
            return;
        }
        int count = player.m_20096_()
                ? 1
                : UPWARD_DASH_COUNTS.getOrDefault(playerId, 0) + 1;
        UPWARD_DASH_COUNTS.put(playerId, count);
        if (count >= 3) {
            AdvancementHelper.awardAdvancement(player, "usurper_of_the_sun");
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // The ServerPlayer cast below depends on skipping the client side here.
        if (event.phase != TickEvent.Phase.START || event.player.m_9236_().m_5776_()) {
            return;
        }

        ServerPlayer player = (ServerPlayer) event.player;
        UUID playerId = player.m_20148_();
        Long invulnerableUntil = INVULNERABLE_UNTIL.get(playerId);
        // Expiring the deadlines here as well as in the event handlers keeps the maps from keeping
        // stale entries for idle players.
        if (invulnerableUntil != null && player.m_9236_().m_46467_() >= invulnerableUntil) {
            INVULNERABLE_UNTIL.remove(playerId);
        }
        Long peakHymnUntil = PEAK_HYMN_UNTIL.get(playerId);
        if (peakHymnUntil != null && player.m_9236_().m_46467_() >= peakHymnUntil) {
            PEAK_HYMN_UNTIL.remove(playerId);
        }

        DashState state = ACTIVE_DASHES.get(playerId);
        if (state == null) {
            // With no dash running, the upward chain is reset as soon as m_20096_ is true.
            if (player.m_20096_()) {
                UPWARD_DASH_COUNTS.remove(playerId);
            }
            return;
        }
        // A dead player's dash ends at once. Otherwise the dash runs until remainingTicks, which
        // starts at 14, reaches 0.
        if (!player.m_6084_() || state.remainingTicks <= 0) {
            finishDash(player);
            return;
        }

        // The velocity is forced every tick and f_19789_ is zeroed, so the dash ignores the usual
        // movement and the fall accumulation.
        player.m_20256_(state.velocity);
        player.f_19864_ = true;
        player.f_19789_ = 0.0F;
        // finishDash clears this forced step height, which makes finishDash the required exit for
        // every dash.
        StepHeightHandler.forceStepHeight(player, 5.0F);
        handleCollision(player, state);
        state.remainingTicks--;
    }

    private static void handleCollision(ServerPlayer player, DashState state) {
        ServerLevel level = player.m_284548_();
        // The search box spans the player's box and its position one tick ahead, grown by 0.5 on
        // every side.
        AABB path = player.m_20191_().m_82369_(state.velocity).m_82400_(0.5D);
        for (LivingEntity target : level.m_6443_(LivingEntity.class, path,
                entity -> GoldenRushCombat.isValidTarget(player, entity))) {
            // The add fails for an entity already in hitTargets, so each target is struck at most
            // once per dash even though the box overlaps it on several ticks.
            if (!state.hitTargets.add(target.m_20148_())) {
                continue;
            }
            boolean branded = GoldenRushBrand.isActive(target, player.m_20148_(), level.m_46467_());
            boolean damaged = target.m_6469_(player.m_269291_().m_269075_(player), DASH_DAMAGE);
            // A branded target that survives the first hit gets its f_19802_ reset to 0, then
            // takes a second 10-damage hit from a different damage source.
            if (branded && target.m_6084_()) {
                target.f_19802_ = 0;
                target.m_6469_(player.m_269291_().m_269425_(), DASH_DAMAGE);
            }
            GoldenRushBrand.apply(target, player, level.m_46467_());
            GoldenRushVisualBroadcaster.send(level, player, (byte) 4,
                    target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.5D, 0.0D), state.velocity,
                    damaged ? 1.0F : 0.45F, 0);
            // Only attunement-six dashes refund radiance: 1 per damaged target, up to 20 per dash,
            // credited to the stack whose id was recorded at dash start.
            if (damaged && state.refundRadiance && state.refundedRadiance < MAX_RADIANCE_REFUND) {
                ItemStack sourceStack = GoldenRushItem.findOwnedStack(player, state.sourceStackId);
                if (!sourceStack.m_41619_()) {
                    RadianceHelper.addRadiance(sourceStack, player, 1);
                    state.refundedRadiance++;
                }
            }
            // A kill takes 20 off the cooldown of the source stack. The advancement also needs an
            // upward dash and m_20096_ false.
            if (damaged && !target.m_6084_()) {
                if (state.upward && !player.m_20096_()) {
                    AdvancementHelper.awardAdvancement(player, "upward_meteor");
                }
                ItemStack sourceStack = GoldenRushItem.findOwnedStack(player, state.sourceStackId);
                GoldenRushItem.reduceCooldown(player, sourceStack, 20, true);
            }

            // Push the target sideways, away from the dash line
            Vec3 dashDirection = state.velocity.m_82541_();
            // This removes the part of toTarget that runs along the dash and flattens the rest.
            // For example, a dash along +x with the target at offset (2, 0, 1) leaves (0, 0, 1),
            // which gives a push of (0, 0.2, 1.5).
            Vec3 toTarget = target.m_20182_().m_82546_(player.m_20182_());
            Vec3 lateral = toTarget.m_82546_(dashDirection.m_82490_(toTarget.m_82526_(dashDirection)))
                    .m_82542_(1.0D, 0.0D, 1.0D);
            // A target dead ahead leaves no lateral part, so the code falls back to the horizontal
            // perpendicular (-z, 0, x) of the dash direction.
            if (lateral.m_82556_() < 0.0001D) {
                lateral = new Vec3(-dashDirection.f_82481_, 0.0D, dashDirection.f_82479_);
            }
            // A straight vertical dash also has no horizontal perpendicular, so +x is used in that
            // case.
            if (lateral.m_82556_() < 0.0001D) {
                lateral = new Vec3(1.0D, 0.0D, 0.0D);
            }
            target.m_20256_(lateral.m_82541_().m_82490_(1.5D).m_82520_(0.0D, 0.20D, 0.0D));
            target.f_19864_ = true;
        }
    }

    /**
     * Ending a dash does not touch the invulnerability or peak-hymn windows, which run to their
     * own deadlines.
     */
    private static void finishDash(ServerPlayer player) {
        DashState state = ACTIVE_DASHES.remove(player.m_20148_());
        if (state != null && player.m_6084_()) {
            GoldenRushVisualBroadcaster.send(player.m_284548_(), player, (byte) 5,
                    player.m_20182_().m_82520_(0.0D, player.m_20206_() * 0.5D, 0.0D), state.velocity, 1.0F, 0);
        }
        StepHeightHandler.clearForcedStepHeight(player);
    }

    /**
     * Unlike a natural finish, a cancel also drops the invulnerability and peak-hymn windows at
     * once.
     */
    public static void cancelDash(ServerPlayer player) {
        finishDash(player);
        INVULNERABLE_UNTIL.remove(player.m_20148_());
        PEAK_HYMN_UNTIL.remove(player.m_20148_());
    }

    @SubscribeEvent
    public static void onEffectApplicable(MobEffectEvent.Applicable event) {
        if (event.getEntity() instanceof ServerPlayer player && isDashing(player)
                && CONTROL_EFFECTS.contains(event.getEffectInstance().m_19544_())) {
            event.setResult(Event.Result.DENY);
        }
    }

    @SubscribeEvent
    public static void onKnockback(LivingKnockBackEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && isDashing(player)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onLivingAttack(LivingAttackEvent event) {
        // Damage sources carrying the DamageTypeTags.f_268738_ tag are never cancelled by the dash
        // window.
        if (!(event.getEntity() instanceof ServerPlayer player) || event.getSource().m_269533_(DamageTypeTags.f_268738_)) {
            return;
        }
        Long immuneUntil = INVULNERABLE_UNTIL.get(player.m_20148_());
        if (immuneUntil == null) {
            return;
        }
        if (player.m_9236_().m_46467_() < immuneUntil) {
            event.setCanceled(true);
        } else {
            INVULNERABLE_UNTIL.remove(player.m_20148_());
        }
    }

    @SubscribeEvent
    public static void onLivingFall(LivingFallEvent event) {
        // A fall of 3 or less leaves the flag in place, so the immunity is saved for the first
        // fall longer than that.
        if (!(event.getEntity() instanceof ServerPlayer player) || event.getDistance() <= 3.0F
                || !player.getPersistentData().m_128471_(FALL_IMMUNITY_KEY)) {
            return;
        }
        player.getPersistentData().m_128473_(FALL_IMMUNITY_KEY);
        player.f_19789_ = 0.0F;
        event.setCanceled(true);
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12517_,
                SoundSource.PLAYERS, 0.45F, 1.7F);
    }

    private static boolean isDashing(ServerPlayer player) {
        return ACTIVE_DASHES.containsKey(player.m_20148_());
    }

    public static int getDashCost(Player player) {
        return GoldenRushItem.hasAttunement(player, 6) ? ATTUNEMENT_SIX_DASH_COST : BASE_DASH_COST;
    }

    /**
     * Returns true only before the deadline. A lookup at or after the deadline removes the entry
     * and returns false.
     */
    public static boolean hasPeakHymn(ServerPlayer player) {
        Long expiresAt = PEAK_HYMN_UNTIL.get(player.m_20148_());
        if (expiresAt == null) {
            return false;
        }
        if (player.m_9236_().m_46467_() >= expiresAt) {
            PEAK_HYMN_UNTIL.remove(player.m_20148_());
            return false;
        }
        return true;
    }

    /**
     * The fall-immunity flag in persistent data is not cleared here.
     */
    public static void clearRuntimeData(UUID playerId) {
        ACTIVE_DASHES.remove(playerId);
        UPWARD_DASH_COUNTS.remove(playerId);
        INVULNERABLE_UNTIL.remove(playerId);
        PEAK_HYMN_UNTIL.remove(playerId);
    }

    /**
     * Drops the benefits of an attunement the player no longer has, without touching a running
     * dash or its invulnerability.
     */
    public static void refreshAttunement(ServerPlayer player) {
        if (!GoldenRushItem.hasAttunement(player, 4)) {
            player.getPersistentData().m_128473_(FALL_IMMUNITY_KEY);
        }
        if (!GoldenRushItem.hasAttunement(player, 6)) {
            PEAK_HYMN_UNTIL.remove(player.m_20148_());
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        ACTIVE_DASHES.clear();
        UPWARD_DASH_COUNTS.clear();
        INVULNERABLE_UNTIL.clear();
        PEAK_HYMN_UNTIL.clear();
    }

    /**
     * Holds the mutable progress of one player's dash, owned by ACTIVE_DASHES and discarded in
     * finishDash.
     */
    private static final class DashState {
        private final Vec3 velocity;
        private final boolean upward;
        private final UUID sourceStackId;
        private final boolean refundRadiance;
        private final Set<UUID> hitTargets = new HashSet<>();
        private int remainingTicks = DASH_DURATION;
        /**
         * Counts the refunds given in this dash so that the total stays at or below
         * MAX_RADIANCE_REFUND.
         */
        private int refundedRadiance;

        private DashState(Vec3 velocity, boolean upward, UUID sourceStackId, boolean refundRadiance) {
            this.velocity = velocity;
            this.upward = upward;
            this.sourceStackId = sourceStackId;
            this.refundRadiance = refundRadiance;
        }
    }
}
