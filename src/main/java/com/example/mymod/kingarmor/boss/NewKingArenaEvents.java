/*
 * Connects Forge server events to the boss arena systems. At the end of each server tick it drives
 * the encounter, epilogue and throne-room managers. Combat handlers cancel or scale attacks,
 * damage, knockback, effects, drops and experience for encounter members and court NPCs. World
 * handlers lock the arena dimension against travel, building, fluids, pistons, explosions and
 * certain items, except where an encounter allows it. A player's armor is saved in onLivingHurt
 * and written back in onLivingDamage through the shared snapshot map. That map is also emptied on
 * dimension change, logout and server stop.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.ModDamageSources;
import com.example.mymod.MyMod;
import com.example.mymod.combat.TrueDamageService;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.level.PistonEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class NewKingArenaEvents {
    // Armor taken before damage in an encounter and put back afterwards, so arena hits cost no durability.
    private static final Map<UUID, EnumMap<EquipmentSlot, ItemStack>> ARMOR_DURABILITY_SNAPSHOTS = new HashMap<>();

    /**
     * Every member is static, so the private constructor keeps the class from being instantiated.
     */
    private NewKingArenaEvents() {
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // ServerTickEvent fires in both START and END phases, so filtering on END makes each
        // manager tick once per server tick, in the order encounter, epilogue, then throne room.
        if (event.phase == TickEvent.Phase.END) {
            NewKingEncounterManager.tick(event.getServer());
            EmberThroneEpilogueManager.tick(event.getServer());
            EmberThroneRoomManager.tick(event.getServer());
        }
    }

    /**
     * Runs at HIGHEST priority, so an attack canceled here stops later listeners that don't
     * receive canceled events.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingAttack(LivingAttackEvent event) {
        LivingEntity target = event.getEntity();
        Entity attacker = event.getSource().m_7639_();
        // Attacks between court allies, or where either side is an NPC owned by the epilogue
        // manager, never land. A player striking such an NPC is first reported to onFriendlyTap,
        // then canceled like the rest.
        if (EmberThroneEpilogueManager.areCourtAllies(attacker, target)
                || EmberThroneEpilogueManager.ownsNpc(target)
                || EmberThroneEpilogueManager.ownsNpc(attacker)) {
            if (attacker instanceof ServerPlayer player && EmberThroneEpilogueManager.ownsNpc(target)) {
                EmberThroneEpilogueManager.onFriendlyTap(player, target);
            }
            event.setCanceled(true);
            return;
        }
        Optional<NewKingEncounter> targetEncounter = NewKingEncounterManager.encounter(target);
        // While the target's encounter is in a phase whose protectsCombatants() is true, every
        // attack on that target is canceled, whoever the attacker is.
        if (targetEncounter.isPresent() && targetEncounter.get().phase().protectsCombatants()) {
            event.setCanceled(true);
            return;
        }
        // Two faction members only spare each other when sameEncounter says they share an
        // encounter; members of different encounters can still fight.
        if (attacker instanceof BossFactionEntity && target instanceof BossFactionEntity
                && NewKingCombatRules.sameEncounter(attacker, target)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingHurt(LivingHurtEvent event) {
        LivingEntity target = event.getEntity();
        // Returning here also skips the armor snapshot below, so a canceled hurt leaves nothing to
        // restore.
        if (EmberThroneEpilogueManager.areCourtAllies(event.getSource().m_7639_(), target)) {
            event.setCanceled(true);
            return;
        }
        // The snapshot is taken for any hit on a player in an encounter, whatever the source. If
        // no damage event follows, the entry stays until the next hurt overwrites it or a
        // dimension change, logout or server stop removes it.
        if (target instanceof ServerPlayer player && NewKingEncounterManager.encounter(player).isPresent()) {
            EnumMap<EquipmentSlot, ItemStack> snapshot = new EnumMap<>(EquipmentSlot.class);
            for (EquipmentSlot slot : new EquipmentSlot[]{
                    EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
                snapshot.put(slot, player.m_6844_(slot).m_41777_());
            }
            ARMOR_DURABILITY_SNAPSHOTS.put(player.m_20148_(), snapshot);
        }
        LivingEntity attacker = event.getSource().m_7639_() instanceof LivingEntity living ? living : null;
        if (target instanceof NewKingBossEntity boss) {
            NewKingEncounterManager.encounter(boss).ifPresent(encounter -> {
                if (attacker != null) {
                    // Contribution is recorded before the war-stomp return below, so hits that are
                    // deferred or re-applied still credit the attacker.
                    encounter.recordContributionFrom(attacker);
                }
                // When war stomp is re-applying damage it deferred, the reductions, the
                // reinforcement roll and the deferral check are all skipped, so that pass keeps
                // its amount.
                if (NewKingWarStompAbility.isApplyingDeferredDamage(boss)) {
                    return;
                }
                if (!TrueDamageService.isTrueDamage(event.getSource())) {
                    // Chest reduction is 0.1 plus 0.01 per conquest layer, capped at 0.4 from 30
                    // layers on. Each living champion then multiplies the damage by 0.8. For
                    // example, 10 layers and 2 champions turn 100 into 100 × 0.8 × 0.64 = 51.2.
                    // Meteor protection cuts that to 15.36, unless m_276093_ matches the source to
                    // OCHOKOCHI_TOLL. True damage skips all of these factors.
                    float chestReduction = Math.min(0.4f, 0.1f + boss.getConquestLayers() * 0.01f);
                    int livingChampions = encounter.livingChampionCount();
                    float damage = event.getAmount() * (1.0f - chestReduction);
                    damage *= (float) Math.pow(0.8, livingChampions);
                    if (NewKingAbilityRuntime.hasMeteorProtection(boss) && !event.getSource().m_276093_(ModDamageSources.OCHOKOCHI_TOLL)) {
                        damage *= 0.3f;
                    }
                    event.setAmount(Math.max(0f, damage));
                }
                // Each hit from a living attacker during an active combat phase has a 10% chance
                // (a random draw below 0.1f) to schedule a reinforcement.
                if (attacker != null && encounter.phase().isCombatActive() && boss.m_217043_().m_188501_() < 0.1f) {
                    encounter.scheduleReinforcement();
                }
                if (NewKingWarStompAbility.deferDamage(boss, event)) {
                    return;
                }
            });
        } else if (target instanceof OldKingdomLegionEntity legion) {
            NewKingEncounterManager.encounter(legion).ifPresent(encounter -> {
                if (attacker != null) {
                    encounter.recordContributionFrom(attacker);
                }
                NewKingBossEntity legionBoss = encounter.boss();
                // Soldiers whose m_20280_ value from their boss is at most 1600 take 25% less
                // damage. This happens before the ability defenses, so the factors multiply.
                if (legionBoss != null && legionBoss.m_20280_(legion) <= 1_600.0D) {
                    event.setAmount(event.getAmount() * 0.75f);
                }
                // True damage and OCHOKOCHI_TOLL bypass the ability defenses. Meteor protection
                // (×0.3) wins over super armor (×0.7), and super armor does nothing while
                // IronCavalryHandler reports the legion active. For example, 20 damage near the
                // boss with super armor becomes 20 × 0.75 × 0.7 = 10.5.
                boolean bypassAbilityDefense = TrueDamageService.isTrueDamage(event.getSource())
                        || event.getSource().m_276093_(ModDamageSources.OCHOKOCHI_TOLL);
                if (!bypassAbilityDefense) {
                    if (NewKingAbilityRuntime.hasMeteorProtection(legion)) {
                        event.setAmount(event.getAmount() * 0.3f);
                    } else if (NewKingAbilityRuntime.hasSuperArmor(legion)
                            && !IronCavalryHandler.isActive(legion)) {
                        event.setAmount(event.getAmount() * 0.7f);
                    }
                }
                // Only hits that still deal damage after the reductions, from a participant or its
                // summon, can trigger tryHuguanEscape.
                if (attacker != null
                        && event.getAmount() > 0.0f
                        && NewKingCombatRules.isParticipantOrSummon(attacker, encounter.participantIds())) {
                    NewKingChampionAbilityRuntime.tryHuguanEscape(legion, attacker);
                }
            });
        }
        // When the boss attacks anything, including players, each living champion adds 20% and a
        // living JINJUN soldier adds another 20%. Without a tracked encounter, the counts come
        // from the boss's own champion and army mask bits. For example, 3 champions plus JINJUN
        // give 1.8, so 10 damage becomes 18.
        if (attacker instanceof NewKingBossEntity boss) {
            NewKingEncounter encounter = NewKingEncounterManager.encounter(boss).orElse(null);
            int championCount = encounter == null
                    ? Integer.bitCount(boss.getChampionMask())
                    : encounter.livingChampionCount();
            float multiplier = 1.0f + championCount * 0.20f;
            boolean hasJinjun = encounter == null
                    ? (boss.getArmyMask() & OldKingdomLegionKind.JINJUN.bit()) != 0
                    : encounter.livingSoldierCount(OldKingdomLegionKind.JINJUN) > 0;
            if (hasJinjun) {
                multiplier += 0.20f;
            }
            event.setAmount(event.getAmount() * multiplier);
        }
    }

    /**
     * Vanilla wears down armor between the hurt and damage events. Running last and writing the
     * saved stacks back here undoes that wear. remove() makes each snapshot usable only once.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDamage(LivingDamageEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            EnumMap<EquipmentSlot, ItemStack> snapshot = ARMOR_DURABILITY_SNAPSHOTS.remove(player.m_20148_());
            if (snapshot == null) {
                return;
            }
            snapshot.forEach(player::m_8061_);
            // Called once after all four slots are written, rather than once per slot.
            player.f_36095_.m_38946_();
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onKnockback(LivingKnockBackEvent event) {
        if (!(event.getEntity() instanceof BossFactionEntity)) {
            return;
        }
        // Ordinary soldiers keep full knockback; only champions, bosses and other faction entities
        // are dampened.
        if (event.getEntity() instanceof OldKingdomLegionEntity legion && !legion.isChampion()) {
            return;
        }
        // Super armor keeps 10% of the knockback strength, otherwise 35% is kept. For example, a
        // strength of 0.4 becomes 0.04 or 0.14.
        if (NewKingAbilityRuntime.hasSuperArmor(event.getEntity())) {
            event.setStrength(event.getStrength() * 0.10f);
        } else {
            event.setStrength(event.getStrength() * 0.35f);
        }
    }

    @SubscribeEvent
    public static void onEffectApplicable(MobEffectEvent.Applicable event) {
        if (!(event.getEntity() instanceof BossFactionEntity) || event.getEffectInstance() == null) {
            return;
        }
        // Faction entities reject this one effect through a DENY result; all other effects apply
        // normally.
        if (event.getEffectInstance().m_19544_() == MobEffects.f_19620_) {
            event.setResult(Event.Result.DENY);
        }
    }

    /**
     * Runs at LOWEST priority, after other death listeners have had their turn.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity instanceof ServerPlayer player
                && player.m_9236_().m_46472_().equals(NewKingArena.DIMENSION)
                && event.getSource().m_7639_() instanceof NewKingBossEntity) {
            // An arena player killed by the boss is recorded here even when the death is canceled
            // just below.
            EmberThroneEpilogueManager.recordOchokochiDeath(player);
        }
        if (entity instanceof ServerPlayer player
                && player.m_9236_().m_46472_().equals(NewKingArena.DIMENSION)) {
            // The epilogue manager is asked first; because of ||, the encounter manager only sees
            // deaths the epilogue did not claim. A claimed death is canceled, and the return also
            // skips the war-stomp kill count below.
            if (EmberThroneEpilogueManager.handleArenaDeath(player)
                    || NewKingEncounterManager.handleArenaDeath(player)) {
                event.setCanceled(true);
                return;
            }
        }
        if (event.getSource().m_7639_() instanceof NewKingBossEntity boss) {
            NewKingWarStompAbility.onKill(boss);
        }
        if (entity instanceof NewKingBossEntity boss) {
            NewKingEncounterManager.encounter(boss).ifPresent(encounter -> {
                // Credit goes to the participant that creditedParticipantId maps the killer to. It
                // is null when the killer is not a living entity or maps to no one.
                UUID credited = event.getSource().m_7639_() instanceof LivingEntity living
                        ? encounter.creditedParticipantId(living).orElse(null)
                        : null;
                encounter.onBossKilled(boss, credited);
            });
        } else if (entity instanceof OldKingdomLegionEntity legion) {
            NewKingEncounterManager.encounter(legion).ifPresent(encounter -> {
                UUID credited = event.getSource().m_7639_() instanceof LivingEntity living
                        ? encounter.creditedParticipantId(living).orElse(null)
                        : null;
                // A celestial rift clear needs a credited kill by a ServerPlayer holding
                // CUSTOM_SWORD in either the m_21205_ or m_21206_ slot.
                if (credited != null
                        && event.getSource().m_7639_() instanceof ServerPlayer attacker
                        && (attacker.m_21205_().m_150930_(MyMod.CUSTOM_SWORD.get())
                        || attacker.m_21206_().m_150930_(MyMod.CUSTOM_SWORD.get()))) {
                    EmberThroneEpilogueManager.recordCelestialRiftClear(attacker);
                }
                if (legion.isChampion()) {
                    encounter.onChampionDeath(legion, credited);
                } else {
                    encounter.onSoldierDeath(legion);
                }
                // The player-faction check is separate from credit, so a kill can count for the
                // faction even when no participant is credited.
                if (isPlayerFactionKill(encounter, event.getSource())) {
                    encounter.recordPlayerFactionKill();
                }
            });
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDrops(LivingDropsEvent event) {
        // The operators group as A || (B && C): faction entities lose their drops in every
        // dimension, and any other non-player loses them inside the arena. Players keep their
        // drops everywhere.
        if (event.getEntity() instanceof BossFactionEntity
                || event.getEntity().m_9236_().m_46472_().equals(NewKingArena.DIMENSION)
                && !(event.getEntity() instanceof Player)) {
            event.getDrops().clear();
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onExperienceDrop(LivingExperienceDropEvent event) {
        if (event.getEntity().m_9236_().m_46472_().equals(NewKingArena.DIMENSION)
                && !(event.getEntity() instanceof Player)) {
            event.setDroppedExperience(0);
        }
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // When m_5776_ is true the handler does nothing, so only the server side gates joins.
        if (event.getLevel().m_5776_()) {
            return;
        }
        UUID encounterId;
        if (event.getEntity() instanceof BossFactionEntity faction) {
            encounterId = faction.getEncounterId();
        } else if (event.getEntity() instanceof ExpeditionLegionEntity expedition) {
            encounterId = expedition.getEncounterId();
        } else {
            return;
        }
        // A faction or expedition entity whose id matches neither a live encounter nor an epilogue
        // session is canceled and never enters the level.
        if (NewKingEncounterManager.encounter(encounterId).isEmpty()
                && !EmberThroneEpilogueManager.isSessionId(encounterId)) {
            event.setCanceled(true);
        }
    }

    private static boolean isPlayerFactionKill(NewKingEncounter encounter, DamageSource source) {
        Entity causing = source.m_7639_();
        Entity direct = source.m_7640_();
        // Expedition kills are excluded first, whether made directly or through a projectile whose
        // m_19749_ owner is an expedition entity. This holds even if the team ids would match.
        if (causing instanceof ExpeditionLegionEntity) {
            return false;
        }
        if (direct instanceof Projectile projectile
                && projectile.m_19749_() instanceof ExpeditionLegionEntity) {
            return false;
        }
        // The kill counts when either the causing entity or the direct entity carries a team id
        // equal to this encounter's id.
        return EmberThroneTeamRules.teamId(causing)
                .filter(encounter.id()::equals)
                .isPresent()
                || EmberThroneTeamRules.teamId(direct)
                .filter(encounter.id()::equals)
                .isPresent();
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // The throne-room manager always sees the login, but encounter recovery only runs when
            // epilogue recovery returns false. Respawn uses the same order below.
            EmberThroneRoomManager.onLogin(player);
            if (!EmberThroneEpilogueManager.recoverPlayer(player)) {
                NewKingEncounterManager.recoverPlayer(player);
            }
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player
                && !EmberThroneEpilogueManager.recoverPlayer(player)) {
            NewKingEncounterManager.recoverPlayer(player);
        }
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Drops any pending snapshot so stacks saved in one dimension are never written back after
        // moving to another.
        ARMOR_DURABILITY_SNAPSHOTS.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            ARMOR_DURABILITY_SNAPSHOTS.remove(player.m_20148_());
            EmberThroneEpilogueManager.onLogout(player);
            EmberThroneRoomManager.onLogout(player);
        }
    }

    @SubscribeEvent
    public static void onTravel(EntityTravelToDimensionEvent event) {
        Entity entity = event.getEntity();
        if (!(entity instanceof Player)) {
            return;
        }
        // Transfers either manager has authorized pass. Any other player travel into or out of the
        // arena is canceled, while non-player entities are not restricted here.
        if (NewKingEncounterManager.isAuthorizedTransfer(entity.m_20148_())
                || EmberThroneEpilogueManager.isAuthorizedTransfer(entity.m_20148_())) {
            return;
        }
        if (entity.m_9236_().m_46472_().equals(NewKingArena.DIMENSION)
                || event.getDimension().equals(NewKingArena.DIMENSION)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !level.m_46472_().equals(NewKingArena.DIMENSION)) {
            return;
        }
        NewKingEncounter encounter = NewKingEncounterManager.encounterAt(level, event.getPos()).orElse(null);
        // Only blocks an encounter registered as player-placed can be broken, and
        // removePlayerPlacedBlock unregisters them. Breaks at positions with no encounter are
        // always canceled.
        if (encounter == null || !encounter.removePlayerPlacedBlock(event.getPos())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !level.m_46472_().equals(NewKingArena.DIMENSION)) {
            return;
        }
        if (event.getEntity() instanceof ServerPlayer player) {
            // Only players in an encounter may place blocks, and each position is registered so
            // they can break it later. Multi-place events register every replaced snapshot's
            // position.
            NewKingEncounterManager.encounter(player).ifPresentOrElse(encounter -> {
                if (event instanceof BlockEvent.EntityMultiPlaceEvent multi) {
                    multi.getReplacedBlockSnapshots().forEach(
                            snapshot -> encounter.registerPlayerPlacedBlock(snapshot.getPos()));
                } else {
                    encounter.registerPlayerPlacedBlock(event.getPos());
                }
            }, () -> event.setCanceled(true));
        } else {
            // Placement by non-players, or with no entity at all, is always canceled in the arena.
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onFluidPlace(BlockEvent.FluidPlaceBlockEvent event) {
        if (event.getLevel() instanceof ServerLevel level
                && level.m_46472_().equals(NewKingArena.DIMENSION)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onPistonMove(PistonEvent.Pre event) {
        if (event.getLevel() instanceof ServerLevel level
                && level.m_46472_().equals(NewKingArena.DIMENSION)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onExplosion(ExplosionEvent.Detonate event) {
        if (event.getLevel() instanceof ServerLevel level
                && level.m_46472_().equals(NewKingArena.DIMENSION)) {
            // Explosions still go off and hurt entities, but emptying the affected block list
            // leaves the arena's blocks intact.
            event.getAffectedBlocks().clear();
        }
    }

    @SubscribeEvent
    public static void onUseBlockItem(PlayerInteractEvent.RightClickBlock event) {
        if (!event.getLevel().m_46472_().equals(NewKingArena.DIMENSION)) {
            return;
        }
        Item item = event.getItemStack().m_41720_();
        // Bucket items and the two listed items are refused when used on a block.
        // onUseRestrictedItem repeats the same check for use without a block.
        if (item instanceof BucketItem || item == Items.f_42613_
                || item == Items.f_42729_) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onInteractWithCourt(PlayerInteractEvent.EntityInteract event) {
        // EntityInteract fires once per hand, so limiting it to the main hand keeps the epilogue
        // from handling one click twice.
        if (event.getEntity() instanceof ServerPlayer
                && event.getHand() == InteractionHand.MAIN_HAND
                && EmberThroneEpilogueManager.interact(
                        (ServerPlayer) event.getEntity(), event.getTarget())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    @SubscribeEvent
    public static void onUseRestrictedItem(PlayerInteractEvent.RightClickItem event) {
        if (!event.getLevel().m_46472_().equals(NewKingArena.DIMENSION)) {
            return;
        }
        Item item = event.getItemStack().m_41720_();
        if (item instanceof BucketItem || item == Items.f_42613_
                || item == Items.f_42729_) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Snapshots are cleared before the encounters stop, so none outlives the server.
        ARMOR_DURABILITY_SNAPSHOTS.clear();
        NewKingEncounterManager.stopAll(event.getServer());
    }
}
