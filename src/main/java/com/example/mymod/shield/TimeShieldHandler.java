/*
 * Adds server-side effects for a player using a TimeShieldItem, through three Forge event handlers
 * that share one static field. A shield block records the blocked amount, and the next hurt event
 * reads and clears it, so the two events must fire in that order for the value to reach the
 * reflection. While the player is blocking with the shield, being hurt heals them and repairs
 * their armour on a 120-tick cooldown, and reflects damage to the attacker and nearby monsters.
 * With the shield in the offhand, damage that would leave the player alive but under 30% of max
 * health grants effects on a 1200-tick cooldown. Cooldowns are game-time stamps kept in the
 * player's persistent data.
 */
package com.example.mymod.shield;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.ShieldBlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TimeShieldHandler {

    private static final String STASIS_COOLDOWN = "time_stasisCooldown";
    private static final String GUARDIAN_COOLDOWN = "guardian_lightCooldown";

    /**
     * Carries the blocked amount from onShieldBlock to the next onLivingHurt; it is one static
     * value for the whole process, not one per player.
     */
    private static float blockedDamage;

    private TimeShieldHandler() {}

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onShieldBlock(ShieldBlockEvent event) {
        if (event.getEntity() instanceof Player && !event.getEntity().m_9236_().f_46443_) blockedDamage = event.getBlockedDamage();
    }

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        float blocked = blockedDamage;
        // Cleared on every hurt event, for any entity and before any check, so an old blocked
        // amount is not added to a later hit.
        blockedDamage = 0.0F;
        if (!(event.getEntity() instanceof Player player) || player.m_9236_().f_46443_) return;
        if (!player.m_21254_() || !(player.m_21211_().m_41720_() instanceof TimeShieldItem)) return;
        long time = player.m_9236_().m_46467_();
        CompoundTag data = player.getPersistentData();

        // CompoundTag.getLong returns 0 for a missing key, so the first trigger needs a game time
        // of at least 120; after that it fires at most once per 120 ticks.
        if (time >= data.m_128454_(STASIS_COOLDOWN) + 120) {
            player.m_5634_(2.0F);
            if (player.m_36324_().m_38721_()) player.m_36324_().m_38707_(2, 2.0F);
            repairArmor(player, 4);
            data.m_128356_(STASIS_COOLDOWN, time);
        }

        if (!event.getSource().m_276093_(DamageTypes.f_268440_) && event.getSource().m_7639_() instanceof LivingEntity attacker) {
            // For example, 6 damage taken plus 4 blocked gives 10, so the attacker takes 5 and
            // each other monster within 4 blocks takes about 1.67.
            float reflected = event.getAmount() + blocked;
            attacker.m_6469_(player.m_269291_().m_269374_(player), reflected / 2.0F);
            attacker.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 200, 0));
            attacker.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 200, 0));

            List<LivingEntity> nearbyMonsters = player.m_9236_().m_6443_(LivingEntity.class, player.m_20191_().m_82400_(4.0), entity -> entity != attacker && entity instanceof Monster);
            for (LivingEntity monster : nearbyMonsters) monster.m_6469_(player.m_269291_().m_269374_(player), reflected / 6.0F);
        }
    }

    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent event) {
        if (!(event.getEntity() instanceof Player player) || player.m_9236_().f_46443_) return;
        if (!(player.m_6844_(EquipmentSlot.OFFHAND).m_41720_() instanceof TimeShieldItem)) return;

        // Health plus absorption minus incoming damage: with 10 health, no absorption, 5 damage
        // and 20 max health, the result 5 is above 0 and below 6, so the effects apply.
        float projected = player.m_21223_() + player.m_6103_() - event.getAmount();
        if (projected <= 0.0F || projected >= player.m_21233_() * 0.3F) return;
        long time = player.m_9236_().m_46467_();
        CompoundTag data = player.getPersistentData();
        if (time < data.m_128454_(GUARDIAN_COOLDOWN) + 1200) return;

        player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 200, 3));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19617_, 400, 4));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 60, 3));
        if (player.m_36324_().m_38721_()) player.m_36324_().m_38707_(2, 2.0F);
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12521_, SoundSource.PLAYERS, 1.0F, 1.0F);
        data.m_128356_(GUARDIAN_COOLDOWN, time);
    }

    private static void repairArmor(Player player, int amount) {
        for (ItemStack armor : player.m_6168_()) {
            if (!armor.m_41768_()) continue;
            // Lowers the damage value by the amount, clamped at 0 so the stored damage never goes
            // negative.
            armor.m_41721_(Math.max(0, armor.m_41773_() - amount));
        }
    }
}
