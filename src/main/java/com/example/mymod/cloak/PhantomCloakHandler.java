/*
 * Server-side event handlers give a player carrying a PhantomCloak a timed stance, entered by
 * releasing a long enough crouch or automatically when attacked. The stance is stored as an end
 * tick in the player's persistent data. fullActivate sets that end tick, bumps a stance serial,
 * notifies nearby clients and spawns a silverfish decoy that draws nearby hostile mobs onto itself
 * and bursts into slowness when killed. While the stance lasts the player gets movement effects,
 * evasion, halved damage and reduced visibility, with extras gated on attunement levels read
 * through ConceptDeconstructionService. At attunement 6 the first damaging hit of each stance
 * either breaks armor or, on a kill, resets both cooldowns, with a one-tick delayed check linking
 * the damage and death events.
 */
package com.example.mymod.cloak;

import com.example.mymod.codex.concept.ConceptDeconstructionService;
import com.example.mymod.server.DelayedTaskScheduler;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Silverfish;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class PhantomCloakHandler {
    /**
     * Persistent-data keys. The fantasyweapons: ones serve the once-per-stance hit and the armor
     * break, and the mymod: ones hold the stance end, crouch start and the two cooldowns as
     * game-tick values.
     */
    private static final String STANCE_SERIAL = "fantasyweapons:cloak_stance_serial";
    private static final String C6_CONSUMED_SERIAL = "fantasyweapons:cloak_c6_consumed_serial";
    private static final String ARMOR_BREAK_EXPIRES = "fantasyweapons:cloak_armor_break_expires";
    private static final String C6_PENDING_TARGET = "fantasyweapons:cloak_c6_pending_target";
    private static final String C6_PENDING_SERIAL = "fantasyweapons:cloak_c6_pending_serial";
    /**
     * A fixed UUID lets the armor modifier be found, refreshed and removed later on the same
     * attribute.
     */
    private static final UUID ARMOR_BREAK_ID = UUID.fromString("94d22a3f-8f8c-4720-9df8-28ec83ed9419");

    private static final String STANCE_END_TICK = "mymod:cloak_stance_end";
    private static final String SNEAK_START_TICK = "mymod:cloak_sneak_start";
    private static final String COOLDOWN_A = "mymod:cloak_cd_a";
    private static final String COOLDOWN_B = "mymod:cloak_cd_b";

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick, in the END phase, and only on the server, which is what makes the
        // cast to ServerPlayer below hold.
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().m_5776_()) return;

        ServerPlayer player = (ServerPlayer) event.player;
        CompoundTag data = player.getPersistentData();

        // Without the cloak a recorded crouch start is dropped, so a crouch begun while unequipped
        // cannot trigger the stance later.
        if (!hasCloak(player)) {
            data.m_128473_(SNEAK_START_TICK);
            return;
        }

        long currentTime = player.m_9236_().m_46467_();

        // 1. CROUCH DURATION CHECK
        if (player.m_6144_()) {
            // Only the first tick of a crouch is recorded; later ticks keep the original start so
            // the held time keeps growing.
            if (!data.m_128441_(SNEAK_START_TICK)) {
                data.m_128356_(SNEAK_START_TICK, currentTime);
            }
        } else {
            if (data.m_128441_(SNEAK_START_TICK)) {
                long startTime = data.m_128454_(SNEAK_START_TICK);
                // The crouch must be held 30 ticks, or 10 with attunement 2, and the stance fires
                // on release rather than while still crouching.
                int sneakRequirement = hasAttunement(player, 2) ? 10 : 30;

                // Class A: Evasive Step (Base 10s CD, 8s CD with attunement 2)
                if (currentTime - startTime >= sneakRequirement && currentTime >= data.m_128454_(COOLDOWN_A)) {
                    // Example: crouch at tick 1000, release at 1035 without attunement 2. Since 35
                    // >= 30, and if 1035 has reached the stored cooldown, the stance runs until
                    // 1195 and the next Evasive Step is allowed from tick 1235.
                    fullActivate(player, 160);
                    data.m_128356_(COOLDOWN_A, currentTime + (hasAttunement(player, 2) ? 160 : 200));
                }
                // Cleared whether or not the stance fired, so a crouch that was too short starts
                // over from zero.
                data.m_128473_(SNEAK_START_TICK); // Reset on stop crouching
            }
        }

        // 2. PASSIVE STANCE EFFECTS (While In Stance)
        if (isInStance(player)) {
            // Each effect lasts 10 ticks and is reapplied every tick, so it ends within half a
            // second after the stance end tick passes.
            player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 10, 2, false, false, true)); // Speed III
            player.m_7292_(new MobEffectInstance(MobEffects.f_19609_, 10, 0, false, false, true)); // Invisibility

            if (hasAttunement(player, 5)) {
                player.m_7292_(new MobEffectInstance(MobEffects.f_19603_, 10, 1, false, false, true)); // Jump Boost II
            }
        }
    }

    // ==========================================
    // ACTIVE ABILITY CLASS B & PASSIVE CLASS A: TAKING ATTACK LOGIC
    // ==========================================
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingAttack(LivingAttackEvent event) {
        // Highest priority lets the evasion roll cancel the attack before lower-priority listeners
        // see it.
        if (!(event.getEntity() instanceof Player player) || player.m_9236_().m_5776_()) return;
        if (!hasCloak(player)) return;

        // Evasion needs attunement 1: 25% in stance, otherwise 17.5% with attunement 3 or 15%.
        // Example: out of stance with attunements 1 and 3, a roll of 0.16 is below 0.175 and the
        // attack is cancelled.
        float chance = 0.0f;
        if (hasAttunement(player, 1)) {
            if (isInStance(player)) chance = 0.25f;
            else chance = hasAttunement(player, 3) ? 0.175f : 0.15f;
        }

        // Passive A: chance to evade the incoming attack entirely
        if (chance > 0 && player.m_217043_().m_188501_() < chance) {
            event.setCanceled(true);
            player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11887_, SoundSource.PLAYERS, 1.0f, 2.0f);
            ((ServerLevel)player.m_9236_()).m_8767_(ParticleTypes.f_123771_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 5, 0.2, 0.5, 0.2, 0.05);
            return; // Evaded
        }

        // Class B: Mirage Dodge Fallback
        long currentTime = player.m_9236_().m_46467_();
        CompoundTag data = player.getPersistentData();
        // An attack that was not evaded enters a 60-tick stance when Mirage Dodge is off cooldown,
        // with the next one allowed 400 ticks later, or 300 with attunement 4. The attack itself
        // still goes through.
        if (currentTime >= data.m_128454_(COOLDOWN_B)) {
            fullActivate((ServerPlayer) player, 60);
            data.m_128356_(COOLDOWN_B, currentTime + (hasAttunement(player, 4) ? 300 : 400));
        }
    }

    // ==========================================
    // PASSIVE ABILITY C1: DAMAGE REDUCTION
    // ==========================================
    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof Player player) || player.m_9236_().m_5776_()) return;

        // C1: Take 50% less damage while in stance
        if (hasCloak(player) && isInStance(player) && hasAttunement(player, 1)) {
            // Example: 8 incoming damage becomes 4. This runs at default priority, so later
            // listeners may still change the amount.
            event.setAmount(event.getAmount() * 0.5f);
        }
    }

    // ==========================================
    // CLASS B: AI MOB TARGETING (INVISIBILITY)
    // ==========================================
    @SubscribeEvent
    public static void onVisibilityCheck(LivingEvent.LivingVisibilityEvent event) {
        if (event.getEntity() instanceof Player player) {
            if (hasCloak(player) && isInStance(player)) {
                // Multiplies the player's visibility factor, so mobs need to be far closer before
                // they notice a player in stance.
                event.modifyVisibility(0.01); // Base mobs to lose tracking
            }
        }
    }

    /**
     * The end tick is overwritten, not extended, so a 60-tick activation during a 160-tick stance
     * can shorten it. The serial wraps back to 1 on overflow so it stays positive, which
     * onCloakAttack relies on to tell an activated stance from none.
     */
    private static void fullActivate(ServerPlayer player, int duration) {
        long currentTime = player.m_9236_().m_46467_();
        player.getPersistentData().m_128356_(STANCE_END_TICK, currentTime + duration);
        int serial = player.getPersistentData().m_128451_(STANCE_SERIAL) + 1;
        player.getPersistentData().m_128405_(STANCE_SERIAL, serial <= 0 ? 1 : serial);

        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12052_, SoundSource.PLAYERS, 1.0f, 1.0f);

        // Trigger Visual Effect
        com.example.mymod.networking.ModMessages.sendToAllAround(
                new com.example.mymod.networking.TriggerAfterimageEffectPacket(player.m_19879_(), duration),
                player.m_9236_().m_46472_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), 64.0);

        // Spawn Server-Side Decoy
        spawnDecoy(player);
    }

    /**
     * The decoy is a real silverfish added to the level. Its lifetime is a fixed 160 ticks
     * whatever duration the stance got, and clients receive its id and its owner's id so they can
     * draw the trail.
     */
    private static void spawnDecoy(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        Silverfish decoy = EntityType.f_20523_.m_20615_(level);

        if (decoy != null) {
            decoy.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_());

            AttributeInstance maxHealth = decoy.m_21051_(Attributes.f_22276_);
            if (maxHealth != null) maxHealth.m_22100_(20.0D);
            decoy.m_21153_(20.0F);

            decoy.m_20225_(true);
            decoy.m_6842_(true);
            decoy.m_21557_(true);
            // onDecoyDrops and onDecoyHurt recognise the decoy by this tag.
            decoy.getPersistentData().m_128379_("mymod:is_decoy", true);

            decoy.m_7292_(new MobEffectInstance(MobEffects.f_19609_, 200, 0, false, false));
            decoy.m_7292_(new MobEffectInstance(MobEffects.f_19607_, 200, 0, false, false));

            // Force add to level
            level.m_7967_(decoy);

            // Aggro nearby mobs to the decoy so they attack it
            AABB searchArea = decoy.m_20191_().m_82400_(12.0D);
            // Only living mobs that implement Enemy within 12 blocks of the decoy's box are
            // retargeted; other mobs keep their current targets.
            level.m_6443_(Mob.class, searchArea, mob -> mob != decoy && mob instanceof Enemy && mob.m_6084_())
                    .forEach(mob -> mob.m_6710_(decoy));

            // --- NETWORKING GHOST TRAIL SYNC ---
            // Tell the clients what to animate.
            com.example.mymod.networking.ModMessages.sendToAllAround(
                    new com.example.mymod.networking.SyncDecoyPacket(decoy.m_19879_(), player.m_19879_(), 160, false),
                    level.m_46472_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), 128.0D);

            // Despawn decoy after base duration (8s)
            DelayedTaskScheduler.scheduleTask(160L, () -> {
                // Skipped if the decoy already burst or was otherwise removed, so the removal
                // packet is sent at most once per decoy.
                if (decoy.m_6084_()) {
                    com.example.mymod.networking.ModMessages.sendToAllAround(
                            new com.example.mymod.networking.SyncDecoyPacket(decoy.m_19879_(), 0, 0, true),
                            level.m_46472_(), decoy.m_20185_(), decoy.m_20186_(), decoy.m_20189_(), 128.0D);
                    decoy.m_146870_();
                }
            });
        }
    }

    // --- NO LOOT ON DECOY ---
    @SubscribeEvent
    public static void onDecoyDrops(LivingDropsEvent event) {
        // Cancelling the drops keeps a killed decoy from leaving loot.
        if (event.getEntity().getPersistentData().m_128471_("mymod:is_decoy")) {
            event.setCanceled(true);
        }
    }

    // --- DECOY BURST ON DEATH ---
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDecoyHurt(LivingHurtEvent event) {
        // Lowest priority means the check uses the damage after other listeners have adjusted it.
        // Example: a decoy with 20 health taking 25 gives -5, so the burst runs; taking 5 leaves
        // 15 and the hit applies normally.
        if (event.getEntity().getPersistentData().m_128471_("mymod:is_decoy")) {
            LivingEntity decoy = event.getEntity();
            float damage = event.getAmount();

            // Trigger burst sequence if it's about to die
            if (decoy.m_21223_() - damage <= 0) {
                AABB area = decoy.m_20191_().m_82400_(4.0D);
                // Players are excluded, so neither the owner nor other players are slowed by the
                // burst.
                List<LivingEntity> targets = decoy.m_9236_().m_6443_(LivingEntity.class, area,
                        e -> e != decoy && e.m_6084_() && !(e instanceof Player));

                // Apply Slowness III for 5 seconds
                for (LivingEntity target : targets) {
                    target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 100, 2));
                }

                // Burst sound and client sync
                decoy.m_9236_().m_5594_(null, decoy.m_20183_(), SoundEvents.f_11983_, SoundSource.HOSTILE,
                        1.0f, 1.5f);
                if (!decoy.m_9236_().f_46443_) {
                    com.example.mymod.networking.ModMessages.sendToAllAround(
                            new com.example.mymod.networking.SyncDecoyPacket(decoy.m_19879_(), 0, 0, true),
                            decoy.m_9236_().m_46472_(), decoy.m_20185_(), decoy.m_20186_(), decoy.m_20189_(), 128.0D);
                }

                // Do not actually damage the decoy (prevent death animations)
                decoy.m_146870_();
                // The event is cancelled after the discard, so the lethal damage never applies and
                // no death handling follows.
                event.setCanceled(true);
            }
        }
    }

    // ==========================================
    // CLASS C6 HELPERS: KILL + ARMOR BREAK
    // ==========================================
    private static boolean hasCloak(Player player) {
        // Scans two of the inventory's stack lists for any PhantomCloak; a cloak held anywhere
        // else does not count.
        for (ItemStack s : player.m_150109_().f_35974_)
            if (s.m_41720_() instanceof PhantomCloak)
                return true;
        for (ItemStack s : player.m_150109_().f_35976_)
            if (s.m_41720_() instanceof PhantomCloak)
                return true;
        return false;
    }

    public static boolean isInStance(Player player) {
        // The comparison is strict, so the stance is already over on the end tick itself.
        return player.getPersistentData().m_128454_(STANCE_END_TICK) > player.m_9236_().m_46467_();
    }

    /**
     * Lowest priority means the amount compared with the target's health is the final damage after
     * other listeners.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onCloakAttack(LivingDamageEvent event) {
        if (event.getEntity().m_9236_().m_5776_() || event.getAmount() <= 0.0f)
            return;
        if (!(event.getSource().m_7639_() instanceof ServerPlayer player))
            return;
        if (!hasCloak(player) || !isInStance(player) || !hasAttunement(player, 6))
            return;

        CompoundTag attackerData = player.getPersistentData();
        int serial = attackerData.m_128451_(STANCE_SERIAL);
        // The consumed serial marks the stance whose bonus is spent, so only the first damaging
        // hit per activation counts, even when that hit kills.
        if (serial <= 0 || attackerData.m_128451_(C6_CONSUMED_SERIAL) == serial)
            return;
        attackerData.m_128405_(C6_CONSUMED_SERIAL, serial);

        LivingEntity target = event.getEntity();
        // Example: 5 damage on a target with 12 health breaks its armor at once, while 15 damage
        // is treated as a possible kill and resolved on the next tick.
        if (event.getAmount() < target.m_21223_()) {
            applyArmorBreak(target);
            return;
        }

        // Lethal hit: remember the target and check one tick later whether it actually died.
        attackerData.m_128362_(C6_PENDING_TARGET, target.m_20148_());
        attackerData.m_128405_(C6_PENDING_SERIAL, serial);
        // One tick later, the task stops if a newer lethal hit replaced the pending record or
        // onCloakKill already cleared it. Otherwise a surviving target gets the armor break and
        // the record is dropped.
        DelayedTaskScheduler.scheduleTask(1L, () -> {
            CompoundTag data = player.getPersistentData();
            if (data.m_128451_(C6_PENDING_SERIAL) != serial
                    || !data.m_128403_(C6_PENDING_TARGET)
                    || !data.m_128342_(C6_PENDING_TARGET).equals(target.m_20148_()))
                return;

            // Target survived the hit; apply the armor break instead.
            if (target.m_6084_())
                applyArmorBreak(target);
            clearPendingKill(data);
        });
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onCloakKill(LivingDeathEvent event) {
        if (event.getEntity().m_9236_().m_5776_()
                || !(event.getSource().m_7639_() instanceof ServerPlayer player))
            return;
        CompoundTag data = player.getPersistentData();
        // Only the death of the entity recorded by onCloakAttack counts; deaths from other hits
        // leave the pending record for the delayed check.
        if (!data.m_128403_(C6_PENDING_TARGET)
                || !data.m_128342_(C6_PENDING_TARGET).equals(event.getEntity().m_20148_()))
            return;

        long now = player.m_9236_().m_46467_();
        // Setting both cooldowns to the current tick makes Evasive Step and Mirage Dodge usable at
        // once, since both checks accept currentTime >= cooldown.
        data.m_128356_(COOLDOWN_A, now);
        data.m_128356_(COOLDOWN_B, now);
        clearPendingKill(data);
        ((ServerLevel) player.m_9236_()).m_8767_(ParticleTypes.f_123760_,
                player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 24, 0.35, 0.65, 0.35, 0.08);
    }

    @SubscribeEvent
    public static void onArmorBreakTick(LivingEvent.LivingTickEvent event) {
        LivingEntity target = event.getEntity();
        if (target.m_9236_().m_5776_())
            return;

        CompoundTag data = target.getPersistentData();
        if (!data.m_128441_(ARMOR_BREAK_EXPIRES))
            return;

        AttributeInstance armor = target.m_21051_(Attributes.f_22284_);
        // Once expired, both the modifier and the key are removed. Before then the modifier is
        // re-added whenever it is missing, so the expiry key alone decides how long the break
        // lasts.
        if (target.m_9236_().m_46467_() >= data.m_128454_(ARMOR_BREAK_EXPIRES)) {
            if (armor != null)
                armor.m_22120_(ARMOR_BREAK_ID);
            data.m_128473_(ARMOR_BREAK_EXPIRES);
        } else if (armor != null && armor.m_22111_(ARMOR_BREAK_ID) == null) {
            addArmorBreakModifier(armor);
        }
    }

    private static void applyArmorBreak(LivingEntity target) {
        AttributeInstance armor = target.m_21051_(Attributes.f_22284_);
        if (armor == null)
            return;

        // Removing first lets a repeated break refresh the modifier and restart the 120-tick timer
        // instead of adding a second copy under the same UUID.
        armor.m_22120_(ARMOR_BREAK_ID);
        addArmorBreakModifier(armor);
        target.getPersistentData().m_128356_(ARMOR_BREAK_EXPIRES, target.m_9236_().m_46467_() + 120L);
    }

    private static void addArmorBreakModifier(AttributeInstance armor) {
        // A flat -6 is added to the armor attribute for as long as the modifier stays.
        armor.m_22118_(new AttributeModifier(
                ARMOR_BREAK_ID, "Phantom Cloak Unknowable Armor Break",
                -6.0D, AttributeModifier.Operation.ADDITION));
    }

    private static void clearPendingKill(CompoundTag data) {
        data.m_128473_(C6_PENDING_TARGET);
        data.m_128473_(C6_PENDING_SERIAL);
    }

    /**
     * Each call asks the service again under the phantom_cloak id, so attunement changes take
     * effect on the next check.
     */
    private static boolean hasAttunement(Player player, int attunement) {
        return ConceptDeconstructionService.active(player, "fantasyweapons:phantom_cloak", attunement);
    }
}
