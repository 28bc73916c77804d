/*
 * Keeps a per-player shield for the stasis armor set, stored as keys in the player's persistent
 * data. On each server end-of-tick pass it recomputes the maximum from worn pieces and active
 * attunements, counts down the broken and regeneration-delay timers, regenerates the shield,
 * applies effects at set thresholds and sends a snapshot to the client. On hurt, it takes a share
 * of the damage from the shield and lets the rest through, and emptying the shield starts a broken
 * state. Equipment changes and attunement refreshes resize the shield, and removing every piece
 * clears all keys.
 */
package com.example.mymod.stasisarmor;

import com.example.mymod.MyMod;
import com.example.mymod.YingJie.AdvancementHelper;
import com.example.mymod.codex.CodexEntries;
import com.example.mymod.codex.concept.ConceptDeconstructionService;
import com.example.mymod.combat.TrueDamageService;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.PlayerSyncTracker;
import com.example.mymod.networking.SyncStasisDataPacket;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEquipmentChangeEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class StasisArmorHandler {

    /**
     * The maximum shield is pieces times 25 plus active attunements times 20; for example, four
     * pieces and two attunements give 100 + 40 = 140.
     */
    private static final float SHIELD_PER_PIECE = 25f;
    private static final float SHIELD_PER_ATTUNEMENT = 20f;

    /**
     * Ticks after a hit before regeneration resumes; attunement 1 shortens the delay from 100 to
     * 80.
     */
    private static final int BASE_RESHAPE_SAFETY_TICKS = 100;
    private static final int CRYSTAL_RESHAPE_SAFETY_TICKS = 80;

    /**
     * Attunements 3 and 5 each add the bonus, so regeneration ranges from 0.5 to 1.0 per tick; at
     * 1.0, an empty 100 shield refills in 100 ticks.
     */
    private static final float BASE_RESHAPE_PER_TICK = 0.5f;
    private static final float ATTUNEMENT_RESHAPE_BONUS_PER_TICK = 0.25f;
    /**
     * A fraction of the maximum, so with max 140 attunement 6 adds 0.21 per tick.
     */
    private static final float MIRROR_WORLD_REGEN_PER_TICK = 0.0015f;

    /**
     * The presence of the max key is what both the tick handler and updateEquipmentState use to
     * tell whether shield data exists.
     */
    public static final String NBT_STASIS_CURRENT = "mymod:stasis_current";
    public static final String NBT_STASIS_MAX = "mymod:stasis_max";
    public static final String NBT_STASIS_BROKEN_TIMER = "mymod:stasis_broken_timer";
    public static final String NBT_STASIS_OOC_TIMER = "mymod:stasis_ooc_timer";
    public static final String NBT_STASIS_FIRST_HIT_PROT = "mymod:stasis_first_hit_prot";

    private static final String SYNC_CHANNEL = "stasis";
    private static final int PASSIVE_SYNC_INTERVAL = 5;

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // The early return guards the ServerPlayer cast below, so the logic runs once per tick in
        // the END phase only.
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().m_5776_()) return;
        ServerPlayer player = (ServerPlayer) event.player;
        CompoundTag data = player.getPersistentData();

        int count = getStasisArmorCount(player);
        if (count == 0) {
            // 即使没穿了，如果有残留数据也强行抹除，防止UI串台
            if (data.m_128441_(NBT_STASIS_MAX)) {
                clearStasisData(player);
                syncStasis(player);
            }
            return;
        }

        // The max is recomputed every tick, so attunement changes apply even without an equipment
        // event; it is written only when it differs from the stored value.
        float max = getMaxShield(player, count);
        if (data.m_128457_(NBT_STASIS_MAX) != max) data.m_128350_(NBT_STASIS_MAX, max);

        float current;
        // A missing current key means a fresh shield, which starts full.
        if (data.m_128441_(NBT_STASIS_CURRENT)) {
            current = data.m_128457_(NBT_STASIS_CURRENT);
        } else {
            current = max;
            data.m_128350_(NBT_STASIS_CURRENT, current);
        }
        // Clamps current when the max has shrunk since the last tick.
        if (current > max) {
            current = max;
            data.m_128350_(NBT_STASIS_CURRENT, current);
        }

        int brokenTimer = data.m_128451_(NBT_STASIS_BROKEN_TIMER);
        int oocTimer = data.m_128451_(NBT_STASIS_OOC_TIMER);

        // While broken, no regeneration happens; when the timer reaches zero, the shield snaps
        // back to full at once.
        if (brokenTimer > 0) {
            brokenTimer--;
            data.m_128405_(NBT_STASIS_BROKEN_TIMER, brokenTimer);
            if (brokenTimer <= 0) {
                current = max;
                data.m_128350_(NBT_STASIS_CURRENT, current);
                player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11736_, SoundSource.PLAYERS, 1.0F, 2.0F);
            }
        } else {
            if (current < max) {
                // The timer stops being stored once it hits zero, so it stays at 1 and the
                // pre-decrement makes this branch true every later tick; with 100 safety ticks,
                // the first regeneration happens on the 100th tick after the hit.
                if (--oocTimer <= 0) {
                    float regen = BASE_RESHAPE_PER_TICK;
                    if (hasAttunement(player, 3)) regen += ATTUNEMENT_RESHAPE_BONUS_PER_TICK;
                    if (hasAttunement(player, 5)) regen += ATTUNEMENT_RESHAPE_BONUS_PER_TICK;
                    current = Math.min(current + regen, max);
                    data.m_128350_(NBT_STASIS_CURRENT, current);
                } else data.m_128405_(NBT_STASIS_OOC_TIMER, oocTimer);
            } else if (oocTimer != 0) {
                data.m_128405_(NBT_STASIS_OOC_TIMER, 0);
            }

            // This regeneration ignores the delay timer and stacks with the base regeneration, but
            // an empty shield (current 0) gets none.
            if (hasAttunement(player, 6) && current > 0 && current < max) {
                current = Math.min(current + max * MIRROR_WORLD_REGEN_PER_TICK, max);
                data.m_128350_(NBT_STASIS_CURRENT, current);
            }
        }

        float hpPct = max > 0 ? current / max : 0;

        // Needs two or more pieces, a shield above 70% and no broken state; the 40-tick effect is
        // renewed every 20 ticks so it never lapses, and is added at once if it is missing.
        if (count >= 2 && hpPct > 0.7f && brokenTimer <= 0) {
            if (player.f_19797_ % 20 == 0 || !player.m_21023_(MobEffects.f_19607_)) {
                player.m_7292_(new MobEffectInstance(MobEffects.f_19607_, 40, 0, false, false));
            }
        }

        // The hpPct > 0 check excludes an empty shield; with three or more pieces below 30%, this
        // applies amplifier 1 of f_19596_ and spawns particles every 5 ticks.
        if (count >= 3 && hpPct > 0 && hpPct < 0.3f && brokenTimer <= 0) {
            if (player.f_19797_ % 20 == 0 || !player.m_21023_(MobEffects.f_19596_)) {
                player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 40, 1, false, false));
            }
            if (player.f_19797_ % 5 == 0) {
                player.m_284548_().m_8767_(ParticleTypes.f_175821_,
                        player.m_20185_(), player.m_20186_() + 1, player.m_20189_(), 3, 0.3, 0.5, 0.3, 0.01);
            }
        }

        // brokenTimer is zero whenever the shield is not broken, so outside the broken state this
        // syncs every tick and while broken only every 5 ticks; syncStasis still drops unchanged
        // snapshots.
        if (player.f_19797_ % PASSIVE_SYNC_INTERVAL == 0 || brokenTimer == 0) {
            syncStasis(player);
        }
    }

    @SubscribeEvent
    public static void onEquipmentChange(LivingEquipmentChangeEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (event.getSlot().m_20743_() == EquipmentSlot.Type.ARMOR) updateEquipmentState(player);
    }

    /**
     * HIGH priority makes the shield cut the amount before normal-priority listeners read it.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onPlayerHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // True damage skips the shield entirely and does not restart the regeneration delay.
        if (TrueDamageService.isTrueDamage(event.getSource())) return;
        int count = getStasisArmorCount(player);
        if (count == 0) return;

        CompoundTag data = player.getPersistentData();
        float damage = event.getAmount();
        // Every other hit restarts the delay, even while broken or empty.
        data.m_128405_(NBT_STASIS_OOC_TIMER, getReshapeSafetyTicks(player));

        int brokenTimer = data.m_128451_(NBT_STASIS_BROKEN_TIMER);
        // While broken, damage passes in full, except that with the full set the first hit with a
        // non-null m_7639_ after a break is cut to 20% and the flag is cleared.
        if (brokenTimer > 0) {
            if (count == 4 && data.m_128471_(NBT_STASIS_FIRST_HIT_PROT) && event.getSource().m_7639_() != null) {
                event.setAmount(damage * 0.2f);
                data.m_128379_(NBT_STASIS_FIRST_HIT_PROT, false);
                player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11983_, SoundSource.PLAYERS, 1.0F, 0.5F);
            }
            return;
        }

        float max = getMaxShield(player, count);
        float current = data.m_128441_(NBT_STASIS_CURRENT) ? data.m_128457_(NBT_STASIS_CURRENT) : max;

        // An empty but unbroken shield lets the whole hit through.
        if (current <= 0) return;

        float hpPct = current / max;
        float ratio = 0f;
        // The absorbed share falls in tiers; for example, at hpPct 0.6 the ratio is 0.75 without
        // attunement 2 and 0.90 with it.
        float absoluteRejectionThreshold = hasAttunement(player, 2) ? 0.5f : 0.7f;
        if (hpPct >= absoluteRejectionThreshold) ratio = 0.90f;
        else if (hpPct >= 0.4f) ratio = 0.75f;
        else if (hpPct >= 0.2f) ratio = 0.60f;
        else ratio = 0.50f;

        if (hasAttunement(player, 4)) ratio = Math.min(0.95f, ratio + 0.05f);

        float shieldDmg = damage * ratio;
        float leak = damage - shieldDmg;

        // With damage 20 and ratio 0.9, shieldDmg is 18 and leak is 2; if current is 10, the 8
        // overflow raises leak to 10 and breaks the shield, and current exactly equal to shieldDmg
        // also breaks it.
        if (current <= shieldDmg) {
            float overflow = shieldDmg - current;
            leak += overflow;
            current = 0;
            triggerStasisBreak(player, count);
        } else {
            current -= shieldDmg;
            player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_144245_, SoundSource.PLAYERS, 1.0F, 0.5F + hpPct);
        }

        data.m_128350_(NBT_STASIS_CURRENT, current);
        event.setAmount(leak);
        syncStasis(player);
    }

    /**
     * Starts a 240-tick broken state; the full set also calls m_21219_, applies f_19617_ for 200
     * ticks, arms the first-hit reduction and awards the advancement once.
     */
    private static void triggerStasisBreak(ServerPlayer player, int count) {
        CompoundTag data = player.getPersistentData();
        data.m_128405_(NBT_STASIS_BROKEN_TIMER, 240);
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11983_, SoundSource.PLAYERS, 1.0F, 0.8F);
        if (count == 4) {
            player.m_21219_();
            player.m_7292_(new MobEffectInstance(MobEffects.f_19617_, 200, 1, false, false));
            data.m_128379_(NBT_STASIS_FIRST_HIT_PROT, true);
            if (!AdvancementHelper.hasAdvancement(player, "knock_of_reality")) {
                AdvancementHelper.awardAdvancement(player, "knock_of_reality");
            }
        }
    }

    /**
     * Counts matching items slot by slot, giving 0 to 4.
     */
    public static int getStasisArmorCount(Player p) {
        int c = 0;
        if (p.m_6844_(EquipmentSlot.HEAD).m_41720_() == MyMod.STASIS_CROWN.get()) c++;
        if (p.m_6844_(EquipmentSlot.CHEST).m_41720_() == MyMod.STASIS_CHESTPLATE.get()) c++;
        if (p.m_6844_(EquipmentSlot.LEGS).m_41720_() == MyMod.STASIS_LEGGINGSS.get()) c++;
        if (p.m_6844_(EquipmentSlot.FEET).m_41720_() == MyMod.STASIS_BOOTS.get()) c++;
        return c;
    }

    /**
     * Afterwards, both handlers treat the player as having a fresh shield.
     */
    private static void clearStasisData(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        data.m_128473_(NBT_STASIS_CURRENT);
        data.m_128473_(NBT_STASIS_MAX);
        data.m_128473_(NBT_STASIS_BROKEN_TIMER);
        data.m_128473_(NBT_STASIS_OOC_TIMER);
        data.m_128473_(NBT_STASIS_FIRST_HIT_PROT);
    }

    /**
     * Adding a piece raises the max but not current; current is clamped down, and an old max of
     * zero or below counts as a first equip, which fills the shield.
     */
    private static void updateEquipmentState(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        int count = getStasisArmorCount(player);
        if (count == 0) {
            if (!data.m_128441_(NBT_STASIS_MAX)) return;
            clearStasisData(player);
            syncStasis(player);
            return;
        }
        float max = getMaxShield(player, count);
        float oldMax = data.m_128457_(NBT_STASIS_MAX);
        float current = data.m_128441_(NBT_STASIS_CURRENT) ? Math.min(data.m_128457_(NBT_STASIS_CURRENT), max) : max;
        if (oldMax <= 0) current = max;
        data.m_128350_(NBT_STASIS_MAX, max);
        data.m_128350_(NBT_STASIS_CURRENT, current);

        if (count == 4 && !AdvancementHelper.hasAdvancement(player, "drawing_a_prison")) {
            AdvancementHelper.awardAdvancement(player, "drawing_a_prison");
        }
        syncStasis(player);
    }

    /**
     * The packet goes out only when PlayerSyncTracker reports that the snapshot for this player
     * and channel has changed.
     */
    private static void syncStasis(ServerPlayer p) {
        CompoundTag data = p.getPersistentData();
        StasisSnapshot snapshot = new StasisSnapshot(
                data.m_128457_(NBT_STASIS_CURRENT),
                data.m_128457_(NBT_STASIS_MAX),
                data.m_128451_(NBT_STASIS_BROKEN_TIMER)
        );
        if (PlayerSyncTracker.changed(p.m_20148_(), SYNC_CHANNEL, snapshot)) {
            ModMessages.sendToPlayer(new SyncStasisDataPacket(snapshot.current(), snapshot.max(), snapshot.brokenTimer()), p);
        }
    }

    private record StasisSnapshot(float current, float max, int brokenTimer) {}

    /**
     * Attunement changes take the same path as an equipment change.
     */
    public static void refreshAttunement(ServerPlayer player) {
        updateEquipmentState(player);
    }

    private static float getMaxShield(Player player, int armorCount) {
        // Passes 6, which matches the highest attunement index checked in this class.
        int attunements = ConceptDeconstructionService.activeCount(player, CodexEntries.STASIS_SET.entryId(), 6);
        return armorCount * SHIELD_PER_PIECE + attunements * SHIELD_PER_ATTUNEMENT;
    }

    private static int getReshapeSafetyTicks(Player player) {
        return hasAttunement(player, 1) ? CRYSTAL_RESHAPE_SAFETY_TICKS : BASE_RESHAPE_SAFETY_TICKS;
    }

    private static boolean hasAttunement(Player player, int index) {
        return ConceptDeconstructionService.active(player, CodexEntries.STASIS_SET.entryId(), index);
    }
}
