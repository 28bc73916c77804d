/*
 * Runs a timed mounted ultimate in which each cast spawns a temporary horse, seats the caster on
 * it and drives horse and rider through a stand, run and finisher phase on the server tick.
 * Players, legion commanders and encounter bosses pass their own start checks, and all of them go
 * through createCast and then start. Live casts sit in CASTS, keyed by actor UUID, and
 * onServerTick advances each one until Cast.tick returns false, then removes it and calls cleanup.
 * Forge handlers block the caster's attacks, block breaking and interactions, scale their incoming
 * damage, suppress knockback and stray dismounts, and cancel casts on logout, login, death,
 * dimension change, level unload or server stop. Cleanup restores the saved actor state, releases
 * any encounter reservation and discards the horse.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.ModDamageSources;
import com.example.mymod.MyMod;
import com.example.mymod.combat.TrueDamageService;
import com.example.mymod.kingarmor.GuardVoiceHandler;
import com.example.mymod.kingarmor.legion.LegionManager;
import com.example.mymod.kingarmor.legion.LegionRelations;
import com.example.mymod.kingarmor.legion.ability.MeteorFallHandler;
import com.example.mymod.kingarmor.relic.BlazingSunLeapHandler;
import com.example.mymod.kingarmor.relic.MountedUltimateLock;
import com.example.mymod.kingarmor.relic.OldKingdomCombat;
import com.example.mymod.kingarmor.relic.PlayerMeteorFallHandler;
import com.example.mymod.networking.IronCavalryStatePacket;
import com.example.mymod.networking.IronCavalryVisualPacket;
import com.example.mymod.networking.ModMessages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.animal.horse.Variant;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.ElderGuardian;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityMountEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/** Server orchestration for the black-iron cavalry ultimate. All public entry points are server-only. */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class IronCavalryHandler {
    /**
     * Persistent-data flag that marks a horse as a cast mount. onMount, onKnockback, onEntityJoin
     * and canHarm all read it, so a flagged horse is never hit by the cast's own attacks and is
     * refused entry to the level unless a live cast owns it or it is mid-spawn.
     */
    public static final String TEMPORARY_MOUNT_KEY = "fantasyweapons:iron_cavalry_mount";
    /**
     * Persistent-data key holding the game time from which the actor may cast again. Cast.start
     * writes it with the full cooldown, and isSkillCooldownReady seeds it with a short random
     * delay the first time an NPC is checked.
     */
    private static final String NEXT_CAST_KEY = "fantasyweapons:iron_cavalry_ready_at";

    /**
     * Schedule measured against Cast.age. Ages below RUN_START_TICK stand still and stomp at
     * STOMP_TICK, ages below TOTAL_TICKS run and brake from BRAKE_START_TICK, and later ages play
     * the finisher with its stomp and sweep. tick ends the cast once age reaches FINISH_END_TICK,
     * so a cast lasts at most 422 ticks.
     */
    private static final int TOTAL_TICKS = 400;
    private static final int STOMP_TICK = 32;
    private static final int RUN_START_TICK = 36;
    private static final int BRAKE_START_TICK = 380;
    private static final int FINISH_STOMP_TICK = 406;
    private static final int FINISH_SWEEP_TICK = 412;
    private static final int FINISH_END_TICK = 422;
    /**
     * After a strike or re-stomp resolves, the next one must wait this many ticks. The two windups
     * are the delays between a request and its hit.
     */
    private static final int GLAIVE_CHARGE_TICKS = 40;
    private static final int GLAIVE_WINDUP_TICKS = 10;
    private static final int RE_STOMP_WINDUP_TICKS = 8;
    /**
     * Chosen by Cast.cooldownTicks: players and the king boss get 500 ticks and every other actor
     * gets 600.
     */
    private static final int PLAYER_AND_KING_COOLDOWN_TICKS = 500;
    private static final int COMMANDER_COOLDOWN_TICKS = 600;
    /**
     * Applied by onDamage to hits on an active caster, so a 10-point hit lands as 6.
     */
    private static final float DAMAGE_MULTIPLIER = 0.60F;
    /**
     * Minimum age gap between two ram hits on the same target in collisionAttack.
     */
    private static final int COLLISION_COOLDOWN_TICKS = 15;
    private static final double RUN_SPEED = 0.59D;
    private static final double MAX_RUN_SPEED = 0.66D;
    /**
     * Applied to both actor and horse in start, so the horse climbs ledges while charging. cleanup
     * puts back the heights saved in the Cast constructor.
     */
    private static final float SKILL_STEP_HEIGHT = 5.0F;
    private static final double COLLISION_RADIUS = 1.35D;
    private static final double GLAIVE_RADIUS = 6.5D;

    /**
     * At most one cast per actor UUID, because createCast registers with putIfAbsent. Every cancel
     * path removes the entry before calling cleanup.
     */
    private static final Map<UUID, Cast> CASTS = new HashMap<>();
    /**
     * Holds a horse's UUID only while createCast is adding it to the level, so onEntityJoin admits
     * the flagged horse during that call.
     */
    private static final Set<UUID> SPAWNING_MOUNTS = new HashSet<>();
    /**
     * Holds an actor's UUID only while cleanup dismounts it, so onMount lets that one dismount
     * through instead of cancelling it.
     */
    private static final Set<UUID> CLEANING_ACTORS = new HashSet<>();
    private static final DustParticleOptions IRON = new DustParticleOptions(new Vector3f(0.48F, 0.50F, 0.52F), 1.15F);
    private static final DustParticleOptions DARK_GOLD = new DustParticleOptions(new Vector3f(0.72F, 0.43F, 0.10F), 1.35F);
    private static final DustParticleOptions BRIGHT_GOLD = new DustParticleOptions(new Vector3f(1.0F, 0.73F, 0.20F), 1.45F);

    private IronCavalryHandler() {
    }

    /**
     * Refuses unless the main hand holds BLAZING_SUN, that item has no running cooldown, neither
     * this cast nor a player meteor is active, and MountedUltimateLock reports ready. Player casts
     * carry no target id because the player's own facing steers the horse.
     */
    public static boolean tryStartPlayer(ServerPlayer player) {
        if (!player.m_21205_().m_150930_(MyMod.BLAZING_SUN.get())
                || player.m_36335_().m_41519_(MyMod.BLAZING_SUN.get())
                || isActive(player) || PlayerMeteorFallHandler.isActive(player)
                || !MountedUltimateLock.isReady(player)) {
            return false;
        }
        // The encounter id, when the player is in one, ties the cast to cancelEncounter and lets
        // cleanup release that encounter's major slot.
        Cast cast = createCast(player.m_284548_(), player, null,
                NewKingEncounterManager.encounterId(player).orElse(null), true);
        if (cast == null) {
            return false;
        }
        start(cast);
        return true;
    }

    /**
     * Needs a server level, a live target, a high-rank commander whose LegionType tag is exactly
     * "jinjun", a target LegionRelations allows, and canStartNpc. canStartNpc can seed the first
     * cooldown and return false on the commander's first check.
     */
    public static boolean tryStartLegion(Skeleton commander, LivingEntity target) {
        if (!(commander.m_9236_() instanceof ServerLevel level) || target == null || !target.m_6084_()
                || !LegionManager.isHighRank(commander) || !"jinjun".equals(commander.getPersistentData().m_128461_("LegionType"))
                || !LegionRelations.canTarget(commander, target) || !canStartNpc(commander)) {
            return false;
        }
        Cast cast = createCast(level, commander, target.m_20148_(), null, false);
        if (cast == null) {
            return false;
        }
        start(cast);
        // The voice plays only after the horse exists and the cast has started.
        GuardVoiceHandler.playRandomAttackVoice(commander);
        return true;
    }

    /**
     * Reserves the encounter's major-action slot for FINISH_END_TICK ticks before spawning
     * anything. If createCast fails, the reservation is released here. Otherwise cleanup releases
     * it through the cast's encounter id.
     */
    static boolean tryStartBoss(NewKingEncounter encounter, LivingEntity actor, LivingEntity target) {
        if (target == null || !target.m_6084_() || !canStartNpc(actor)
                || !encounter.majorAvailable() || !encounter.tryReserveMajor(actor, FINISH_END_TICK)) {
            return false;
        }
        Cast cast = createCast(encounter.level(), actor, target.m_20148_(), encounter.id(), false);
        if (cast == null) {
            encounter.releaseMajor(actor);
            return false;
        }
        start(cast);
        if (actor instanceof OldKingdomLegionEntity legion && legion.isChampion()) {
            GuardVoiceHandler.playRandomAttackVoice(legion);
        }
        return true;
    }

    /**
     * Polled per encounter. It acts only in the THRONE_UNSTEADY phase while the major slot is
     * free, and only on every tenth boss tick. MountedUltimateSelector decides between this skill
     * and the meteor, using the meteor's cooldown state.
     */
    static void tickEncounter(NewKingEncounter encounter) {
        if (encounter.phase() != NewKingEncounterPhase.THRONE_UNSTEADY || !encounter.majorAvailable()) {
            return;
        }
        NewKingBossEntity boss = encounter.boss();
        if (boss == null || boss.f_19797_ % 10 != 0 || !canStartNpc(boss)
                || !MountedUltimateSelector.selectsIron(
                boss, true, DungeonMeteorFallAbility.isCooldownReady(boss))) {
            return;
        }
        LivingEntity target = NewKingCombatAi.selectTarget(encounter, boss.m_20182_(), 52.0D, boss.m_5448_());
        // A target nearer than 7 blocks is skipped, leaving the charge room to build up before
        // contact.
        if (target == null || boss.m_20270_(target) < 7.0D) {
            return;
        }
        tryStartBoss(encounter, boss, target);
    }

    /**
     * A cast counts as active from registration in createCast until a cancel path or onServerTick
     * removes its entry.
     */
    public static boolean isActive(LivingEntity actor) {
        return CASTS.containsKey(actor.m_20148_());
    }

    /**
     * Shares isSkillCooldownReady with canStartNpc, so the first query for a legion seeds
     * NEXT_CAST_KEY and reports not ready.
     */
    public static boolean isReadyForLegion(Skeleton legion) {
        return !isActive(legion) && !isMeteorActive(legion)
                && MountedUltimateLock.isReady(legion) && isSkillCooldownReady(legion);
    }

    /**
     * With no stored ready time, it writes one at now plus 100 plus a random draw bounded by 101
     * and returns false. For example, a draw of 37 at game time 1000 makes the actor ready from
     * 1137. After that it simply compares the game time to the stored value.
     */
    static boolean isSkillCooldownReady(LivingEntity actor) {
        long now = actor.m_9236_().m_46467_();
        if (!actor.getPersistentData().m_128441_(NEXT_CAST_KEY)) {
            actor.getPersistentData().m_128356_(NEXT_CAST_KEY,
                    now + 100L + actor.m_217043_().m_188503_(101));
            return false;
        }
        return now >= actor.getPersistentData().m_128454_(NEXT_CAST_KEY);
    }

    /**
     * Returns false when the player has no cast or the cast rejects the timing. See
     * Cast.requestStrike.
     */
    public static boolean requestPlayerStrike(ServerPlayer player) {
        Cast cast = CASTS.get(player.m_20148_());
        return cast != null && cast.requestStrike(player);
    }

    /**
     * Same as requestPlayerStrike, but queues a rearing re-stomp instead of a glaive swing.
     */
    public static boolean requestPlayerStomp(ServerPlayer player) {
        Cast cast = CASTS.get(player.m_20148_());
        return cast != null && cast.requestStomp(player);
    }

    public static void cancelEncounter(UUID encounterId) {
        cancelMatching(cast -> encounterId.equals(cast.encounterId));
    }

    /**
     * Matches casts in the same level whose horse, or whose actor's last recorded position, lies
     * in the box. The stored position covers an actor that can no longer be looked up.
     */
    public static void cancelInArea(ServerLevel level, AABB area) {
        cancelMatching(cast -> cast.level == level
                && (area.m_82390_(cast.horse.m_20182_()) || area.m_82390_(cast.lastActorPosition)));
    }

    public static void cancelOwnedBy(UUID ownerId) {
        cancelMatching(cast -> ownerId.equals(cast.ownerId));
    }

    /**
     * Iterates over a copy because a cast's damage calls can fire death events that remove other
     * entries mid-loop. The identity check skips entries already removed or replaced in this pass.
     * remove(key, value) guarantees cleanup runs once even if another path removed the entry
     * first.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || CASTS.isEmpty()) {
            return;
        }
        for (Map.Entry<UUID, Cast> entry : List.copyOf(CASTS.entrySet())) {
            UUID actorId = entry.getKey();
            Cast cast = entry.getValue();
            if (CASTS.get(actorId) != cast) {
                continue;
            }
            if (!cast.tick() && CASTS.remove(actorId, cast)) {
                cast.cleanup(false);
            }
        }
    }

    /**
     * HIGHEST priority cancels the caster's melee before ordinary listeners act on it. The break,
     * left-click and right-click handlers below apply the same rule.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttack(AttackEntityEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && isActive(player)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (event.getPlayer() instanceof ServerPlayer player && isActive(player)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (event.getEntity() instanceof ServerPlayer player && isActive(player)) {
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
     * Only dismounts are considered. A rider leaving a flagged horse while its cast is active is
     * held in place, unless cleanup is doing the dismount, which CLEANING_ACTORS marks.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMount(EntityMountEvent event) {
        if (event.isMounting()
                || !(event.getEntityMounting() instanceof LivingEntity rider)
                || !(event.getEntityBeingMounted() instanceof Horse horse)
                || !horse.getPersistentData().m_128471_(TEMPORARY_MOUNT_KEY)
                || !isActive(rider) || CLEANING_ACTORS.contains(rider.m_20148_())) {
            return;
        }
        event.setCanceled(true);
    }

    /**
     * Knockback is cancelled for the active caster and for any flagged horse, so hits cannot shove
     * the charge off its line.
     */
    @SubscribeEvent
    public static void onKnockback(LivingKnockBackEvent event) {
        LivingEntity entity = event.getEntity();
        if (isActive(entity) || entity instanceof Horse horse
                && horse.getPersistentData().m_128471_(TEMPORARY_MOUNT_KEY)) {
            event.setCanceled(true);
        }
    }

    /**
     * True damage and the OCHOKOCHI_TOLL source bypass the reduction. Every other hit on an active
     * caster is scaled by DAMAGE_MULTIPLIER.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onDamage(LivingHurtEvent event) {
        if (!isActive(event.getEntity())
                || TrueDamageService.isTrueDamage(event.getSource())
                || event.getSource().m_276093_(ModDamageSources.OCHOKOCHI_TOLL)) {
            return;
        }
        event.setAmount(event.getAmount() * DAMAGE_MULTIPLIER);
    }

    /**
     * A flagged horse that no cast owns and that is not mid-spawn is refused. This keeps a
     * leftover mount loaded from saved data out of the world.
     */
    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_()
                || !(event.getEntity() instanceof Horse horse)
                || !horse.getPersistentData().m_128471_(TEMPORARY_MOUNT_KEY)) {
            return;
        }
        // Linear scan over live casts. Because createCast registers the cast before adding the
        // horse, this match normally admits a new mount on its own.
        boolean activeMount = CASTS.values().stream().anyMatch(cast ->
                cast.horse.m_20148_().equals(horse.m_20148_()));
        if (!activeMount && !SPAWNING_MOUNTS.contains(horse.m_20148_())) {
            event.setCanceled(true);
        }
    }

    /**
     * Logout, login, dimension change and death all end the actor's cast through cancelActor.
     * Login clears anything still registered under that UUID.
     */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        cancelActor(event.getEntity());
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        cancelActor(event.getEntity());
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        cancelActor(event.getEntity());
    }

    /**
     * Fires for every living entity. A dying horse matches no key in CASTS, and its cast ends on
     * the next tick's validity checks instead.
     */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        cancelActor(event.getEntity());
    }

    /**
     * Unloading a level cleans its casts silently, skipping sounds, particles, packets and the
     * lock mark.
     */
    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            cancelMatching(cast -> cast.level == level, true);
        }
    }

    /**
     * Clears the registries before cleaning up, so nothing triggered during cleanup can find a
     * cast still registered.
     */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        List<Cast> casts = new ArrayList<>(CASTS.values());
        CASTS.clear();
        casts.forEach(cast -> cast.cleanup(true));
        SPAWNING_MOUNTS.clear();
        CLEANING_ACTORS.clear();
    }

    private static void cancelInteraction(PlayerInteractEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && isActive(player)) {
            event.setCanceled(true);
        }
    }

    /**
     * Gate for NPC starts. The actor must pass the m_6084_ and m_20159_ checks, have no iron
     * cavalry, leap or meteor skill running, and be ready in both the mounted lock and the skill
     * cooldown.
     */
    private static boolean canStartNpc(LivingEntity actor) {
        return actor.m_6084_() && !actor.m_20159_() && !isActive(actor)
                && !BlazingSunLeapHandler.isActive(actor) && !isMeteorActive(actor)
                && MountedUltimateLock.isReady(actor) && isSkillCooldownReady(actor);
    }

    /**
     * Players use the player meteor handler and legion skeletons use the legion handler.
     * Everything else, including a skeleton the legion handler reports idle, falls through to the
     * dungeon meteor ability.
     */
    private static boolean isMeteorActive(LivingEntity actor) {
        if (actor instanceof ServerPlayer player) {
            return PlayerMeteorFallHandler.isActive(player);
        }
        if (actor instanceof Skeleton legion && MeteorFallHandler.isActive(legion)) {
            return true;
        }
        return DungeonMeteorFallAbility.isActive(actor);
    }

    /**
     * Builds the mount, registers the cast, then spawns and seats the actor. Any failure discards
     * the horse and leaves nothing registered. It returns null on a failed precheck, a failed
     * horse creation, a spawn box that collides with blocks, an actor already casting, or a failed
     * add or mount.
     */
    private static Cast createCast(ServerLevel level, LivingEntity actor, UUID targetId,
            UUID encounterId, boolean playerControlled) {
        if (actor.m_20159_() || !MountedUltimateLock.isReady(actor)) {
            return null;
        }
        Horse horse = EntityType.f_20457_.m_20615_(level);
        if (horse == null) {
            return null;
        }
        horse.m_28464_(Variant.BLACK);
        horse.m_30651_(true);
        horse.m_146762_(0);
        horse.m_21557_(true);
        horse.m_20331_(true);
        horse.m_20225_(true);
        horse.m_21530_();
        horse.m_8061_(EquipmentSlot.CHEST, new ItemStack(Items.f_42651_));
        // Health is raised to 60 only when the horse has the attribute. Otherwise it keeps its
        // default.
        if (horse.m_21051_(Attributes.f_22276_) != null) {
            horse.m_21051_(Attributes.f_22276_).m_22100_(60.0D);
            horse.m_21153_(60.0F);
        }
        // Both the mount flag and NoDrops are set before the horse enters the level, so
        // onEntityJoin sees the flag.
        horse.getPersistentData().m_128379_(TEMPORARY_MOUNT_KEY, true);
        horse.getPersistentData().m_128379_("NoDrops", true);
        // Players own their own mount. Legion actors use their LegionRelations owner, and when
        // there is none, no owner tags are written.
        UUID ownerId = resolveOwner(actor);
        if (ownerId != null) {
            horse.m_30586_(ownerId);
            horse.getPersistentData().m_128379_("IsKingGuard", true);
            horse.getPersistentData().m_128362_("OwnerUUID", ownerId);
        }
        if (encounterId != null) {
            horse.getPersistentData().m_128362_("fantasyweapons:new_king_encounter", encounterId);
        }
        // The horse starts at the actor's position and facing with zero pitch. The collision query
        // that follows is the same one hasBlockCollision uses.
        horse.m_7678_(actor.m_20185_(), actor.m_20186_(), actor.m_20189_(), actor.m_146908_(), 0.0F);
        if (level.m_186434_(horse, horse.m_20191_()).iterator().hasNext()) {
            return null;
        }
        Cast cast = new Cast(level, actor, horse, targetId, encounterId, ownerId, playerControlled);
        // Registering before the spawn lets onEntityJoin recognise the horse. A second concurrent
        // cast for the same actor loses here, and its horse is discarded unspawned.
        if (CASTS.putIfAbsent(actor.m_20148_(), cast) != null) {
            horse.m_146870_();
            return null;
        }
        // The finally block always clears the spawning mark, and an exception also unregisters the
        // cast and discards the horse before being rethrown.
        SPAWNING_MOUNTS.add(horse.m_20148_());
        boolean added = false;
        boolean mounted = false;
        try {
            added = level.m_7967_(horse);
            mounted = added && actor.m_7998_(horse, true);
        } catch (RuntimeException exception) {
            CASTS.remove(actor.m_20148_(), cast);
            if (!horse.m_213877_()) {
                horse.m_146870_();
            }
            throw exception;
        } finally {
            SPAWNING_MOUNTS.remove(horse.m_20148_());
        }
        // Covers both a rejected add and a failed seat, since mounted is only true when added is.
        if (!mounted) {
            CASTS.remove(actor.m_20148_(), cast);
            horse.m_146870_();
            return null;
        }
        return cast;
    }

    /**
     * Kept apart from createCast so callers can run their own follow-up, such as a voice line,
     * between creation and start.
     */
    private static void start(Cast cast) {
        cast.start();
    }

    private static UUID resolveOwner(LivingEntity actor) {
        if (actor instanceof ServerPlayer player) {
            return player.m_20148_();
        }
        return LegionRelations.ownerId(actor).orElse(null);
    }

    /**
     * Passes the event's entity as a hint so cleanup can restore it even when a UUID lookup in the
     * cast's level would miss it, for example after a dimension change.
     */
    private static void cancelActor(LivingEntity actor) {
        Cast cast = CASTS.remove(actor.m_20148_());
        if (cast != null) {
            cast.cleanup(false, actor);
        }
    }

    private static void cancelMatching(Predicate<Cast> test) {
        cancelMatching(test, false);
    }

    /**
     * silent is forwarded as cleanup's serverStopping flag, which suppresses effects, packets and
     * the lock mark.
     */
    private static void cancelMatching(Predicate<Cast> test, boolean silent) {
        for (Map.Entry<UUID, Cast> entry : List.copyOf(CASTS.entrySet())) {
            UUID actorId = entry.getKey();
            Cast cast = entry.getValue();
            if (test.test(cast) && CASTS.remove(actorId, cast)) {
                cast.cleanup(silent);
            }
        }
    }

    /**
     * Rejects targets failing the m_6084_ check, the actor itself, any target whose m_20202_ is
     * the actor, and flagged horses. The actor's type then picks the rule, first match winning:
     * player combat rules, legion targeting, boss faction rules, and finally the actor's own
     * m_6779_ check.
     */
    private static boolean canHarm(LivingEntity actor, LivingEntity target) {
        if (!target.m_6084_() || target == actor || target.m_20202_() == actor
                || target instanceof Horse horse
                && horse.getPersistentData().m_128471_(TEMPORARY_MOUNT_KEY)) {
            return false;
        }
        if (actor instanceof ServerPlayer player) {
            return OldKingdomCombat.canHarm(player, target);
        }
        if (actor instanceof Skeleton legion && LegionRelations.isLegionMember(legion)) {
            return LegionRelations.canTarget(legion, target);
        }
        if (actor instanceof BossFactionEntity boss) {
            return NewKingCombatRules.canBossHarm(boss, target);
        }
        return actor.m_6779_(target);
    }

    /**
     * Heavy targets still take damage but are never pushed by stomps or rams.
     */
    private static boolean isHeavyTarget(LivingEntity target) {
        return target instanceof NewKingBossEntity
                || target instanceof OldKingdomLegionEntity legion && legion.isChampion()
                || target instanceof ExpeditionLegionEntity expedition && expedition.isCaptain()
                || target instanceof EnderDragon || target instanceof WitherBoss
                || target instanceof ElderGuardian || target instanceof Warden
                || target instanceof Skeleton skeleton && LegionManager.isHighRank(skeleton);
    }

    /**
     * Players and mobs get an attributed source for their own type. Any other actor falls back to
     * an unattributed source.
     */
    private static DamageSource physicalSource(ServerLevel level, LivingEntity actor) {
        if (actor instanceof ServerPlayer player) {
            return level.m_269111_().m_269075_(player);
        }
        if (actor instanceof Mob mob) {
            return level.m_269111_().m_269333_(mob);
        }
        return level.m_269111_().m_269264_();
    }

    private static SoundSource soundSource(LivingEntity actor) {
        return actor instanceof ServerPlayer ? SoundSource.PLAYERS : SoundSource.HOSTILE;
    }

    /**
     * Mutable state of one running cast, advanced once per server tick by tick. The constructor
     * captures the values that cleanup restores.
     */
    private static final class Cast {
        private final ServerLevel level;
        private final UUID actorId;
        private final int actorEntityId;
        private final Horse horse;
        private final UUID targetId;
        private final UUID encounterId;
        private final UUID ownerId;
        private final boolean playerControlled;
        private final boolean originalNoAi;
        private final float originalActorStepHeight;
        private final float originalHorseStepHeight;
        private final int lockedHotbarSlot;
        /**
         * Target UUID mapped to the age of its last ram hit. collisionAttack drops entries older
         * than 80 ticks.
         */
        private final Map<UUID, Integer> collisionHits = new HashMap<>();

        private Vec3 lastActorPosition;
        private Vec3 npcRoutePoint;
        private float desiredYaw;
        private double currentSpeed;
        private double verticalSpeed;
        private int age;
        /**
         * Starts at RUN_START_TICK, so a strike can be requested on the first run tick. Afterwards
         * it is age plus GLAIVE_CHARGE_TICKS after each resolved attack.
         */
        private int glaiveReadyAt = RUN_START_TICK;
        /**
         * -1 means nothing is pending. Otherwise it is the age at which the queued glaive or
         * re-stomp resolves, and preparingReStomp tells which.
         */
        private int strikeAt = -1;
        private int strikeVariant = -1;
        private int strikeSequence;
        /**
         * strikeRecoveryUntil slows the horse after a hit. rearUntil keeps the horse rearing until
         * that age.
         */
        private int strikeRecoveryUntil = -1;
        private int rearUntil = -1;
        private int blockedTicks;
        private int routeFailures;
        private int straightRunTicks;
        private int nextTacticalUpdate;
        private int nextRouteSafetyCheck;
        private int noEnemyTicks;
        /**
         * The NPC makes no new tactical decision before this age, so a chosen strike, reroute or
         * hold plays out.
         */
        private int actionCommitUntil;
        private IronCavalryTactics.Snapshot tacticalSnapshot;
        private boolean routeSafeAhead = true;
        private boolean stomped;
        private boolean preparingReStomp;
        private boolean returningToFormation;
        private boolean waitingAtFormation;
        private boolean abortRequested;
        private boolean cleaned;
        private boolean finisherStarted;
        private boolean finisherEmpowered;
        private boolean finisherStomped;
        private boolean finisherSwept;

        /**
         * Aims the NPC toward the target and sets a route point 6 blocks beyond it along the
         * approach line, so the charge runs through the target. With the actor at the origin and
         * the target at (10,0,0), the route point is (16,0,0).
         */
        private Cast(ServerLevel level, LivingEntity actor, Horse horse, UUID targetId,
                UUID encounterId, UUID ownerId, boolean playerControlled) {
            this.level = level;
            this.actorId = actor.m_20148_();
            this.actorEntityId = actor.m_19879_();
            this.horse = horse;
            this.targetId = targetId;
            this.encounterId = encounterId;
            this.ownerId = ownerId;
            this.playerControlled = playerControlled;
            this.originalNoAi = actor instanceof Mob mob && mob.m_21525_();
            this.originalActorStepHeight = actor.m_274421_();
            this.originalHorseStepHeight = horse.m_274421_();
            this.lockedHotbarSlot = actor instanceof ServerPlayer player
                    ? player.m_150109_().f_35977_ : -1;
            this.lastActorPosition = actor.m_20182_();
            this.desiredYaw = actor.m_146908_();
            this.currentSpeed = 0.16D;
            LivingEntity initialTarget = targetId == null ? null : living(targetId);
            if (initialTarget != null) {
                Vec3 direction = horizontal(initialTarget.m_20182_().m_82546_(actor.m_20182_()));
                if (direction.m_82556_() > 0.01D) {
                    desiredYaw = yaw(direction);
                    npcRoutePoint = initialTarget.m_20182_().m_82549_(direction.m_82490_(6.0D));
                }
            }
        }

        /**
         * Writes the cooldown first, so it runs even if the cast later aborts. It sets the
         * player's item cooldown and sets boss warning 4, which cleanup clears only if it is still
         * 4. Mobs have their m_21573_ path stopped and get the flag cleanup restores from
         * originalNoAi. Both entities take the skill step height before the start effects and
         * packets.
         */
        private void start() {
            LivingEntity actor = actor();
            if (actor == null) {
                return;
            }
            int cooldownTicks = cooldownTicks(actor);
            actor.getPersistentData().m_128356_(NEXT_CAST_KEY, level.m_46467_() + cooldownTicks);
            if (actor instanceof ServerPlayer player) {
                player.m_36335_().m_41524_(MyMod.BLAZING_SUN.get(), cooldownTicks);
            }
            if (actor instanceof NewKingBossEntity boss) {
                boss.setWarning(4);
            }
            if (actor instanceof Mob mob) {
                mob.m_21573_().m_26573_();
                mob.m_21557_(true);
            }
            actor.m_5810_();
            actor.m_20256_(Vec3.f_82478_);
            actor.m_274367_(SKILL_STEP_HEIGHT);
            horse.m_274367_(SKILL_STEP_HEIGHT);
            horse.m_30665_(true);
            horse.m_247525_();
            horse.m_20242_(false);
            horse.m_20256_(Vec3.f_82478_);
            level.m_5594_(null, horse.m_20183_(), SoundEvents.f_11972_, soundSource(actor), 1.45F, 0.82F);
            level.m_5594_(null, horse.m_20183_(), SoundEvents.f_11677_, soundSource(actor), 1.25F, 0.68F);
            renderFormationWarning(actor);
            visual(IronCavalryVisualPacket.Visual.START, horse.m_20182_(), horse.m_146908_());
            if (actor instanceof ServerPlayer player) {
                sync(player, IronCavalryStatePacket.State.START);
            }
        }

        /**
         * The cast ends once the actor is missing, fails the m_6084_ check, is removed or in
         * another level, the horse is removed or elsewhere, the actor's m_20202_ is no longer the
         * horse, or the actor has fallen more than 16 below the level's minimum height.
         */
        private boolean tick() {
            LivingEntity actor = actor();
            if (actor == null || !actor.m_6084_() || actor.m_213877_() || actor.m_9236_() != level
                    || horse.m_213877_() || horse.m_9236_() != level || actor.m_20202_() != horse
                    || actor.m_20186_() < level.m_141937_() - 16.0D) {
                return false;
            }
            lastActorPosition = actor.m_20182_();
            age++;
            actor.f_19789_ = 0.0F;
            actor.m_5810_();
            // Forces the player back to the hotbar slot held at cast start and tells the client,
            // so the glaive stays in hand throughout.
            if (actor instanceof ServerPlayer player && lockedHotbarSlot >= 0
                    && player.m_150109_().f_35977_ != lockedHotbarSlot) {
                player.m_150109_().f_35977_ = lockedHotbarSlot;
                player.f_8906_.m_9829_(new ClientboundSetCarriedItemPacket(lockedHotbarSlot));
            }
            if (age < RUN_START_TICK) {
                tickStand(actor);
            } else if (age < TOTAL_TICKS) {
                tickRun(actor);
            } else {
                tickFinisher(actor);
            }
            // Ends on cleanup, on an abort from repeated route failures, or at FINISH_END_TICK.
            // onServerTick then removes and cleans up the cast.
            return !cleaned && !abortRequested && age < FINISH_END_TICK;
        }

        /**
         * The first finisher tick cancels any queued attack, stops the horse and fixes the
         * empowerment: the sweep happens only if the glaive was charged by age 400. For example,
         * an attack resolved at age 370 sets glaiveReadyAt to 410, so that finisher is only a
         * stomp.
         */
        private void tickFinisher(LivingEntity actor) {
            if (!finisherStarted) {
                finisherStarted = true;
                finisherEmpowered = age >= glaiveReadyAt;
                strikeAt = -1;
                preparingReStomp = false;
                currentSpeed = 0.0D;
                verticalSpeed = 0.0D;
                horse.m_30665_(true);
                horse.m_247525_();
                horse.m_20256_(Vec3.f_82478_);
                level.m_5594_(null, horse.m_20183_(), SoundEvents.f_11972_,
                        soundSource(actor), 1.15F, 0.74F);
                level.m_5594_(null, horse.m_20183_(), SoundEvents.f_11677_,
                        soundSource(actor), 1.0F, 0.62F);
                visual(IronCavalryVisualPacket.Visual.FINISHER_WINDUP,
                        horse.m_20182_(), horse.m_146908_(), finisherEmpowered ? 1 : 0);
                if (actor instanceof ServerPlayer player) {
                    sync(player, IronCavalryStatePacket.State.STRIKE_WINDUP);
                }
            }
            // During the finisher the horse moves only vertically, so gravity settles it without
            // further travel.
            updateVerticalPhysics();
            horse.m_6478_(MoverType.SELF, new Vec3(0.0D, verticalSpeed, 0.0D));
            if (horse.f_19863_ || horse.m_20096_() && verticalSpeed < 0.0D) {
                verticalSpeed = 0.0D;
            }
            horse.m_20334_(0.0D, verticalSpeed, 0.0D);
            actor.f_19789_ = 0.0F;
            if (!finisherStomped && age >= FINISH_STOMP_TICK) {
                finisherStomped = true;
                performSecondaryStomp(actor);
                if (cleaned) {
                    return;
                }
            }
            if (finisherEmpowered && !finisherSwept && age >= FINISH_SWEEP_TICK) {
                finisherSwept = true;
                performFinisherSweep(actor);
            }
        }

        /**
         * Stand phase: the horse holds position under gravity and shows particles every 5 ticks.
         * Direction warnings appear on ages 18, 21 and so on up to 33. The opening stomp fires
         * once at STOMP_TICK.
         */
        private void tickStand(LivingEntity actor) {
            updateVerticalPhysics();
            horse.m_6478_(MoverType.SELF, new Vec3(0.0D, verticalSpeed, 0.0D));
            if (horse.f_19863_ || horse.m_20096_() && verticalSpeed < 0.0D) {
                verticalSpeed = 0.0D;
            }
            horse.m_20334_(0.0D, verticalSpeed, 0.0D);
            horse.m_30665_(true);
            if (age % 5 == 0) {
                level.m_8767_(IRON, horse.m_20185_(), horse.m_20186_() + 0.15D, horse.m_20189_(),
                        7, 0.8D, 0.08D, 0.8D, 0.01D);
                level.m_8767_(DARK_GOLD, horse.m_20185_(), horse.m_20186_() + 0.35D, horse.m_20189_(),
                        4, 0.55D, 0.28D, 0.55D, 0.01D);
            }
            if (age >= 16 && age % 3 == 0) {
                renderDirectionWarning(actor);
            }
            if (!stomped && age >= STOMP_TICK) {
                stomped = true;
                horse.m_30665_(false);
                stomp(actor);
                // A stomp hit can end this cast through an event chain, so nothing runs after
                // cleanup.
                if (cleaned) {
                    return;
                }
            }
        }

        /**
         * Run phase: steer, detect obstacles, set speed, move, then ram and resolve queued attacks
         * until braking starts.
         */
        private void tickRun(LivingEntity actor) {
            // The horse rears during a queued re-stomp and until rearUntil, and stops rearing
            // otherwise.
            horse.m_30665_(age < rearUntil || preparingReStomp);
            if (age == RUN_START_TICK) {
                visual(IronCavalryVisualPacket.Visual.RUN, horse.m_20182_(), horse.m_146908_());
                if (actor instanceof ServerPlayer player) {
                    sync(player, IronCavalryStatePacket.State.GLAIVE_READY);
                }
            }
            if (playerControlled) {
                desiredYaw = actor.m_146908_();
            } else {
                tickNpcRoute(actor);
            }
            // Turn rate grows with the remaining angle, capped between the two bounds per mode.
            // The horse's head turns at most 9 degrees a tick and an NPC rider's at 12. A player
            // keeps their own view and only their body follows the horse.
            float turnAngle = Math.abs(Mth.m_14177_(desiredYaw - horse.m_146908_()));
            float turnRate = turnRate(turnAngle);
            float yaw = Mth.m_14148_(horse.m_146908_(), desiredYaw, turnRate);
            horse.m_146922_(yaw);
            horse.m_5618_(yaw);
            horse.m_5616_(Mth.m_14148_(horse.m_6080_(), yaw, 9.0F));
            if (!playerControlled) {
                actor.m_146922_(yaw);
                actor.m_5618_(yaw);
                actor.m_5616_(Mth.m_14148_(actor.m_6080_(), yaw, 12.0F));
            } else {
                actor.m_5618_(yaw);
            }

            Vec3 forward = forward(yaw);
            // NPCs re-run the tactical route check every 3 ticks. While waiting at formation, the
            // route counts as safe.
            if (!playerControlled && age >= nextRouteSafetyCheck) {
                nextRouteSafetyCheck = age + 3;
                routeSafeAhead = waitingAtFormation
                        || IronCavalryTactics.routeSafe(level, horse, forward, 3.6D);
            }
            // An obstacle or unsafe route counts as blocked unless the horse is parked at its
            // formation point.
            boolean blocked = !waitingAtFormation
                    && (!clearAhead(forward, 1.15D) || !routeSafeAhead);
            if (waitingAtFormation) {
                blockedTicks = 0;
                routeFailures = 0;
                straightRunTicks = 0;
            } else if (blocked) {
                blockedTicks++;
                straightRunTicks = 0;
                // A queued NPC attack is dropped after two blocked ticks, so it does not resolve
                // while the horse is stuck.
                if (!playerControlled && strikeAt >= 0 && blockedTicks >= 2) {
                    cancelPreparedAttack();
                }
                adjustAroundObstacle(actor, yaw);
                // At 10 blocked ticks an NPC picks an escape heading and commits to it for 12
                // ticks. Past 24 it counts a route failure and tries again, and the third failure
                // aborts the cast. Three stretches of 25 blocked ticks in a row, with no clear
                // tick to reset the counter, end the cast.
                if (!playerControlled && blockedTicks == 10) {
                    chooseEscapeRoute(actor, yaw);
                    actionCommitUntil = Math.max(actionCommitUntil, age + 12);
                }
                if (!playerControlled && blockedTicks > 24) {
                    routeFailures++;
                    blockedTicks = 0;
                    chooseEscapeRoute(actor, yaw);
                    if (routeFailures >= 3) {
                        abortRequested = true;
                        return;
                    }
                }
            } else {
                // Clear ticks drain the blocked count by 2, and only a fully drained count
                // forgives route failures. Straight running builds up to 40 ticks, while turns
                // over 10 degrees take back 3 a tick.
                blockedTicks = Math.max(0, blockedTicks - 2);
                if (blockedTicks == 0) {
                    routeFailures = 0;
                }
                if (turnAngle <= 10.0F) {
                    straightRunTicks = Math.min(40, straightRunTicks + 1);
                } else {
                    straightRunTicks = Math.max(0, straightRunTicks - 3);
                }
            }

            // Full speed until braking, then a linear fall to zero over 20 ticks, floored at 0.1.
            // At age 390 the factor is 0.5, and at 399 it is 0.1.
            double progress = age >= BRAKE_START_TICK
                    ? Math.max(0.1D, (TOTAL_TICKS - age) / 20.0D) : 1.0D;
            // Straight running raises speed from 0.59 at 0 ticks to 0.66 at 40 ticks.
            // turnSpeedMultiplier then cuts it for sharp turns.
            double straightBoost = Mth.m_14139_(straightRunTicks / 40.0D, 0.59D, 0.66D);
            double targetSpeed = straightBoost * progress * turnSpeedMultiplier(turnAngle);
            if (waitingAtFormation) {
                targetSpeed = 0.0D;
            }
            // Penalties stack multiplicatively. Blocked gives 0.24, a re-stomp windup 0.12, a
            // glaive windup 0.70 and recovery 0.82. Winding up a glaive at full straight speed
            // gives 0.66 × 0.70 = 0.462.
            if (blockedTicks > 0) {
                targetSpeed *= 0.24D;
            }
            if (strikeAt >= 0) {
                targetSpeed *= preparingReStomp ? 0.12D : 0.70D;
            } else if (age < strikeRecoveryUntil) {
                targetSpeed *= 0.82D;
            }
            // Speed eases toward the target instead of jumping, then horizontal and vertical
            // motion are applied in one move.
            currentSpeed = approachSpeed(currentSpeed, targetSpeed);
            updateVerticalPhysics();
            Vec3 movement = new Vec3(
                    forward.f_82479_ * currentSpeed, verticalSpeed, forward.f_82481_ * currentSpeed);
            horse.m_6478_(MoverType.SELF, movement);
            // Any vertical blocking, or landing while falling, zeroes the fall speed so it does
            // not keep growing.
            if (horse.f_19863_ || horse.m_20096_() && verticalSpeed < 0.0D) {
                verticalSpeed = 0.0D;
            }
            horse.m_20334_(0.0D, verticalSpeed, 0.0D);
            horse.f_19864_ = true;
            actor.f_19789_ = 0.0F;

            // Ramming and glaive resolution stop once braking starts. Each can trigger cleanup
            // through a damage event, hence the checks.
            if (age < BRAKE_START_TICK) {
                collisionAttack(actor, forward);
                if (cleaned) {
                    return;
                }
                tickGlaive(actor, forward);
                if (cleaned) {
                    return;
                }
            }
            // A hoof sound plays every 8 ticks. During the main run a RUN visual is re-sent every
            // 20 ticks for nearby clients.
            if (age % 8 == 0) {
                level.m_5594_(null, horse.m_20183_(), SoundEvents.f_11977_, soundSource(actor),
                        0.72F, 0.84F + actor.m_217043_().m_188501_() * 0.08F);
            }
            if (age > RUN_START_TICK && age < BRAKE_START_TICK && age % 20 == 0) {
                visual(IronCavalryVisualPacket.Visual.RUN, horse.m_20182_(), horse.m_146908_());
            }
            if (age == BRAKE_START_TICK) {
                level.m_5594_(null, horse.m_20183_(), SoundEvents.f_11974_, soundSource(actor), 1.0F, 0.78F);
            }
        }

        private boolean requestStrike(LivingEntity actor) {
            return requestStrike(actor, -1);
        }

        /**
         * Allowed only in the run window before braking, once the glaive has charged, with nothing
         * queued. The variant is the low bit of an explicit request, or alternates by
         * strikeSequence: the first three strikes use variants 0, 1 and 0.
         */
        private boolean requestStrike(LivingEntity actor, int requestedVariant) {
            if (age < RUN_START_TICK || age >= BRAKE_START_TICK || age < glaiveReadyAt || strikeAt >= 0) {
                return false;
            }
            strikeAt = age + GLAIVE_WINDUP_TICKS;
            preparingReStomp = false;
            strikeVariant = requestedVariant >= 0 ? requestedVariant & 1 : strikeSequence & 1;
            strikeSequence++;
            if (actor instanceof ServerPlayer player) {
                sync(player, IronCavalryStatePacket.State.STRIKE_WINDUP);
            }
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_12516_,
                    soundSource(actor), 1.0F, 0.72F);
            visual(IronCavalryVisualPacket.Visual.GLAIVE_WINDUP,
                    horse.m_20182_(), horse.m_146908_(), strikeVariant);
            return true;
        }

        /**
         * Same gates as requestStrike, with a shorter windup. The horse rears until 2 ticks after
         * the hit, and the strong speed cut slows it into place.
         */
        private boolean requestStomp(LivingEntity actor) {
            if (age < RUN_START_TICK || age >= BRAKE_START_TICK || age < glaiveReadyAt || strikeAt >= 0) {
                return false;
            }
            strikeAt = age + RE_STOMP_WINDUP_TICKS;
            preparingReStomp = true;
            rearUntil = strikeAt + 2;
            horse.m_30665_(true);
            horse.m_247525_();
            if (actor instanceof ServerPlayer player) {
                sync(player, IronCavalryStatePacket.State.STRIKE_WINDUP);
            }
            level.m_5594_(null, horse.m_20183_(), SoundEvents.f_11972_,
                    soundSource(actor), 1.35F, 0.76F);
            level.m_5594_(null, horse.m_20183_(), SoundEvents.f_11677_,
                    soundSource(actor), 1.05F, 0.62F);
            visual(IronCavalryVisualPacket.Visual.RE_STOMP_WINDUP,
                    horse.m_20182_(), horse.m_146908_());
            return true;
        }

        /**
         * Used when an NPC is blocked mid-windup. It clears both the queued attack and the
         * rearing.
         */
        private void cancelPreparedAttack() {
            strikeAt = -1;
            preparingReStomp = false;
            rearUntil = -1;
            horse.m_30665_(false);
        }

        /**
         * When the windup expires, the queued attack resolves. Recovery runs 8 ticks and the next
         * attack needs GLAIVE_CHARGE_TICKS, which also determines whether the finisher is
         * empowered.
         */
        private void tickGlaive(LivingEntity actor, Vec3 forward) {
            if (strikeAt < 0) {
                return;
            }
            int remaining = strikeAt - age;
            if (remaining <= 0) {
                strikeAt = -1;
                if (preparingReStomp) {
                    preparingReStomp = false;
                    performSecondaryStomp(actor);
                } else {
                    performGlaiveStrike(actor, forward);
                }
                if (cleaned) {
                    return;
                }
                strikeRecoveryUntil = age + 8;
                glaiveReadyAt = age + GLAIVE_CHARGE_TICKS;
                if (actor instanceof ServerPlayer player) {
                    sync(player, IronCavalryStatePacket.State.STRIKE_RECOVER);
                }
            }
        }

        /**
         * Opening stomp: 5 damage to every harmable entity within 5.25 of the actor's box. Light
         * targets are pushed outward with a bigger lift when closer than 2.2 blocks. f_19802_ is
         * zeroed before each hit.
         */
        private void stomp(LivingEntity actor) {
            Vec3 center = horse.m_20182_();
            DamageSource source = physicalSource(level, actor);
            for (LivingEntity target : enemies(actor, 5.25D)) {
                target.f_19802_ = 0;
                target.m_6469_(source, 5.0F);
                if (cleaned) {
                    return;
                }
                if (!isHeavyTarget(target)) {
                    Vec3 push = horizontal(target.m_20182_().m_82546_(center));
                    double distance = target.m_20182_().m_82554_(center);
                    double lift = distance < 2.2D ? 0.48D : 0.22D;
                    target.m_5997_(push.f_82479_ * 0.90D, lift, push.f_82481_ * 0.90D);
                }
            }
            level.m_5594_(null, BlockPos.m_274446_(center), SoundEvents.f_11668_,
                    soundSource(actor), 1.70F, 0.62F);
            level.m_5594_(null, BlockPos.m_274446_(center), SoundEvents.f_11913_,
                    soundSource(actor), 1.05F, 0.55F);
            level.m_8767_(ParticleTypes.f_123813_, center.f_82479_, center.f_82480_ + 0.20D,
                    center.f_82481_, 2, 1.0D, 0.10D, 1.0D, 0.0D);
            ring(center.m_82520_(0.0D, 0.12D, 0.0D), 5.2D, 56, DARK_GOLD);
            level.m_8767_(ParticleTypes.f_123759_, center.f_82479_, center.f_82480_ + 0.10D,
                    center.f_82481_, 42, 2.8D, 0.22D, 2.8D, 0.05D);
            visual(IronCavalryVisualPacket.Visual.STOMP, center, horse.m_146908_());
        }

        /**
         * Rams anything within 1.35 blocks of the horse horizontally and 0.65 vertically, at most
         * once per 15 ticks per target. A target hit at age 100 can be hit again from age 115.
         */
        private void collisionAttack(LivingEntity actor, Vec3 forward) {
            AABB area = horse.m_20191_().m_82377_(COLLISION_RADIUS, 0.65D, COLLISION_RADIUS);
            for (LivingEntity target : level.m_6443_(LivingEntity.class, area,
                    candidate -> canHarm(actor, candidate))) {
                int lastHit = collisionHits.getOrDefault(target.m_20148_(), -1000);
                if (age - lastHit < COLLISION_COOLDOWN_TICKS) {
                    continue;
                }
                collisionHits.put(target.m_20148_(), age);
                target.f_19802_ = 0;
                target.m_6469_(physicalSource(level, actor), 2.0F);
                if (cleaned) {
                    return;
                }
                if (!isHeavyTarget(target)) {
                    Vec3 side = target.m_20182_().m_82546_(horse.m_20182_())
                            .m_82542_(1.0D, 0.0D, 1.0D);
                    // A target centred on the horse gets no usable offset, so it is pushed
                    // perpendicular to the direction of travel.
                    if (side.m_82556_() < 0.01D) {
                        side = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_);
                    }
                    side = side.m_82541_();
                    target.m_5997_(side.f_82479_ * 0.48D, 0.12D, side.f_82481_ * 0.48D);
                }
            }
            collisionHits.entrySet().removeIf(entry -> age - entry.getValue() > 80);
        }

        /**
         * Hits each target in the arc twice: once physically for 10, plus 10% of the player's
         * m_21223_ for player casters, then for 8 with a second source from the level. f_19802_ is
         * reset so the second hit lands. The horse then lurches forward.
         */
        private void performGlaiveStrike(LivingEntity actor, Vec3 forward) {
            DamageSource physical = physicalSource(level, actor);
            float physicalDamage = 10.0F
                    + (actor instanceof ServerPlayer ? actor.m_21223_() * 0.10F : 0.0F);
            for (LivingEntity target : enemies(actor, GLAIVE_RADIUS)) {
                if (!inGlaiveArc(target, forward)) {
                    continue;
                }
                target.f_19802_ = 0;
                target.m_6469_(physical, physicalDamage);
                if (cleaned) {
                    return;
                }
                target.f_19802_ = 0;
                target.m_6469_(level.m_269111_().m_269425_(), 8.0F);
                if (cleaned) {
                    return;
                }
            }
            actor.m_21011_(InteractionHand.MAIN_HAND, true);
            performMountStrikeStep(forward);
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_12317_,
                    soundSource(actor), 1.80F, 0.52F);
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_12519_,
                    soundSource(actor), 1.25F, 0.72F);
            level.m_5594_(null, horse.m_20183_(), SoundEvents.f_12035_,
                    soundSource(actor), 1.15F, 0.68F);
            Vec3 debrisCenter = horse.m_20182_().m_82549_(forward.m_82490_(3.2D));
            level.m_8767_(ParticleTypes.f_123797_, debrisCenter.f_82479_,
                    debrisCenter.f_82480_ + 0.18D, debrisCenter.f_82481_,
                    10, 2.2D, 0.14D, 2.2D, 0.035D);
            level.m_8767_(ParticleTypes.f_123759_, debrisCenter.f_82479_,
                    debrisCenter.f_82480_ + 0.08D, debrisCenter.f_82481_,
                    7, 1.8D, 0.08D, 1.8D, 0.018D);
            visual(IronCavalryVisualPacket.Visual.GLAIVE_STRIKE,
                    horse.m_20182_(), horse.m_146908_(), strikeVariant);
        }

        /**
         * Re-stomp: within 5 blocks, only grounded targets with a clear line from the hooves take
         * 5 physical plus 3 more damage and m_20254_(4). Light targets are pushed 1.35 outward, or
         * along the horse's facing when centred.
         */
        private void performSecondaryStomp(LivingEntity actor) {
            Vec3 center = horse.m_20182_();
            DamageSource physical = physicalSource(level, actor);
            for (LivingEntity target : enemies(actor, 5.0D)) {
                if (!canGroundStompTarget(target, center)) {
                    continue;
                }
                target.f_19802_ = 0;
                target.m_6469_(physical, 5.0F);
                if (cleaned) {
                    return;
                }
                target.f_19802_ = 0;
                target.m_6469_(level.m_269111_().m_269425_(), 3.0F);
                if (cleaned) {
                    return;
                }
                target.m_20254_(4);
                if (!isHeavyTarget(target)) {
                    Vec3 push = horizontal(target.m_20182_().m_82546_(center));
                    if (push.m_82556_() < 0.01D) {
                        push = forward(horse.m_146908_());
                    }
                    target.m_5997_(push.f_82479_ * 1.35D, 0.34D, push.f_82481_ * 1.35D);
                    target.f_19864_ = true;
                }
            }
            horse.m_30665_(false);
            level.m_5594_(null, horse.m_20183_(), SoundEvents.f_11668_,
                    soundSource(actor), 1.75F, 0.58F);
            level.m_5594_(null, horse.m_20183_(), SoundEvents.f_11913_,
                    soundSource(actor), 1.15F, 0.72F);
            level.m_8767_(ParticleTypes.f_123756_, center.f_82479_, center.f_82480_ + 0.12D,
                    center.f_82481_, 24, 2.3D, 0.16D, 2.3D, 0.04D);
            level.m_8767_(ParticleTypes.f_123755_, center.f_82479_, center.f_82480_ + 0.18D,
                    center.f_82481_, 14, 2.0D, 0.20D, 2.0D, 0.025D);
            visual(IronCavalryVisualPacket.Visual.RE_STOMP, center, horse.m_146908_());
        }

        /**
         * Finisher sweep: the same two-part damage as the glaive strike, but it hits every
         * harmable target in range with no arc test.
         */
        private void performFinisherSweep(LivingEntity actor) {
            DamageSource physical = physicalSource(level, actor);
            float physicalDamage = 10.0F
                    + (actor instanceof ServerPlayer ? actor.m_21223_() * 0.10F : 0.0F);
            for (LivingEntity target : enemies(actor, GLAIVE_RADIUS)) {
                target.f_19802_ = 0;
                target.m_6469_(physical, physicalDamage);
                if (cleaned) {
                    return;
                }
                target.f_19802_ = 0;
                target.m_6469_(level.m_269111_().m_269425_(), 8.0F);
                if (cleaned) {
                    return;
                }
            }
            actor.m_21011_(InteractionHand.MAIN_HAND, true);
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_12317_,
                    soundSource(actor), 2.0F, 0.42F);
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_12519_,
                    soundSource(actor), 1.5F, 0.62F);
            level.m_8767_(BRIGHT_GOLD, horse.m_20185_(), horse.m_20186_() + 1.05D,
                    horse.m_20189_(), 34, 3.4D, 0.45D, 3.4D, 0.025D);
            level.m_8767_(ParticleTypes.f_123797_, horse.m_20185_(), horse.m_20186_() + 0.9D,
                    horse.m_20189_(), 30, 3.8D, 0.35D, 3.8D, 0.06D);
            visual(IronCavalryVisualPacket.Visual.FINISHER_SWEEP,
                    horse.m_20182_(), horse.m_146908_());
        }

        /**
         * The target must be within 2.6 blocks vertically of the horse, and a ray from just above
         * the hooves to its box centre must reach it without touching a block collider.
         */
        private boolean canGroundStompTarget(LivingEntity target, Vec3 center) {
            if (Math.abs(target.m_20186_() - center.f_82480_) > 2.6D) {
                return false;
            }
            Vec3 start = center.m_82520_(0.0D, 0.55D, 0.0D);
            Vec3 end = target.m_20191_().m_82399_();
            return level.m_45547_(new ClipContext(start, end,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, horse))
                    .m_6662_() == HitResult.Type.MISS;
        }

        /**
         * Each strike nudges the horse 0.28 forward and 0.16 to the variant's side. The sequence
         * is already incremented at request time, so the first strike (sequence 1) rears for 4
         * ticks and the third (sequence 3) hops 0.28 if grounded.
         */
        private void performMountStrikeStep(Vec3 forward) {
            Vec3 side = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_);
            double lateral = strikeVariant == 0 ? 0.16D : -0.16D;
            double lift = horse.m_20096_() && strikeSequence % 3 == 0 ? 0.28D : 0.0D;
            if (strikeSequence % 3 == 1) {
                rearUntil = age + 4;
                horse.m_30665_(true);
                horse.m_247525_();
            }
            if (lift > 0.0D) {
                verticalSpeed = Math.max(verticalSpeed, lift);
            }
            Vec3 step = forward.m_82490_(0.28D)
                    .m_82549_(side.m_82490_(lateral))
                    .m_82520_(0.0D, lift, 0.0D);
            horse.m_6478_(MoverType.SELF, step);
            horse.f_19864_ = true;
        }

        /**
         * Adopts an outside vertical velocity when it exceeds the tracked one by more than 0.02. A
         * grounded horse that is not rising stops. Otherwise gravity of 0.08 and drag of 0.98
         * apply, capped at -1.5. From 0.28 the next value is 0.196.
         */
        private void updateVerticalPhysics() {
            double external = horse.m_20184_().f_82480_;
            if (Math.abs(external) > Math.abs(verticalSpeed) + 0.02D) {
                verticalSpeed = external;
            }
            if (horse.m_20096_() && !(verticalSpeed > 0.0D)) {
                verticalSpeed = 0.0D;
                return;
            }
            verticalSpeed = (verticalSpeed - 0.08D) * 0.98D;
            verticalSpeed = Math.max(verticalSpeed, -1.5D);
        }

        /**
         * Ignores height and rejects targets almost exactly at the horse's centre. A dot product
         * of at least -0.22 covers roughly 103 degrees either side of forward, so the arc reaches
         * slightly behind the flanks.
         */
        private boolean inGlaiveArc(LivingEntity target, Vec3 forward) {
            Vec3 offset = target.m_20182_().m_82546_(horse.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
            double distance = offset.m_82553_();
            return distance <= GLAIVE_RADIUS
                    && distance > 0.05D
                    && forward.m_82526_(offset.m_82541_()) >= -0.22D;
        }

        /**
         * The box grows by the radius horizontally and 4 vertically around the actor, not the
         * horse. Every query result then passes canHarm.
         */
        private List<LivingEntity> enemies(LivingEntity actor, double radius) {
            AABB area = actor.m_20191_().m_82377_(radius, 4.0D, radius);
            return level.m_6443_(LivingEntity.class, area, target -> canHarm(actor, target));
        }

        /**
         * Tactics refresh every 5 ticks plus a draw bounded by 2, but never while an attack is
         * queued. Each empty refresh with no threat adds 5 to noEnemyTicks, so 8 in a row (40)
         * send the horse back to formation. A later refresh can interrupt the return when the
         * snapshot asks for it.
         */
        private void tickNpcRoute(LivingEntity actor) {
            if (age >= nextTacticalUpdate && strikeAt < 0) {
                nextTacticalUpdate = age + 5 + actor.m_217043_().m_188503_(2);
                Vec3 forward = forward(horse.m_146908_());
                tacticalSnapshot = IronCavalryTactics.capture(level, actor, horse,
                        target -> canHarm(actor, target), forward, currentSpeed, blockedTicks);
                if (!tacticalSnapshot.hasEnemies()) {
                    if (tacticalSnapshot.incomingProjectile()
                            || tacticalSnapshot.attackDirection().m_82556_() >= 0.01D) {
                        noEnemyTicks = 0;
                    } else {
                        noEnemyTicks += 5;
                    }
                    if (noEnemyTicks >= 40) {
                        returningToFormation = true;
                    }
                } else {
                    noEnemyTicks = 0;
                    if (returningToFormation && tacticalSnapshot.shouldInterruptReturn()) {
                        returningToFormation = false;
                        waitingAtFormation = false;
                    }
                }
                // Decisions run only when not returning and past the commit age. Strike and
                // re-stomp commit until 8 ticks after the hit, a hold for 8 ticks and a reroute
                // for 14.
                if (!returningToFormation && age >= actionCommitUntil) {
                    IronCavalryTactics.Decision decision = IronCavalryTactics.decide(tacticalSnapshot);
                    if (decision.routePoint() != null) {
                        npcRoutePoint = decision.routePoint();
                    }
                    switch (decision.action()) {
                        case SLASH_LEFT, SLASH_RIGHT -> {
                            if (age >= glaiveReadyAt && requestStrike(actor, decision.strikeVariant())) {
                                actionCommitUntil = strikeAt + 8;
                            }
                        }
                        case RE_STOMP -> {
                            if (age >= glaiveReadyAt && requestStomp(actor)) {
                                actionCommitUntil = strikeAt + 8;
                            }
                        }
                        case REROUTE -> {
                            actionCommitUntil = age + 14;
                            // A reroute with no point, or a point within √2 blocks (squared
                            // distance under 2), is treated as unusable, so an escape heading is
                            // chosen instead.
                            if (decision.routePoint() == null
                                    || decision.routePoint().m_82557_(horse.m_20182_()) < 2.0D) {
                                chooseEscapeRoute(actor, horse.m_146908_());
                            }
                        }
                        case HOLD -> actionCommitUntil = age + 8;
                        default -> {
                        }
                    }
                }
            }
            // While returning, the route point tracks the formation point, and the horse parks
            // within 4 horizontal blocks of it.
            if (returningToFormation) {
                Vec3 formation = formationPoint(actor);
                if (formation != null) {
                    npcRoutePoint = formation;
                    waitingAtFormation = horizontalDistance(formation, horse.m_20182_()) <= 4.0D;
                }
            } else {
                waitingAtFormation = false;
            }
            // Without a route point, the horse heads 10 blocks along its current facing.
            if (npcRoutePoint == null) {
                npcRoutePoint = horse.m_20182_().m_82549_(forward(horse.m_146908_()).m_82490_(10.0D));
            }
            Vec3 direction = horizontal(npcRoutePoint.m_82546_(horse.m_20182_()));
            if (!waitingAtFormation && direction.m_82556_() > 0.01D) {
                desiredYaw = yaw(direction);
            }
        }

        /**
         * Encounter casts return to the throne: the boss to the throne itself and others to a
         * fixed offset from it. Owned casts go 4.2 blocks behind their online owner in the same
         * level, and the UUID hash parity picks left or right 2.4 blocks. Otherwise the horse
         * returns to the actor's last position.
         */
        private Vec3 formationPoint(LivingEntity actor) {
            if (encounterId != null) {
                return NewKingEncounterManager.encounter(encounterId).map(encounter ->
                        actor instanceof NewKingBossEntity
                                ? encounter.thronePosition()
                                : encounter.thronePosition().m_82520_(-4.0D, 0.0D, -1.5D))
                        .orElse(lastActorPosition);
            }
            if (ownerId != null) {
                ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(ownerId);
                if (owner != null && owner.m_9236_() == level) {
                    Vec3 ownerForward = forward(owner.m_146908_());
                    Vec3 side = new Vec3(-ownerForward.f_82481_, 0.0D, ownerForward.f_82479_);
                    double sideSign = (actorId.hashCode() & 1) == 0 ? 1.0D : -1.0D;
                    return owner.m_20182_().m_82546_(ownerForward.m_82490_(4.2D))
                            .m_82549_(side.m_82490_(sideSign * 2.4D));
                }
            }
            return lastActorPosition;
        }

        /**
         * Tries headings 32 degrees either side, picking at random when both are clear. If neither
         * is clear, an NPC blocked for more than 12 ticks swerves 70 degrees to a random side.
         */
        private void adjustAroundObstacle(LivingEntity actor, float yaw) {
            float left = yaw - 32.0F;
            float right = yaw + 32.0F;
            boolean leftClear = clearAhead(forward(left), 1.35D);
            boolean rightClear = clearAhead(forward(right), 1.35D);
            if (leftClear || rightClear) {
                desiredYaw = leftClear && rightClear
                        ? (actor.m_217043_().m_188499_() ? left : right)
                        : (leftClear ? left : right);
                return;
            }
            if (!playerControlled && blockedTicks > 12) {
                desiredYaw = yaw + (actor.m_217043_().m_188499_() ? 70.0F : -70.0F);
            }
        }

        /**
         * Checks ±70 then ±110 degrees, with the side order chosen at random, and takes the first
         * heading clear for 2.4 blocks along with a route point 10 blocks out. If none is clear,
         * the route point is cleared and tickNpcRoute falls back to straight ahead.
         */
        private void chooseEscapeRoute(LivingEntity actor, float yaw) {
            float[] offsets = actor.m_217043_().m_188499_()
                    ? new float[]{70.0F, -70.0F, 110.0F, -110.0F}
                    : new float[]{-70.0F, 70.0F, -110.0F, 110.0F};
            for (float offset : offsets) {
                float candidateYaw = yaw + offset;
                Vec3 direction = forward(candidateYaw);
                if (clearAhead(direction, 2.4D)) {
                    desiredYaw = candidateYaw;
                    npcRoutePoint = horse.m_20182_().m_82549_(direction.m_82490_(10.0D));
                    return;
                }
            }
            npcRoutePoint = null;
        }

        /**
         * Shifts the horse's box along the direction and slightly up. If that box hits blocks, it
         * retries the box raised by each whole step up to the bound from 5.0F, so a climbable
         * ledge does not count as blocked.
         */
        private boolean clearAhead(Vec3 direction, double distance) {
            AABB moved = horse.m_20191_().m_82386_(
                    direction.f_82479_ * distance, 0.10D, direction.f_82481_ * distance);
            if (!hasBlockCollision(moved)) {
                return true;
            }
            for (int step = 1; step <= Mth.m_14143_(5.0F); step++) {
                if (!hasBlockCollision(moved.m_82386_(0.0D, step, 0.0D))) {
                    return true;
                }
            }
            return false;
        }

        private boolean hasBlockCollision(AABB area) {
            return level.m_186434_(horse, area).iterator().hasNext();
        }

        /**
         * The remaining turn angle is scaled to 0–1 over 120 degrees, then mapped between each
         * mode's bounds. NPCs turn slightly faster than players.
         */
        private float turnRate(float turnAngle) {
            float slowed = Mth.m_14036_(turnAngle / 120.0F, 0.0F, 1.0F);
            return playerControlled
                    ? Mth.m_14179_(slowed, 3.8F, 6.6F)
                    : Mth.m_14179_(slowed, 4.2F, 7.0F);
        }

        /**
         * No slowdown up to 28 degrees. The multiplier then falls to 0.78 at 75 degrees, 0.47 at
         * 125 and 0.38 from 180.
         */
        private double turnSpeedMultiplier(float turnAngle) {
            if (turnAngle <= 28.0F) {
                return 1.0D;
            }
            if (turnAngle <= 75.0F) {
                return Mth.m_14139_((turnAngle - 28.0F) / 47.0F, 1.0D, 0.78D);
            }
            if (turnAngle <= 125.0F) {
                return Mth.m_14139_((turnAngle - 75.0F) / 50.0F, 0.78D, 0.47D);
            }
            return Mth.m_14139_(Mth.m_14036_((turnAngle - 125.0F) / 55.0F, 0.0F, 1.0F), 0.47D, 0.38D);
        }

        /**
         * Speeds up by at most 0.024 a tick and slows by at most 0.055. Going from the starting
         * 0.16 to 0.59 takes 18 ticks.
         */
        private double approachSpeed(double current, double target) {
            double change = target - current;
            double limit = change >= 0.0D ? 0.024D : 0.055D;
            return current + Mth.m_14008_(change, -limit, limit);
        }

        /**
         * Marks the charge line with 8 points, 1.4 blocks apart, out to 11.2 blocks along the
         * actor's facing, alternating between the two dust colours.
         */
        private void renderFormationWarning(LivingEntity actor) {
            Vec3 forward = forward(actor.m_146908_());
            for (int step = 1; step <= 8; step++) {
                Vec3 point = horse.m_20182_().m_82549_(forward.m_82490_(step * 1.4D));
                level.m_8767_(step % 2 == 0 ? IRON : DARK_GOLD,
                        point.f_82479_, point.f_82480_ + 0.12D, point.f_82481_,
                        2, 0.12D, 0.02D, 0.12D, 0.0D);
            }
        }

        /**
         * Players see their own facing. NPCs show the desired heading, from 2.5 to 11.25 blocks
         * out, with bright gold on every third step.
         */
        private void renderDirectionWarning(LivingEntity actor) {
            Vec3 direction = playerControlled
                    ? forward(actor.m_146908_()) : forward(desiredYaw);
            for (int step = 2; step <= 9; step++) {
                Vec3 point = horse.m_20182_().m_82549_(direction.m_82490_(step * 1.25D));
                level.m_8767_(step % 3 == 0 ? BRIGHT_GOLD : IRON,
                        point.f_82479_, point.f_82480_ + 0.08D, point.f_82481_,
                        1, 0.0D, 0.0D, 0.0D, 0.0D);
            }
        }

        /**
         * Spaces points evenly around a full circle: 56 points sit about 6.4 degrees apart.
         */
        private void ring(Vec3 center, double radius, int points, DustParticleOptions particle) {
            for (int index = 0; index < points; index++) {
                double angle = 6.2831855F * index / points;
                level.m_8767_(particle, center.f_82479_ + Math.cos(angle) * radius,
                        center.f_82480_, center.f_82481_ + Math.sin(angle) * radius,
                        1, 0.0D, 0.0D, 0.0D, 0.0D);
            }
        }

        /**
         * Looked up by UUID in the cast's own level each call, so it returns null once the actor
         * has left this level.
         */
        private LivingEntity actor() {
            Entity entity = level.m_8791_(actorId);
            return entity instanceof LivingEntity living ? living : null;
        }

        private LivingEntity living(UUID id) {
            Entity entity = level.m_8791_(id);
            return entity instanceof LivingEntity living ? living : null;
        }

        private void cleanup(boolean serverStopping) {
            cleanup(serverStopping, null);
        }

        /**
         * The cleaned flag makes a second call do nothing. The dismount runs inside
         * CLEANING_ACTORS so onMount lets it through. The boss warning is cleared only if it is
         * still the value start set. With serverStopping set, the lock mark, packets and effects
         * are skipped, but the encounter slot is released and the horse discarded either way.
         */
        private void cleanup(boolean serverStopping, LivingEntity actorHint) {
            if (cleaned) {
                return;
            }
            cleaned = true;
            LivingEntity actor = actorHint != null && actorId.equals(actorHint.m_20148_())
                    ? actorHint : actor();
            if (actor != null) {
                CLEANING_ACTORS.add(actorId);
                try {
                    if (actor.m_20202_() == horse) {
                        actor.m_8127_();
                    }
                } finally {
                    CLEANING_ACTORS.remove(actorId);
                }
                if (actor instanceof Mob mob) {
                    mob.m_21557_(originalNoAi);
                    mob.m_21561_(false);
                }
                if (actor instanceof NewKingBossEntity boss
                        && boss.getWarning() == 4) {
                    boss.setWarning(0);
                }
                actor.f_19789_ = 0.0F;
                actor.m_274367_(originalActorStepHeight);
                actor.m_20256_(Vec3.f_82478_);
                actor.f_19864_ = true;
                if (!serverStopping) {
                    MountedUltimateLock.markFinished(actor);
                }
                if (!serverStopping) {
                    if (actor instanceof ServerPlayer player) {
                        sync(player, IronCavalryStatePacket.State.END);
                    }
                    visual(IronCavalryVisualPacket.Visual.END, horse.m_20182_(), horse.m_146908_());
                }
            }
            if (encounterId != null) {
                NewKingEncounterManager.encounter(encounterId)
                        .ifPresent(encounter -> encounter.releaseMajor(actorId));
            }
            if (!horse.m_213877_()) {
                horse.m_30665_(false);
                horse.m_274367_(originalHorseStepHeight);
                if (!serverStopping) {
                    level.m_5594_(null, horse.m_20183_(), SoundEvents.f_11974_,
                            actor == null ? SoundSource.HOSTILE : soundSource(actor),
                            1.0F, 0.72F);
                    level.m_8767_(ParticleTypes.f_123759_, horse.m_20185_(), horse.m_20186_() + 0.7D, horse.m_20189_(),
                            22, 0.8D, 0.65D, 0.8D, 0.035D);
                    level.m_8767_(IRON, horse.m_20185_(), horse.m_20186_() + 0.65D, horse.m_20189_(),
                            28, 0.9D, 0.7D, 0.9D, 0.02D);
                    level.m_8767_(DARK_GOLD, horse.m_20185_(), horse.m_20186_() + 0.65D, horse.m_20189_(),
                            16, 0.75D, 0.6D, 0.75D, 0.02D);
                }
                horse.m_146870_();
            }
        }

        /**
         * Players and the king boss share the shorter cooldown, and every other NPC gets the
         * commander cooldown.
         */
        private static int cooldownTicks(LivingEntity actor) {
            return actor instanceof ServerPlayer || actor instanceof NewKingBossEntity
                    ? PLAYER_AND_KING_COOLDOWN_TICKS : COMMANDER_COOLDOWN_TICKS;
        }

        private void sync(ServerPlayer player, IronCavalryStatePacket.State state) {
            ModMessages.sendToPlayer(new IronCavalryStatePacket(state), player);
        }

        /**
         * The default seed mixes the actor's UUID hash with age, so clients can vary effects per
         * cast and per tick.
         */
        private void visual(IronCavalryVisualPacket.Visual visual, Vec3 position, float yaw) {
            visual(visual, position, yaw, actorId.hashCode() ^ age);
        }

        private void visual(IronCavalryVisualPacket.Visual visual,
                Vec3 position, float yaw, int seed) {
            // Sent to clients within 192 blocks of the position in this level's dimension,
            // carrying both entity ids so clients can find the rider and the horse.
            ModMessages.sendToAllAround(new IronCavalryVisualPacket(actorEntityId, horse.m_19879_(),
                    visual, position.f_82479_, position.f_82480_, position.f_82481_, yaw, seed),
                    level.m_46472_(), position.f_82479_, position.f_82480_, position.f_82481_, 192.0D);
        }
    }

    /**
     * Yaw 0 points along +Z and yaw 90 along -X, the same convention used for both horse and
     * rider.
     */
    private static Vec3 forward(float yaw) {
        double radians = Math.toRadians(yaw);
        return new Vec3(-Math.sin(radians), 0.0D, Math.cos(radians));
    }

    /**
     * Inverse of forward, so a direction built by forward maps back to the same heading. The
     * constant converts radians to degrees.
     */
    private static float yaw(Vec3 direction) {
        return (float) (Mth.m_14136_(direction.f_82481_, direction.f_82479_)
                * 57.2957763671875D) - 90.0F;
    }

    /**
     * Flattens the vector and normalises it, returning zero for near-zero vectors so a target
     * directly above or below yields no push instead of a bad direction.
     */
    private static Vec3 horizontal(Vec3 vector) {
        Vec3 horizontal = vector.m_82542_(1.0D, 0.0D, 1.0D);
        return horizontal.m_82556_() < 0.0001D ? Vec3.f_82478_ : horizontal.m_82541_();
    }

    private static double horizontalDistance(Vec3 first, Vec3 second) {
        double x = first.f_82479_ - second.f_82479_;
        double z = first.f_82481_ - second.f_82481_;
        return Math.sqrt(x * x + z * z);
    }
}
