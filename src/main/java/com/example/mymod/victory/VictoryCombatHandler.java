/*
 * Runs the server-side combat of the item MyMod.VICTORY: a cooldown-gated frontal sweep, and a
 * two-stage ultimate that pins the caster in place, resolves a straight slash and, under a kill
 * condition, a fan-shaped follow-up. All live state sits in static maps keyed by player or entity
 * UUID. That state is advanced at the end phase of each server tick, which first steps every
 * active cast through its phases and then expires scars, Loser slows and swing protection. Forge
 * event handlers scale incoming damage, credit kills to the last Victory attacker, block a set of
 * player actions while a cast runs, and tear a player's state down on death, logout, dimension
 * change or server stop.
 */
package com.example.mymod.victory;

import com.example.mymod.GoldenRush.GoldenRushCombat;
import com.example.mymod.MyMod;
import com.example.mymod.YingJie.ascension.YingJieAscension;
import com.example.mymod.combat.PlayerAttackDamageService;
import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.kingarmor.legion.LegionRelations;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.VictoryVisualPacket;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registered on the Forge event bus and never instantiated, so every handler and helper is static
 * and shares the maps below with requestAttack and startUltimate.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class VictoryCombatHandler {
    /**
     * Ticks between normal swings; with a swing at tick 100 the next one is allowed at tick 120.
     */
    private static final int NORMAL_ATTACK_COOLDOWN = 20;
    /**
     * Ticks of the first ultimate phase before the straight slash resolves.
     */
    private static final int CHARGE_TICKS = 30;
    /**
     * Ticks after the first slash before the cast either ends or starts charging a follow-up; a
     * cast without follow-up lasts 30 + 10 = 40 ticks.
     */
    private static final int FOLLOW_UP_WAIT_TICKS = 10;
    private static final int FOLLOW_UP_CHARGE_TICKS = 10;
    /**
     * Recovery after the follow-up slash; a full cast with follow-up takes 30 + 10 + 10 + 26 = 76
     * ticks.
     */
    private static final int SECOND_RECOVERY_TICKS = 26;
    /**
     * Lifetime in ticks of a scar area and of the marks it places; LOSER_DURATION_TICKS is the
     * matching span for the Loser slow and damage boost.
     */
    private static final int SCAR_DURATION_TICKS = 100;
    private static final int LOSER_DURATION_TICKS = 100;
    /**
     * Horizontal reach of the normal sweep; the query box is grown by only 2 vertically.
     */
    private static final double SWEEP_RANGE = 6.0D;
    /**
     * Length of the straight first slash along the cast direction; FOLLOW_UP_RANGE is the radius
     * of the follow-up fan.
     */
    private static final double ULTIMATE_RANGE = 20.0D;
    private static final double FOLLOW_UP_RANGE = 14.0D;
    /**
     * Cosine of the fan's half-angle, about 0.087; a target passes when the cosine between its
     * flat offset and the cast direction is at least this, giving a 170 degree wedge.
     */
    private static final double FOLLOW_UP_HALF_ANGLE_COS = Math.cos(Math.toRadians(85.0D));
    /**
     * Fraction taken off the target's armor attribute, as a MULTIPLY_TOTAL modifier of -0.5, while
     * an armor-piercing ultimate hit is applied.
     */
    private static final double ARMOR_PENETRATION = 0.50D;
    /**
     * Fixed modifier UUIDs let each effect be removed by id later and keep a re-applied effect
     * from stacking with an earlier copy.
     */
    private static final UUID SWING_KNOCKBACK_ID = UUID.fromString("b6d4e332-0f98-4a42-a5f0-43d45d0bd1f1");
    private static final UUID CAST_KNOCKBACK_ID = UUID.fromString("af5a04e7-7f0e-44ab-ae90-ae7d0f1e5c67");
    private static final UUID SCAR_ARMOR_ID = UUID.fromString("4b0d6ed3-3db2-4ce8-b0c6-0eb9d5d3f82c");
    private static final UUID SCAR_SLOW_ID = UUID.fromString("58d30db6-0d56-4e3b-a4b0-d9cb2f1bca16");
    private static final UUID LOSER_SLOW_ID = UUID.fromString("6f6e4f8f-7462-49a1-bae2-0ccf5e4aa126");
    private static final UUID TEMP_ARMOR_ID = UUID.fromString("e0a4ce64-e1a0-47ba-96b5-ff475befa4f7");
    /**
     * Persistent-data keys on the damaged entity: the player credited for a kill, the tick until
     * which that credit stays valid, and the tick at which the Loser debuff ends.
     */
    private static final String LAST_ATTACKER_KEY = "fantasyweapons:victory_last_attacker";
    private static final String LAST_ATTACKER_EXPIRES_KEY = "fantasyweapons:victory_last_attacker_expires";
    private static final String LOSER_EXPIRES_KEY = "fantasyweapons:victory_loser_expires";

    /**
     * Next tick at which each player may swing; no entry means no cooldown.
     */
    private static final Map<UUID, Long> NEXT_ATTACK = new HashMap<>();
    /**
     * Tick at which each player's swing protection ends; while an entry exists, onLivingHurt
     * scales their incoming damage by 0.85.
     */
    private static final Map<UUID, Long> SWING_PROTECTION = new HashMap<>();
    /**
     * At most one running ultimate per player; presence here is what isUltimateActive reports and
     * what the cancel handlers test.
     */
    private static final Map<UUID, UltimateCast> ACTIVE_CASTS = new HashMap<>();
    /**
     * Scar marks by target UUID with owner, dimension and expiry; the owner heals on sweep hits
     * against targets carrying their own mark.
     */
    private static final Map<UUID, VictoryMark> MARKS = new HashMap<>();
    /**
     * Entities under the Loser slow, with the dimension needed to find them again; the expiry
     * itself lives in the entity's persistent data.
     */
    private static final Map<UUID, ResourceKeyHolder> LOSERS = new HashMap<>();
    /**
     * Live scar areas keyed by cast seed plus 2001 for the straight slash or 2002 for the fan, so
     * the two slashes of one cast hold separate entries.
     */
    private static final Map<Long, ScarArea> SCAR_AREAS = new HashMap<>();

    private VictoryCombatHandler() {
    }

    /**
     * Normal attack entry point: drops the request when the player cannot use the weapon, is
     * casting, or is on cooldown.
     */
    public static void requestAttack(ServerPlayer player) {
        if (!canUse(player) || ACTIVE_CASTS.containsKey(player.m_20148_())) {
            return;
        }

        long now = player.m_284548_().m_46467_();
        // Long.MIN_VALUE as the default lets a player with no entry swing at once; the comparison
        // is strict, so a swing exactly at the stored tick passes.
        if (NEXT_ATTACK.getOrDefault(player.m_20148_(), Long.MIN_VALUE) > now) {
            return;
        }

        // The cooldown is recorded before the sweep runs, so it applies even when nothing is hit.
        NEXT_ATTACK.put(player.m_20148_(), now + NORMAL_ATTACK_COOLDOWN);

        ItemStack stack = player.m_21205_();
        // True when m_21223_() is within 0.001 of m_21233_() or m_6103_() is positive; only then
        // does this swing grant protection.
        boolean lowHpThisSwing = player.m_21223_() >= player.m_21233_() - 0.001F
                || player.m_6103_() > 0.0F;
        if (lowHpThisSwing) {
            // Protection lasts 8 ticks; tickStatuses later strips the 0.5 bonus on attribute
            // f_22278_ that beginSwingProtection adds.
            beginSwingProtection(player, now + 8L);
        }
        player.m_21011_(InteractionHand.MAIN_HAND, true);
        performSweep(player, stack);
    }

    /**
     * Starts the ultimate only when the given stack is the very object in the main hand, no cast
     * is running, and VictoryResourceHelper.consumeFull accepts it; a refused consume leaves no
     * state behind.
     */
    public static void startUltimate(ServerPlayer player, ItemStack stack) {
        if (!canUse(player) || player.m_21205_() != stack || ACTIVE_CASTS.containsKey(player.m_20148_())) {
            return;
        }
        if (!VictoryResourceHelper.consumeFull(stack)) {
            return;
        }

        // consumeFull changed the stack, so the inventory is flagged and the menu rebroadcast to
        // sync the client.
        player.m_150109_().m_6596_();
        player.f_36095_.m_38946_();

        // The direction is flattened here and then re-read from the player's look every tick in
        // tickCasts, so the caster can still turn while pinned.
        Vec3 direction = horizontalDirection(player.m_20154_());
        // Captures position, hotbar slot and the m_20068_ flag so holdCaster can pin the player
        // and restoreCaster can put the flag back; the seed is game time times 31, XOR the low
        // bits of the player UUID, and visuals and scar ids are offsets from it.
        UltimateCast cast = new UltimateCast(
                player.m_20148_(),
                player.m_284548_().m_46472_(),
                player.m_284548_().m_46467_(),
                direction,
                player.m_20185_(),
                player.m_20186_(),
                player.m_20189_(),
                player.m_284548_().m_46467_() * 31L ^ player.m_20148_().getLeastSignificantBits(),
                player.m_150109_().f_35977_,
                player.m_20068_()
        );
        // Registered before anything else so onLivingHurt already cuts the caster's incoming
        // damage to 10% from this point.
        ACTIVE_CASTS.put(player.m_20148_(), cast);
        player.m_5810_();
        // m_20242_(true) is set again each tick by holdCaster until restoreCaster puts back the
        // captured value.
        player.m_20242_(true);
        holdCaster(player, cast);
        // Adds 1.0 to attribute f_22278_ for the whole cast, replacing any earlier copy by id;
        // restoreCaster removes it.
        addModifier(player.m_21051_(Attributes.f_22278_),
                new AttributeModifier(CAST_KNOCKBACK_ID, "Victory ultimate poise", 1.0D, AttributeModifier.Operation.ADDITION));
        // Visual type 1 tells clients the first charge lasts CHARGE_TICKS.
        sendVisual(player, (byte) 1, player.m_20185_(), player.m_20186_() + 1.0D, player.m_20189_(),
                direction, 1.0F, CHARGE_TICKS, cast.seed);
    }

    /**
     * Requires m_6084_ true, m_5833_ and m_6117_ false, and VICTORY in the main hand; both entry
     * points test this before touching any state.
     */
    private static boolean canUse(ServerPlayer player) {
        return player.m_6084_()
                && !player.m_5833_()
                && player.m_21205_().m_150930_(MyMod.VICTORY.get())
                && !player.m_6117_();
    }

    /**
     * Hits valid targets within 6 blocks horizontally in the half-plane ahead of the flattened
     * look, feeds each hit to the item's resource, and with attunement 2 adds a holy wave.
     */
    private static void performSweep(ServerPlayer player, ItemStack stack) {
        ServerLevel level = player.m_284548_();
        Vec3 direction = horizontalDirection(player.m_20154_());
        AABB area = player.m_20191_().m_82377_(SWEEP_RANGE, 2.0D, SWEEP_RANGE);
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, area,
                target -> isValidTarget(player, target));
        boolean changed = false;
        int hitCount = 0;

        for (LivingEntity target : targets) {
            Vec3 offset = target.m_20182_().m_82546_(player.m_20182_());
            Vec3 horizontal = new Vec3(offset.f_82479_, 0.0D, offset.f_82481_);
            // Skips targets whose flat offset lies beyond the circle (the box corners reach
            // further) or behind the player; a target almost straight above or below, squared flat
            // distance up to 0.0001, counts as in front.
            if (horizontal.m_82556_() > SWEEP_RANGE * SWEEP_RANGE
                    || (horizontal.m_82556_() > 0.0001D && horizontal.m_82541_().m_82526_(direction) < 0.0D)) {
                continue;
            }

            VictoryMark mark = MARKS.get(target.m_20148_());
            // Read before the hit, so the mark still earns the heal even if the hit removes the
            // target.
            boolean markedForHeal = mark != null && mark.ownerId.equals(player.m_20148_());
            // f_19802_ is zeroed before and after the hurt call here, as in every damage path of
            // this class.
            target.f_19802_ = 0;
            // Full weapon damage at multiplier 1.0 is computed per target, since the breakdown
            // takes the target as input.
            PlayerAttackDamageService.DamageBreakdown damage = PlayerAttackDamageService.calculateWeaponDamage(player, target, stack, 1.0F);
            // The attacker is stored before damage so a death raised inside the hurt call already
            // finds this player for kill credit.
            markLastAttacker(target, player);
            boolean hurt = PlayerAttackDamageService.hurtWithResolvedBaseBonuses(
                    player,
                    target,
                    player.m_269291_().m_269075_(player),
                    damage.total());
            if (!hurt) {
                // Drops the credit just written, so a target this swing failed to hurt is not
                // later counted as this player's kill.
                clearLastAttacker(target, player);
                continue;
            }
            target.f_19802_ = 0;
            GoldenRushCombat.alertTarget(player, target);
            // Pushes along the swing direction rather than away from the player: 0.72 scaled onto
            // x and z, plus 0.12 upward.
            pushAway(target, direction, 0.72D, 0.12D);
            // A target carrying this player's own scar mark restores 2.0 through m_5634_.
            if (markedForHeal) {
                player.m_5634_(2.0F);
            }
            // Collects whether any addHit altered the stack, so one sync after the loop covers
            // every hit.
            changed |= VictoryResourceHelper.addHit(stack, player);
            hitCount++;
        }

        // The wave fires whether or not the sweep hit anything.
        if (VictoryItem.hasAttunement(player, 2)) {
            performHolyWave(player, stack, direction);
        }
        if (changed) {
            player.m_150109_().m_6596_();
            player.f_36095_.m_38946_();
        }
        // Visual type 0 at 0.58 of the player's height, with the hit count sent as the scale.
        sendVisual(player, (byte) 0, player.m_20185_(),
                player.m_20186_() + player.m_20206_() * 0.58D, player.m_20189_(), direction, hitCount, 3,
                player.m_284548_().m_46467_());
    }

    /**
     * Second strike centred 3.2 blocks ahead in a box of ±2 horizontally and ±1.5 vertically,
     * dealing 40% weapon damage with the m_269425_ source through m_6469_ directly rather than the
     * damage service.
     */
    private static void performHolyWave(ServerPlayer player, ItemStack stack, Vec3 direction) {
        ServerLevel level = player.m_284548_();
        Vec3 center = player.m_20182_().m_82549_(direction.m_82490_(3.2D));
        AABB area = new AABB(center, center).m_82377_(2.0D, 1.5D, 2.0D);
        // Computed from the first target that passes and reused for the rest, so a wave that finds
        // no target never calculates damage.
        PlayerAttackDamageService.DamageBreakdown damage = null;

        for (LivingEntity target : level.m_6443_(LivingEntity.class, area,
                candidate -> isValidTarget(player, candidate))) {
            Vec3 offset = target.m_20182_().m_82546_(player.m_20182_());
            Vec3 horizontal = new Vec3(offset.f_82479_, 0.0D, offset.f_82481_);
            // Requires a dot product of at least 0.05 and rejects targets with no flat offset,
            // both stricter than the sweep.
            if (horizontal.m_82556_() < 0.0001D || horizontal.m_82541_().m_82526_(direction) < 0.05D) {
                continue;
            }
            if (damage == null) {
                damage = PlayerAttackDamageService.calculateWeaponDamage(player, target, stack, 0.40F);
            }
            target.f_19802_ = 0;
            markLastAttacker(target, player);
            boolean hurt = target.m_6469_(player.m_269291_().m_269425_(), damage.total());
            target.f_19802_ = 0;
            if (hurt) {
                GoldenRushCombat.alertTarget(player, target);
            } else {
                clearLastAttacker(target, player);
            }
        }
    }

    /**
     * Advances each active cast by at most one phase per tick, using time from server.m_129783_();
     * phaseStartedAt is reset on every transition, so each phase counts from its own start.
     */
    private static void tickCasts(MinecraftServer server) {
        long now = server.m_129783_().m_46467_();
        var iterator = ACTIVE_CASTS.entrySet().iterator();
        while (iterator.hasNext()) {
            UltimateCast cast = iterator.next().getValue();
            ServerPlayer player = server.m_6846_().m_11259_(cast.playerId);
            // A cast ends as canceled when the player is offline, fails m_6084_, passes m_5833_,
            // left the cast's dimension, or no longer holds VICTORY in the saved slot; an offline
            // player cannot be restored, so only the entry goes.
            if (player == null || !player.m_6084_() || player.m_5833_()
                    || player.m_284548_().m_46472_() != cast.dimension
                    || !player.m_150109_().m_8020_(cast.hotbarSlot).m_150930_(MyMod.VICTORY.get())) {
                if (player != null) {
                    cleanupCast(player, cast, true);
                }
                iterator.remove();
                continue;
            }

            // Re-pins the player before any slash, so slashes resolve from the saved position.
            holdCaster(player, cast);
            cast.direction = castDirection(player);
            long phaseElapsed = now - cast.phaseStartedAt;
            // Example: a cast started at tick 1000 slashes at 1030; if that returns true the
            // follow-up charge starts at 1040, the fan lands at 1050 and the cast ends at 1076,
            // otherwise it ends at 1040.
            if (cast.phase == UltimatePhase.FIRST_CHARGE && phaseElapsed >= CHARGE_TICKS) {
                cast.pendingFollowUp = resolveSlash(player, cast, false);
                cast.phase = UltimatePhase.POST_FIRST_WAIT;
                cast.phaseStartedAt = now;
            } else if (cast.phase == UltimatePhase.POST_FIRST_WAIT && phaseElapsed >= FOLLOW_UP_WAIT_TICKS) {
                // Holds the first slash's result: true only with attunement 6 and at least three
                // kills.
                if (cast.pendingFollowUp) {
                    cast.phase = UltimatePhase.FOLLOW_UP_CHARGE;
                    cast.phaseStartedAt = now;
                    // Visual type 6 announces the follow-up charge, seeded with seed + 2 like the
                    // fan slash itself.
                    sendVisual(player, (byte) 6, player.m_20185_(),
                            player.m_20186_() + 1.0D, player.m_20189_(), cast.direction, 1.0F,
                            FOLLOW_UP_CHARGE_TICKS, cast.seed + 2L);
                } else {
                    // Ending without a follow-up uses the non-canceled cleanup, which sends visual
                    // type 7 instead of 5.
                    cleanupCast(player, cast, false);
                    iterator.remove();
                }
            } else if (cast.phase == UltimatePhase.FOLLOW_UP_CHARGE
                    && phaseElapsed >= FOLLOW_UP_CHARGE_TICKS) {
                // The fan's return value is ignored, so a cast gets at most one follow-up.
                resolveSlash(player, cast, true);
                cast.phase = UltimatePhase.SECOND_RECOVERY;
                cast.phaseStartedAt = now;
            } else if (cast.phase == UltimatePhase.SECOND_RECOVERY
                    && phaseElapsed >= SECOND_RECOVERY_TICKS) {
                cleanupCast(player, cast, false);
                iterator.remove();
            }
        }
    }

    /**
     * Resolves one ultimate slash, the straight line when horizontalFollowUp is false or the fan
     * when true: damages each target in the shape once, stores a scar area, marks targets now in
     * the shape, sends visuals, and reports whether a follow-up was earned.
     */
    private static boolean resolveSlash(ServerPlayer player, UltimateCast cast, boolean horizontalFollowUp) {
        ServerLevel level = player.m_284548_();
        Vec3 direction = cast.direction;
        // The scar area keeps this same origin so later scar ticks test the identical shape.
        Vec3 origin = player.m_20182_().m_82520_(0.0D, 0.15D, 0.0D);
        if (horizontalFollowUp) {
            player.m_21011_(InteractionHand.MAIN_HAND, true);
        }
        int killCount = 0;
        // The shockwave runs before damage, so the 20% Loser boost in onLivingHurt already applies
        // to this slash's hits on targets within 8 blocks.
        if (!horizontalFollowUp && VictoryItem.hasAttunement(player, 6)) {
            applyLoserShockwave(player);
        }

        AABB area = ultimateBounds(player, direction, horizontalFollowUp);
        // Guards against hitting one entity twice within this slash.
        Set<UUID> struck = new HashSet<>();
        for (LivingEntity target : level.m_6443_(LivingEntity.class, area,
                candidate -> isValidTarget(player, candidate))) {
            if (!isInUltimateShape(origin, direction, target, horizontalFollowUp) || !struck.add(target.m_20148_())) {
                continue;
            }
            boolean boss = isBossTarget(target);
            boolean enhanced = VictoryItem.hasAttunement(player, 6);
            // Example with attunement 6 and weapon damage 10: a boss takes 30 physical then, if
            // alive, 15 magic plus 10% of its m_21223_() read after the physical hit; a non-boss
            // takes 25 and 10 plus that same 10%; without attunement 6, 25 and 10.
            float physicalMultiplier = 2.50F + (enhanced && boss ? 0.50F : 0.0F);
            float magicMultiplier = 1.0F + (enhanced && boss ? 0.50F : 0.0F);
            PlayerAttackDamageService.DamageBreakdown damage = PlayerAttackDamageService
                    .calculateWeaponDamage(player, target, player.m_21205_(), 1.0F);
            float basePhysical = damage.total() * physicalMultiplier;
            // Attunement 4 turns on armor and Resistance penetration for both parts.
            boolean physicalHit = applyNormalDamage(player, target, player.m_269291_().m_269075_(player),
                    basePhysical, VictoryItem.hasAttunement(player, 4));
            boolean magicHit = false;
            // The magic part is skipped when the target already fails m_6084_ after the physical
            // part.
            if (target.m_6084_()) {
                float magicDamage = damage.total() * magicMultiplier;
                if (enhanced) {
                    magicDamage += target.m_21223_() * 0.10F;
                }
                magicHit = applyNormalDamage(player, target, player.m_269291_().m_269425_(), magicDamage,
                        VictoryItem.hasAttunement(player, 4));
            }
            boolean hitTarget = physicalHit || magicHit;
            if (hitTarget) {
                GoldenRushCombat.alertTarget(player, target);
                // A kill counts when at least one part landed and the target fails m_6084_
                // afterwards.
                if (!target.m_6084_()) {
                    killCount++;
                }
            }
        }

        // Scar armor reduction: 8 with attunement 4, otherwise 5.
        int radiateArmor = VictoryItem.hasAttunement(player, 4) ? 8 : 5;
        long scarExpires = level.m_46467_() + SCAR_DURATION_TICKS;
        long scarId = cast.seed + (horizontalFollowUp ? 2002L : 2001L);
        // Storing the area lets tickStatuses keep scarring targets that enter the shape over the
        // next 100 ticks.
        SCAR_AREAS.put(scarId, new ScarArea(
                scarId,
                player.m_20148_(),
                level.m_46472_(),
                origin,
                direction,
                horizontalFollowUp,
                scarExpires,
                radiateArmor));

        // Queried again after damage, so targets killed by the slash fail isValidTarget and get no
        // mark.
        for (LivingEntity target : level.m_6443_(LivingEntity.class, area,
                candidate -> isValidTarget(player, candidate))) {
            if (isInUltimateShape(origin, direction, target, horizontalFollowUp)) {
                applyScar(target, player, level.m_46472_(), scarExpires, radiateArmor);
            }
        }

        // Type 2 for the line or 3 for the fan lasts 12 ticks; type 4 draws the scar for its full
        // 100 ticks, seeded with the scar id and at scale 2.0 for the fan.
        sendVisual(player, horizontalFollowUp ? (byte) 3 : (byte) 2,
                origin.f_82479_, origin.f_82480_, origin.f_82481_, direction, 1.0F, 12, cast.seed + (horizontalFollowUp ? 2L : 1L));
        sendVisual(player, (byte) 4, origin.f_82479_, origin.f_82480_, origin.f_82481_, direction,
                horizontalFollowUp ? 2.0F : 1.0F, SCAR_DURATION_TICKS, scarId);
        // Example: three kills on the first slash with attunement 6 returns true; two kills, or
        // any kills on the fan, returns false.
        return !horizontalFollowUp && VictoryItem.hasAttunement(player, 6) && killCount >= 3;
    }

    /**
     * Marks each valid target within 8 blocks of the player's box as a Loser for 100 ticks and
     * nudges it outward on the flat plane with 0.35 strength and a 0.05 lift.
     */
    private static void applyLoserShockwave(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        AABB area = player.m_20191_().m_82400_(8.0D);
        for (LivingEntity target : level.m_6443_(LivingEntity.class, area,
                candidate -> isValidTarget(player, candidate))) {
            applyLoser(target, player.m_284548_().m_46467_() + LOSER_DURATION_TICKS);
            Vec3 away = target.m_20182_().m_82546_(player.m_20182_());
            // A target exactly at the player's position gets the debuff but no push.
            if (away.m_82556_() > 0.0001D) {
                away = new Vec3(away.f_82479_, 0.0D, away.f_82481_).m_82541_();
                pushAway(target, away, 0.35D, 0.05D);
            }
        }
    }

    /**
     * Applies one ultimate damage part with optional penetration and returns whether the hurt call
     * succeeded; non-positive damage or a target failing m_6084_ returns false with no change.
     */
    private static boolean applyNormalDamage(ServerPlayer player, LivingEntity target, DamageSource source, float baseDamage,
            boolean armorPenetration) {
        if (baseDamage <= 0.0F || !target.m_6084_()) {
            return false;
        }
        AttributeInstance armor = target.m_21051_(Attributes.f_22284_);
        boolean tempArmor = false;
        // The armor cut is a transient modifier that exists only around this single hurt call and
        // is removed right after it.
        if (armorPenetration && armor != null) {
            armor.m_22118_(new AttributeModifier(TEMP_ARMOR_ID, "Victory armor penetration",
                    -ARMOR_PENETRATION, AttributeModifier.Operation.MULTIPLY_TOTAL));
            tempArmor = true;
        }

        target.f_19802_ = 0;
        // Credit is written before the hurt so a death inside the call is credited; unlike the
        // sweep, a failed hit here leaves the credit in place.
        markLastAttacker(target, player);
        // Resistance penetration scales the amount before it goes to hurtWithResolvedBaseBonuses.
        float adjusted = applyResistancePenetration(target, baseDamage, armorPenetration);
        boolean hurt = PlayerAttackDamageService.hurtWithResolvedBaseBonuses(player, target, source, adjusted);
        target.f_19802_ = 0;
        if (tempArmor && armor != null) {
            armor.m_22120_(TEMP_ARMOR_ID);
        }
        return hurt;
    }

    // Scales the damage up so the target's Resistance effect counts as one level lower.
    private static float applyResistancePenetration(LivingEntity target, float damage, boolean armorPenetration) {
        if (!armorPenetration || !target.m_21023_(MobEffects.f_19606_)) {
            return damage;
        }
        int amplifier = target.m_21124_(MobEffects.f_19606_).m_19564_();
        // Each level removes 20% with a 5% floor. Example: amplifier 0 gives 0.8 and 1.0, so
        // damage times 1.25; amplifier 1 gives 0.6 and 0.8, times 1.33; amplifier 4 reaches the
        // floor 0.05 against 0.2, times 4.
        double currentMultiplier = Math.max(0.05D, 1.0D - (amplifier + 1) * 0.20D);
        double reducedMultiplier = Math.max(0.05D, 1.0D - amplifier * 0.20D);
        return (float) (damage * reducedMultiplier / currentMultiplier);
    }

    /**
     * Applies a scar mark: armor reduced by ADDITION and attribute f_22279_ cut 50% by
     * MULTIPLY_TOTAL, recorded in MARKS with its expiry.
     */
    private static void applyScar(LivingEntity target, ServerPlayer player, ResourceKey<Level> dimension,
            long expiresAt, int radiateArmor) {
        long now = player.m_284548_().m_46467_();
        VictoryMark previous = MARKS.get(target.m_20148_());
        // An unexpired mark from the same owner in the same dimension is kept as is, so scar areas
        // re-applying each tick neither stack modifiers nor push the expiry forward; a mark from
        // another player is replaced.
        if (previous != null && previous.ownerId.equals(player.m_20148_())
                && previous.dimension.equals(dimension) && previous.expiresAt > now) {
            return;
        }
        // Clearing first drops older modifiers by id, so the additions below cannot clash with a
        // leftover copy.
        clearScar(target);
        AttributeInstance armor = target.m_21051_(Attributes.f_22284_);
        AttributeInstance speed = target.m_21051_(Attributes.f_22279_);
        if (armor != null) {
            armor.m_22118_(new AttributeModifier(SCAR_ARMOR_ID, "Victory scar armor reduction",
                    -radiateArmor, AttributeModifier.Operation.ADDITION));
        }
        if (speed != null) {
            speed.m_22118_(new AttributeModifier(SCAR_SLOW_ID, "Victory scar slow", -0.50D,
                    AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
        // The newest owner takes the mark, and with it the sweep heal.
        MARKS.put(target.m_20148_(), new VictoryMark(player.m_20148_(), dimension, expiresAt));
    }

    /**
     * Applies the Loser slow and expiry; calling again restarts the span rather than stacking.
     */
    private static void applyLoser(LivingEntity target, long expiresAt) {
        clearLoserModifier(target);
        AttributeInstance speed = target.m_21051_(Attributes.f_22279_);
        if (speed != null) {
            speed.m_22118_(new AttributeModifier(LOSER_SLOW_ID, "Victory loser slow", -0.50D,
                    AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
        // onLivingHurt reads this key directly and never consults LOSERS.
        target.getPersistentData().m_128356_(LOSER_EXPIRES_KEY, expiresAt);
        // The dimension is kept so tickStatuses can look the entity up later to remove the slow.
        LOSERS.put(target.m_20148_(), new ResourceKeyHolder(target.m_9236_().m_46472_()));
    }

    /**
     * Expires timed state in four passes, scar areas, marks, Loser slows and swing protection,
     * comparing against the tick from onServerTick.
     */
    private static void tickStatuses(MinecraftServer server, long now) {
        var scarIterator = SCAR_AREAS.entrySet().iterator();
        while (scarIterator.hasNext()) {
            ScarArea area = scarIterator.next().getValue();
            // Marks placed by an area share its expiry tick, so they run out in the mark pass
            // below.
            if (now >= area.expiresAt) {
                scarIterator.remove();
                continue;
            }
            ServerLevel level = server.m_129880_(area.dimension);
            ServerPlayer owner = server.m_6846_().m_11259_(area.ownerId);
            // An area whose world, owner or owner's dimension no longer fits stops scarring at
            // once; marks it already placed stay until they expire.
            if (level == null || owner == null || !owner.m_6084_() || owner.m_284548_().m_46472_() != area.dimension) {
                scarIterator.remove();
                continue;
            }
            AABB bounds = scarBounds(area);
            for (LivingEntity target : level.m_6443_(LivingEntity.class, bounds,
                    candidate -> isValidTarget(owner, candidate))) {
                // Same shape test as the slash, so entities entering the line or fan during its
                // lifetime are scarred; applyScar skips those already scarred.
                if (isInUltimateShape(area.origin, area.direction, target, area.fan)) {
                    applyScar(target, owner, area.dimension, area.expiresAt, area.armorReduction);
                }
            }
        }

        var markIterator = MARKS.entrySet().iterator();
        while (markIterator.hasNext()) {
            var entry = markIterator.next();
            VictoryMark mark = entry.getValue();
            // Modifiers are removed only when the entity is found in the mark's dimension; the
            // entry is dropped either way.
            if (now >= mark.expiresAt) {
                ServerLevel level = server.m_129880_(mark.dimension);
                Entity entity = level == null ? null : level.m_8791_(entry.getKey());
                if (entity instanceof LivingEntity living) {
                    clearScar(living);
                }
                markIterator.remove();
            }
        }

        var loserIterator = LOSERS.entrySet().iterator();
        while (loserIterator.hasNext()) {
            var entry = loserIterator.next();
            ServerLevel level = server.m_129880_(entry.getValue().dimension);
            Entity entity = level == null ? null : level.m_8791_(entry.getKey());
            // An entry ends when its entity cannot be found in the stored dimension or its stored
            // expiry has passed; only a found entity has its slow removed.
            if (!(entity instanceof LivingEntity living)
                    || living.getPersistentData().m_128454_(LOSER_EXPIRES_KEY) <= now) {
                if (entity instanceof LivingEntity expired) {
                    clearLoserModifier(expired);
                }
                loserIterator.remove();
            }
        }

        var swingIterator = SWING_PROTECTION.entrySet().iterator();
        while (swingIterator.hasNext()) {
            var entry = swingIterator.next();
            // The modifier is removed only for an online player; cancelFor covers logout.
            if (entry.getValue() <= now) {
                ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
                if (player != null) {
                    removeModifier(player.m_21051_(Attributes.f_22278_), SWING_KNOCKBACK_ID);
                }
                swingIterator.remove();
            }
        }
    }

    /**
     * Runs in the END phase only; casts advance before statuses, so a scar area created this tick
     * is already processed in this tick.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = event.getServer();
        long now = server.m_129783_().m_46467_();
        tickCasts(server);
        tickStatuses(server, now);
    }

    /**
     * LOW priority scales the amount after higher-priority handlers; canceled events and the
     * client side are ignored.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onLivingHurt(LivingHurtEvent event) {
        if (event.isCanceled() || event.getEntity().m_9236_().f_46443_) {
            return;
        }
        LivingEntity target = event.getEntity();
        UUID id = target.m_20148_();
        // A casting player takes 10%, otherwise a protected swinger takes 85%; these two never
        // combine, but the Loser boost multiplies on top. Example: 10 damage to a casting Loser
        // becomes 1.0, then 1.2.
        if (target instanceof ServerPlayer && ACTIVE_CASTS.containsKey(id)) {
            event.setAmount(event.getAmount() * 0.10F);
        } else if (SWING_PROTECTION.containsKey(id)) {
            event.setAmount(event.getAmount() * 0.85F);
        }
        // Works for any entity carrying the key, whether or not it is in LOSERS.
        long loserExpires = target.getPersistentData().m_128454_(LOSER_EXPIRES_KEY);
        if (loserExpires > target.m_9236_().m_46467_()) {
            event.setAmount(event.getAmount() * 1.20F);
        }
    }

    /**
     * On a server-side death: cancels a dying player's own state, credits a kill to the recorded
     * attacker, and strips scar and Loser effects.
     */
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (!(event.getEntity().m_9236_() instanceof ServerLevel level)) {
            return;
        }
        LivingEntity dead = event.getEntity();
        CompoundTag data = dead.getPersistentData();
        if (dead instanceof ServerPlayer player) {
            cancelFor(player);
        }
        // Credit needs the key and an expiry at or after the current tick, that is within 600
        // ticks of the last recorded hit.
        if (data.m_128441_(LAST_ATTACKER_KEY)
                && data.m_128454_(LAST_ATTACKER_EXPIRES_KEY) >= level.m_46467_()) {
            ServerPlayer attacker = level.m_7654_().m_6846_().m_11259_(data.m_128342_(LAST_ATTACKER_KEY));
            if (attacker != null) {
                // The stack may be in either hand or anywhere in the inventory list; with none
                // found, no kill is added.
                ItemStack stack = findVictoryStack(attacker);
                if (!stack.m_41619_()) {
                    VictoryResourceHelper.addKill(stack, attacker);
                    attacker.m_150109_().m_6596_();
                    attacker.f_36095_.m_38946_();
                }
            }
        }
        // Removing the entries here keeps tickStatuses from handling this entity later.
        clearScar(dead);
        clearLoserModifier(dead);
        MARKS.remove(dead.m_20148_());
        LOSERS.remove(dead.m_20148_());
    }

    /**
     * Logout tears down the player's cast, cooldown, swing protection and owned scar areas through
     * cancelFor.
     */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            cancelFor(player);
        }
    }

    /**
     * Same teardown as logout; a running cast ends with the canceled visual.
     */
    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            cancelFor(player);
        }
    }

    /**
     * This and the following HIGHEST-priority handlers cancel the action for a player with an
     * active cast, so the cancel lands before lower-priority handlers run.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttackEntity(AttackEntityEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && isUltimateActive(player)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBreakBlock(BlockEvent.BreakEvent event) {
        if (event.getPlayer() instanceof ServerPlayer player && isUltimateActive(player)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onUseItem(LivingEntityUseItemEvent.Start event) {
        if (event.getEntity() instanceof ServerPlayer player && isUltimateActive(player)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        cancelInteraction(event);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        cancelInteraction(event);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRightClickEntity(PlayerInteractEvent.EntityInteract event) {
        cancelInteraction(event);
    }

    /**
     * Also denies block and item use, so the click is refused on both paths and not only marked
     * canceled.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (event.getEntity() instanceof ServerPlayer player && isUltimateActive(player)) {
            event.setCanceled(true);
            event.setUseBlock(Event.Result.DENY);
            event.setUseItem(Event.Result.DENY);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onTossItem(ItemTossEvent event) {
        if (event.getPlayer() instanceof ServerPlayer player && isUltimateActive(player)) {
            event.setCanceled(true);
        }
    }

    /**
     * Blocking travel keeps the caster in the cast's dimension, which tickCasts otherwise treats
     * as a cancel.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onTravel(EntityTravelToDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && isUltimateActive(player)) {
            event.setCanceled(true);
        }
    }

    /**
     * Restores each online caster's movement state, then empties every map.
     */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        for (UltimateCast cast : List.copyOf(ACTIVE_CASTS.values())) {
            ServerPlayer player = event.getServer().m_6846_().m_11259_(cast.playerId);
            if (player != null) {
                restoreCaster(player, cast);
            }
        }
        ACTIVE_CASTS.clear();
        NEXT_ATTACK.clear();
        SWING_PROTECTION.clear();
        MARKS.clear();
        LOSERS.clear();
        SCAR_AREAS.clear();
    }

    /**
     * Ends the cast as canceled and drops cooldown, swing protection, its modifier and every scar
     * area the player owns; marks already placed remain until they expire.
     */
    private static void cancelFor(ServerPlayer player) {
        UltimateCast cast = ACTIVE_CASTS.remove(player.m_20148_());
        if (cast != null) {
            cleanupCast(player, cast, true);
        }
        NEXT_ATTACK.remove(player.m_20148_());
        SWING_PROTECTION.remove(player.m_20148_());
        removeModifier(player.m_21051_(Attributes.f_22278_), SWING_KNOCKBACK_ID);
        SCAR_AREAS.values().removeIf(area -> area.ownerId.equals(player.m_20148_()));
    }

    /**
     * Restores the caster, then sends visual 5 when canceled or 7 when finished, aimed along the
     * current look.
     */
    private static void cleanupCast(ServerPlayer player, UltimateCast cast, boolean canceled) {
        restoreCaster(player, cast);
        sendVisual(player, canceled ? (byte) 5 : (byte) 7,
                player.m_20185_(), player.m_20186_(), player.m_20189_(), castDirection(player), 0.0F, 1,
                player.m_284548_().m_46467_());
    }

    /**
     * Reverses holdCaster: removes the cast modifier, restores the captured m_20242_ value, zeroes
     * velocity and sets f_19864_.
     */
    private static void restoreCaster(ServerPlayer player, UltimateCast cast) {
        removeModifier(player.m_21051_(Attributes.f_22278_), CAST_KNOCKBACK_ID);
        player.m_20242_(cast.baseNoGravity);
        player.m_20256_(Vec3.f_82478_);
        player.f_19864_ = true;
    }

    /**
     * Null-safe test used by the event handlers and open to other classes.
     */
    public static boolean isUltimateActive(Player player) {
        return player != null && ACTIVE_CASTS.containsKey(player.m_20148_());
    }

    /**
     * Called at start and every tick: forces the saved hotbar slot back, reapplies m_20242_(true),
     * zeroes velocity, moves the player to the saved coordinates and resets f_19789_, keeping the
     * caster at the saved spot with the saved slot selected.
     */
    private static void holdCaster(ServerPlayer player, UltimateCast cast) {
        if (player.m_150109_().f_35977_ != cast.hotbarSlot) {
            player.m_150109_().f_35977_ = cast.hotbarSlot;
            // The menu is rebroadcast only when the slot actually changed.
            player.f_36095_.m_38946_();
        }
        player.m_5810_();
        player.m_20242_(true);
        player.m_20256_(Vec3.f_82478_);
        player.m_6034_(cast.x, cast.y, cast.z);
        player.f_19789_ = 0.0F;
        player.f_19864_ = true;
    }

    /**
     * Cancels with a FAIL result so the click is reported as failed.
     */
    private static void cancelInteraction(PlayerInteractEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && isUltimateActive(player)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    /**
     * Re-adding replaces the modifier by id, so repeated swings move the expiry without stacking
     * the 0.5 bonus.
     */
    private static void beginSwingProtection(ServerPlayer player, long expiresAt) {
        SWING_PROTECTION.put(player.m_20148_(), expiresAt);
        addModifier(player.m_21051_(Attributes.f_22278_),
                new AttributeModifier(SWING_KNOCKBACK_ID, "Victory no retreat", 0.50D,
                        AttributeModifier.Operation.ADDITION));
    }

    /**
     * Removing by id first lets the same modifier be added repeatedly; a missing attribute is
     * ignored.
     */
    private static void addModifier(AttributeInstance attribute, AttributeModifier modifier) {
        if (attribute == null) {
            return;
        }
        removeModifier(attribute, modifier.m_22209_());
        attribute.m_22118_(modifier);
    }

    /**
     * Checks presence first, so removing an absent modifier does nothing.
     */
    private static void removeModifier(AttributeInstance attribute, UUID id) {
        if (attribute != null && attribute.m_22111_(id) != null) {
            attribute.m_22120_(id);
        }
    }

    private static void clearScar(LivingEntity target) {
        removeModifier(target.m_21051_(Attributes.f_22284_), SCAR_ARMOR_ID);
        removeModifier(target.m_21051_(Attributes.f_22279_), SCAR_SLOW_ID);
    }

    /**
     * Also deletes the persistent expiry, which ends the damage boost in onLivingHurt.
     */
    private static void clearLoserModifier(LivingEntity target) {
        removeModifier(target.m_21051_(Attributes.f_22279_), LOSER_SLOW_ID);
        target.getPersistentData().m_128473_(LOSER_EXPIRES_KEY);
    }

    /**
     * Credit lasts 600 ticks from the hit, measured in the attacker's level time.
     */
    private static void markLastAttacker(LivingEntity target, ServerPlayer player) {
        CompoundTag data = target.getPersistentData();
        data.m_128362_(LAST_ATTACKER_KEY, player.m_20148_());
        data.m_128356_(LAST_ATTACKER_EXPIRES_KEY, player.m_284548_().m_46467_() + 600L);
    }

    /**
     * Clears only credit that names this player.
     */
    private static void clearLastAttacker(LivingEntity target, ServerPlayer player) {
        CompoundTag data = target.getPersistentData();
        if (data.m_128441_(LAST_ATTACKER_KEY) && data.m_128342_(LAST_ATTACKER_KEY).equals(player.m_20148_())) {
            data.m_128473_(LAST_ATTACKER_KEY);
            data.m_128473_(LAST_ATTACKER_EXPIRES_KEY);
        }
    }

    /**
     * Search order is main hand, off hand, then the inventory list f_35974_; returns the shared
     * empty stack when none matches.
     */
    private static ItemStack findVictoryStack(Player player) {
        if (player.m_21205_().m_150930_(MyMod.VICTORY.get())) {
            return player.m_21205_();
        }
        if (player.m_21206_().m_150930_(MyMod.VICTORY.get())) {
            return player.m_21206_();
        }
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (stack.m_150930_(MyMod.VICTORY.get())) {
                return stack;
            }
        }
        return ItemStack.f_41583_;
    }

    /**
     * Shared filter for every target query here: excludes the player, anything failing m_6084_ or
     * m_6087_, targets GoldenRushCombat rejects, and the player's own legion members.
     */
    private static boolean isValidTarget(ServerPlayer player, LivingEntity target) {
        return target != player && target.m_6084_() && target.m_6087_()
                && GoldenRushCombat.isValidTarget(player, target)
                && !VictoryCombatRelations.isFriendly(player, target);
    }

    /**
     * Bosses take extra damage from attunement 6 in resolveSlash.
     */
    private static boolean isBossTarget(LivingEntity target) {
        return target instanceof NewKingBossEntity || YingJieAscension.isBoss(target);
    }

    /**
     * Straight-slash test: projections of the target onto the unit direction from -0.5 to 20 go on
     * to a 3D distance check of at most 2.5 from the nearest line point, clamped to the origin for
     * targets slightly behind. Example: 10 ahead and 2 aside is 2.0 away and hit; 21 ahead is out.
     */
    private static boolean isOnScarLine(Vec3 origin, Vec3 direction, LivingEntity target) {
        Vec3 relative = target.m_20182_().m_82546_(origin);
        double distance = relative.m_82526_(direction);
        if (distance < -0.50D || distance > ULTIMATE_RANGE) {
            return false;
        }
        Vec3 nearest = origin.m_82549_(direction.m_82490_(Math.max(0.0D, distance)));
        return target.m_20182_().m_82546_(nearest).m_82553_() <= 2.50D;
    }

    /**
     * Broad-phase box: for the line, the player's box stretched 20 blocks along the direction and
     * grown 1.8, 2.2, 1.8; for the fan, grown 14 horizontally and 4 vertically.
     */
    private static AABB ultimateBounds(ServerPlayer player, Vec3 direction, boolean fan) {
        if (fan) {
            return player.m_20191_().m_82377_(FOLLOW_UP_RANGE, 4.0D, FOLLOW_UP_RANGE);
        }
        return player.m_20191_().m_82369_(direction.m_82490_(ULTIMATE_RANGE)).m_82377_(1.80D, 2.20D, 1.80D);
    }

    /**
     * Same boxes as ultimateBounds but built from the stored origin point, since the area outlives
     * the cast and the owner may move.
     */
    private static AABB scarBounds(ScarArea area) {
        if (area.fan) {
            return new AABB(area.origin, area.origin).m_82377_(FOLLOW_UP_RANGE, 4.0D, FOLLOW_UP_RANGE);
        }
        return new AABB(area.origin, area.origin).m_82369_(area.direction.m_82490_(ULTIMATE_RANGE))
                .m_82377_(1.80D, 2.20D, 1.80D);
    }

    /**
     * Fan test on the target's box centre: at most 4 blocks vertically, within 14 plus half the
     * target's width horizontally, and inside the 85 degree half-angle; closer than 0.25
     * horizontally always counts.
     */
    private static boolean isInUltimateShape(Vec3 origin, Vec3 direction, LivingEntity target, boolean fan) {
        if (!fan) {
            return isOnScarLine(origin, direction, target);
        }
        Vec3 center = target.m_20191_().m_82399_();
        Vec3 relative = center.m_82546_(origin);
        if (Math.abs(relative.f_82480_) > 4.0D) {
            return false;
        }
        Vec3 horizontal = new Vec3(relative.f_82479_, 0.0D, relative.f_82481_);
        double len = horizontal.m_82553_();
        if (len > FOLLOW_UP_RANGE + target.m_20205_() * 0.5D) {
            return false;
        }
        if (len < 0.25D) {
            return true;
        }
        return horizontal.m_82490_(1.0D / len).m_82526_(direction) >= FOLLOW_UP_HALF_ANGLE_COS;
    }

    /**
     * Adds to the target's motion through m_5997_ and sets f_19864_; callers pass flat unit
     * vectors, so horizontalStrength is the horizontal speed added.
     */
    private static void pushAway(LivingEntity target, Vec3 direction, double horizontalStrength, double extraY) {
        target.m_5997_(direction.f_82479_ * horizontalStrength, extraY, direction.f_82481_ * horizontalStrength);
        target.f_19864_ = true;
    }

    private static Vec3 castDirection(Player player) {
        return horizontalDirection(player.m_20154_());
    }

    /**
     * Drops the vertical part and normalizes; a look nearly straight up or down, squared flat
     * length below 0.0001, falls back to +Z so callers always get a unit vector.
     */
    private static Vec3 horizontalDirection(Vec3 direction) {
        Vec3 horizontal = new Vec3(direction.f_82479_, 0.0D, direction.f_82481_);
        return horizontal.m_82556_() < 0.0001D ? new Vec3(0.0D, 0.0D, 1.0D) : horizontal.m_82541_();
    }

    /**
     * Sends a packet tied to the player's entity id to the player and everyone tracking them.
     * Types used here: 0 sweep, 1 first charge, 2 line slash, 3 fan slash, 4 scar, 5 canceled, 6
     * follow-up charge, 7 finished.
     */
    private static void sendVisual(ServerPlayer player, byte type, double x, double y, double z, Vec3 direction,
            float scale, int duration, long seed) {
        ModMessages.sendToTrackingAndSelf(new VictoryVisualPacket(type, player.m_19879_(), x, y, z,
                (float) direction.f_82479_, (float) direction.f_82480_, (float) direction.f_82481_, scale, duration, seed), player);
    }

    /**
     * Order of a cast; tickCasts only moves forward through these.
     */
    private enum UltimatePhase {
        FIRST_CHARGE,
        POST_FIRST_WAIT,
        FOLLOW_UP_CHARGE,
        SECOND_RECOVERY
    }

    /**
     * Fields fixed at start pin the caster and seed the visuals; phase, phaseStartedAt,
     * pendingFollowUp and direction change as tickCasts runs.
     */
    private static final class UltimateCast {
        private final UUID playerId;
        private final ResourceKey<Level> dimension;
        private final double x;
        private final double y;
        private final double z;
        private final long seed;
        private final int hotbarSlot;
        private final boolean baseNoGravity;
        private UltimatePhase phase = UltimatePhase.FIRST_CHARGE;
        private long phaseStartedAt;
        /**
         * Set by the first slash and read once when POST_FIRST_WAIT ends.
         */
        private boolean pendingFollowUp;
        private Vec3 direction;

        private UltimateCast(UUID playerId, ResourceKey<Level> dimension, long now, Vec3 direction,
                double x, double y, double z, long seed, int hotbarSlot, boolean baseNoGravity) {
            this.playerId = playerId;
            this.dimension = dimension;
            this.direction = direction;
            this.x = x;
            this.y = y;
            this.z = z;
            this.seed = seed;
            this.hotbarSlot = hotbarSlot;
            this.baseNoGravity = baseNoGravity;
            this.phaseStartedAt = now;
        }
    }

    /**
     * Expiry is a game tick in the owner's level.
     */
    private record VictoryMark(UUID ownerId, ResourceKey<Level> dimension, long expiresAt) {
    }

    private record ResourceKeyHolder(ResourceKey<Level> dimension) {
    }

    /**
     * Stored slash shape used to re-scar targets; fan selects the follow-up shape and
     * armorReduction is passed to applyScar.
     */
    private record ScarArea(long id, UUID ownerId, ResourceKey<Level> dimension, Vec3 origin, Vec3 direction,
            boolean fan, long expiresAt, int armorReduction) {
    }

    /**
     * Owned legion membership is the only friendliness rule; such entities are never targeted.
     */
    private static final class VictoryCombatRelations {
        private static boolean isFriendly(ServerPlayer player, LivingEntity target) {
            return LegionRelations.isOwnedLegionMember(player, target);
        }
    }
}
