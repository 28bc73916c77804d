/*
 * Puts a 40-tick effect on a living entity that hurts a server-side player wearing the Staggering
 * leggings, subject to a random roll and a cooldown. The cooldown is an absolute game-time
 * deadline kept in the player's data through PlayerDataAccess. It is read before the roll and
 * written only after the effect lands.
 */
package com.example.mymod.adventurer.armor;

import com.example.mymod.MyMod;
import com.example.mymod.playerdata.PlayerDataAccess;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class StaggeringLeggingsHandler {
    private static final String COOLDOWN_TIMER = "staggering_leggings_cooldown";
    private static final int COOLDOWN_TICKS = 100;
    private static final int SLOWNESS_TICKS = 40;
    private static final float TRIGGER_CHANCE = 0.4F;

    private StaggeringLeggingsHandler() {}

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof Player player) || player.m_9236_().f_46443_) {
            return;
        }

        Entity attackerEntity = event.getSource().m_7639_();
        if (!(attackerEntity instanceof LivingEntity attacker) || attacker == player) {
            return;
        }

        if (!player.m_6844_(EquipmentSlot.LEGS).m_150930_((Item)MyMod.STAGGERING_LEGGINGS.get())) {
            return;
        }

        // A trigger at tick 1000 stores 1100, so hits before tick 1100 are ignored; with no stored
        // data the deadline falls back to 0 and never blocks.
        long gameTime = player.m_9236_().m_46467_();
        long cooldownUntil = PlayerDataAccess.get(player).map(data -> data.getSkillTimer(COOLDOWN_TIMER)).orElse(0L);
        // Only a roll below 0.4 lets the effect fire; the cooldown is checked first, so no roll
        // matters while it runs.
        if (gameTime < cooldownUntil || player.m_217043_().m_188501_() >= 0.4F) {
            return;
        }

        attacker.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 0));
        // The cooldown is stamped only after a successful trigger, so a failed roll leaves the
        // player free to trigger on the very next hit.
        PlayerDataAccess.update(player, data -> data.setSkillTimer(COOLDOWN_TIMER, gameTime + 100L), false);
    }
}
