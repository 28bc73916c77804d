/*
 * Applies the per-piece and full-set bonuses of the King's armor on the server. Every 20 ticks, a
 * worn crown refreshes KingConquestTracker with nearby living entities and gets back a conquered
 * count. That count scales attribute modifiers for the chestplate, leggings and boots and is
 * cached as percentages in persistent data. Separate hurt and fall listeners read those cached
 * values to cut damage, so they can lag the armor by up to one update. Full-set wearers also get
 * slow healing and an extra experience call, and entities marked as conquered take reduced damage.
 */
package com.example.mymod.kingarmor;

import com.example.mymod.ModDamageSources;
import com.example.mymod.MyMod;
import com.example.mymod.kingarmor.boss.ExpeditionLegionEntity;
import com.example.mymod.kingarmor.legion.LegionRelations;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerXpEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class KingsRegaliaEffectHandler {
    /**
     * Tick spacing between bonus updates; it also scales the heal timer, which counts updates, not
     * ticks.
     */
    private static final int UPDATE_INTERVAL = 20;
    /**
     * Persistent-data key counting updates toward the next full-set heal.
     */
    private static final String HEAL_TIMER_KEY = "mymod:kings_heal_timer";

    /**
     * Each piece's modifier has its own fixed UUID, so updateModifier can find and replace it on
     * later passes.
     */
    private static final UUID CHEST_ARMOR_UUID = UUID.fromString("a1b2c3d4-e5f6-4789-abcd-111111111111");
    private static final UUID CHEST_TOUGHNESS_UUID = UUID.fromString("b1c2d3e4-f5a6-4789-abcd-222222222222");
    private static final UUID LEGGINGS_ATTACK_UUID = UUID.fromString("c1d2e3f4-a5b6-4789-abcd-333333333333");
    private static final UUID BOOTS_KNOCKBACK_UUID = UUID.fromString("d1e2f3a4-b5c6-4789-abcd-444444444444");

    private KingsRegaliaEffectHandler() {
    }

    /**
     * Same four slot checks as KingsFullSetBonusHandler, but using m_150930_ on each stack instead
     * of comparing items with ==.
     */
    private static boolean isWearingFullKingsSet(Player player) {
        return player.m_150109_().f_35975_.get(3).m_150930_(MyMod.KINGS_CROWN.get())
                && player.m_150109_().f_35975_.get(2).m_150930_(MyMod.KINGS_CHESTPLATE.get())
                && player.m_150109_().f_35975_.get(1).m_150930_(MyMod.KINGS_LEGGINGS.get())
                && player.m_150109_().f_35975_.get(0).m_150930_(MyMod.KINGS_BOOTS.get());
    }

    @SubscribeEvent
    public static void onXpPickup(PlayerXpEvent.PickupXp event) {
        Player player = event.getEntity();
        ExperienceOrb orb = event.getOrb();
        if (isWearingFullKingsSet(player)) {
            // Only full-set wearers get this call with the orb's m_20801_ value; the event is left
            // uncancelled.
            player.m_6756_(orb.m_20801_());
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Returns unless this is the END phase, m_5776_ is false for the level and the player's
        // f_19797_ count is a multiple of 20, so the body runs once every 20 ticks.
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().m_5776_() || event.player.f_19797_ % UPDATE_INTERVAL != 0) {
            return;
        }

        Player player = event.player;
        Level level = player.m_9236_();
        BlockPos center = player.m_20183_();
        // This 30-block box is passed to the tracker separately from the search box, so it stays
        // 30 even when the full set widens the search to 40.
        AABB attrArea = new AABB(center).m_82400_(30.0D);
        int conquered = 0;

        if (player.m_150109_().f_35975_.get(3).m_150930_(MyMod.KINGS_CROWN.get())) {
            double radius = isWearingFullKingsSet(player) ? 40.0D : 30.0D;
            AABB area = new AABB(center).m_82400_(radius);
            List<LivingEntity> entities = level.m_45976_(LivingEntity.class, area);
            conquered = KingConquestTracker.refresh(player, entities, attrArea);
        } else {
            // Without the crown, this player is cleared as owner in the tracker and conquered
            // stays 0 for the piece updates below.
            KingConquestTracker.clearOwner(player.m_20148_());
        }

        // Each piece update runs every interval whether or not that piece is worn, so removing a
        // piece strips its modifiers and cached keys on the next pass.
        updateChestplate(player, conquered);
        updateLeggings(player, conquered);
        updateBoots(player, conquered);
        updateFullSetRecovery(player);
    }

    private static void updateChestplate(Player player, int conquered) {
        if (!player.m_150109_().f_35975_.get(2).m_150930_(MyMod.KINGS_CHESTPLATE.get())) {
            updateModifier(player.m_21051_(Attributes.f_22284_), CHEST_ARMOR_UUID, "KingChestArmor", 0.0D);
            updateModifier(player.m_21051_(Attributes.f_22285_), CHEST_TOUGHNESS_UUID, "KingChestToughness", 0.0D);
            player.getPersistentData().m_128473_("KingChestDR");
            return;
        }

        // Layers are conquered passed through Mth.m_14045_ with bounds 0 and 30. For example, 12
        // conquered gives +6 on the f_22284_ modifier and +12 on f_22285_, and stores 12 under
        // KingChestDR for onPlayerHurt.
        int layers = Mth.m_14045_(conquered, 0, 30);
        updateModifier(player.m_21051_(Attributes.f_22284_), CHEST_ARMOR_UUID, "KingChestArmor", layers * 0.5D);
        updateModifier(player.m_21051_(Attributes.f_22285_), CHEST_TOUGHNESS_UUID, "KingChestToughness", layers * 1.0D);
        // Writes only when the stored value differs.
        if (player.getPersistentData().m_128451_("KingChestDR") != layers) {
            player.getPersistentData().m_128405_("KingChestDR", layers);
        }
    }

    private static void updateLeggings(Player player, int conquered) {
        if (!player.m_150109_().f_35975_.get(1).m_150930_(MyMod.KINGS_LEGGINGS.get())) {
            updateModifier(player.m_21051_(Attributes.f_22281_), LEGGINGS_ATTACK_UUID, "KingLeggingsAttack", 0.0D);
            return;
        }

        // The bound here is 20, so the attack gain tops out at 20 * 0.5 = 10.
        int layers = Mth.m_14045_(conquered, 0, 20);
        updateModifier(player.m_21051_(Attributes.f_22281_), LEGGINGS_ATTACK_UUID, "KingLeggingsAttack", layers * 0.5D);
        // The 600-tick effect is added only when absent. Since this runs every 20 ticks, it is
        // re-added up to 20 ticks after it ends rather than refreshed each pass.
        if (!player.m_21023_(MobEffects.f_19606_)) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 600, 0, true, false));
        }
    }

    private static void updateBoots(Player player, int conquered) {
        if (!player.m_150109_().f_35975_.get(0).m_150930_(MyMod.KINGS_BOOTS.get())) {
            updateModifier(player.m_21051_(Attributes.f_22278_), BOOTS_KNOCKBACK_UUID, "KingBootsKnockback", 0.0D);
            player.getPersistentData().m_128473_("KingBootsFallDR");
            return;
        }

        int layers = Mth.m_14045_(conquered, 0, 20);
        updateModifier(player.m_21051_(Attributes.f_22278_), BOOTS_KNOCKBACK_UUID, "KingBootsKnockback", layers * 0.1D);
        // Each layer adds 5 percentage points of fall reduction on top of the base 50 in
        // onLivingFall, so 10 layers already reach 100.
        int fallDr = layers * 5;
        if (player.getPersistentData().m_128451_("KingBootsFallDR") != fallDr) {
            player.getPersistentData().m_128405_("KingBootsFallDR", fallDr);
        }
    }

    /**
     * Keeps one ADDITION modifier per UUID at the given value. A null attribute is skipped and an
     * equal value leaves the modifier untouched. Otherwise the old modifier is removed and a new
     * one added, unless the value is 0, which means removal only.
     */
    private static void updateModifier(AttributeInstance attribute, UUID id, String name, double value) {
        if (attribute == null) {
            return;
        }

        AttributeModifier existing = attribute.m_22111_(id);
        if (existing != null && Double.compare(existing.m_22218_(), value) == 0) {
            return;
        }
        if (existing != null) {
            attribute.m_22120_(id);
        }
        if (value != 0.0D) {
            attribute.m_22118_(new AttributeModifier(id, name, value, AttributeModifier.Operation.ADDITION));
        }
    }

    private static void updateFullSetRecovery(Player player) {
        if (!isWearingFullKingsSet(player)) {
            player.getPersistentData().m_128473_(HEAL_TIMER_KEY);
            return;
        }
        // While m_21223_ is at least m_21233_, the timer is neither advanced nor reset, so its
        // progress carries over.
        if (player.m_21223_() >= player.m_21233_()) {
            return;
        }

        // The timer advances one step per 20-tick update, so the 1.0 heal comes every 60 updates,
        // which is 1200 ticks.
        int timer = player.getPersistentData().m_128451_(HEAL_TIMER_KEY) + 1;
        if (timer >= 60) {
            player.m_5634_(1.0F);
            timer = 0;
        }
        player.getPersistentData().m_128405_(HEAL_TIMER_KEY, timer);
    }

    @SubscribeEvent
    public static void onPlayerHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        // Damage of type CELESTIAL_JUDGMENT and players without the chestplate skip the reduction.
        if (event.getSource().m_276093_(ModDamageSources.CELESTIAL_JUDGMENT)
                || !player.m_150109_().f_35975_.get(2).m_150930_(MyMod.KINGS_CHESTPLATE.get())) {
            return;
        }
        // Base 10% plus the cached layers, which updateChestplate keeps at most 30. For example,
        // 12 layers give 22%, turning 10 damage into 7.8.
        int totalReduction = 10 + player.getPersistentData().m_128451_("KingChestDR");
        event.setAmount(event.getAmount() * (1.0F - totalReduction / 100.0F));
    }

    @SubscribeEvent
    public static void onLivingFall(LivingFallEvent event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        if (!player.m_150109_().f_35975_.get(0).m_150930_(MyMod.KINGS_BOOTS.get())) {
            return;
        }

        // Base 50% plus the cached boot value; for example, 6 layers store 30, giving a reduction
        // of 0.8 and a multiplier of 0.2. From 10 layers the sum reaches 1.0 and falls deal
        // nothing; 20 layers give 1.5, which the m_14036_ call with bounds 0 and 1 limits.
        float reduction = 0.50F + player.getPersistentData().m_128451_("KingBootsFallDR") / 100.0F;
        event.setDamageMultiplier(1.0F - Mth.m_14036_(reduction, 0.0F, 1.0F));
    }

    @SubscribeEvent
    public static void onConqueredEntityHurt(LivingHurtEvent event) {
        LivingEntity target = event.getEntity();
        // Legion boss entities never get either reduction.
        if (target instanceof ExpeditionLegionEntity) {
            return;
        }
        if (LegionRelations.isGuard(target)) {
            Optional<UUID> ownerId = LegionRelations.ownerId(target);
            // Guards are cut to 75% only when the tracker says their own owner conquered them; a
            // guard without an owner id takes full damage.
            if (ownerId.isEmpty() || !KingConquestTracker.isConqueredBy(ownerId.get(), target)) {
                return;
            }
            event.setAmount(event.getAmount() * 0.75F);
            return;
        }

        // Non-guard monsters are excluded; other entities with a friendly conqueror take 65% of
        // the damage.
        if (target instanceof Monster || !KingConquestTracker.hasFriendlyConqueror(target)) {
            return;
        }
        event.setAmount(event.getAmount() * 0.65F);
    }
}
