/*
 * Rescues a player from a lethal hit when the item in armor slot 2 is the unyielding chestplate:
 * the damage is cancelled, a sound plays, a short absorption effect is granted and a cooldown
 * starts. The cooldown is stored in the player's persistent data as an absolute world game time,
 * and it is only written when the rescue fires.
 */
package com.example.mymod.EffectHandler;

import com.example.mymod.MyMod;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class UnyieldingChestplateEffectHandler {

    /**
     * 6000 ticks at 20 ticks per second; it is added to the current game time to give the stored
     * expiry tick.
     */
    private static final int COOLDOWN_TICKS = 20 * 60 * 5; // 5-minute cooldown
    private static final int ABSORPTION_DURATION = 20 * 5; // 5 seconds of absorption

    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent event) {
        if (!(event.getEntity() instanceof Player)) {
            return;
        }

        Player player = (Player) event.getEntity();


        // The slot must hold a non-empty stack, and that stack's item must be the registered
        // chestplate; any other chest item never triggers the save.
        if (player.m_150109_().m_36052_(2).m_41619_() || player.m_150109_().m_36052_(2).m_41720_() != MyMod.UNYIELDING_CHESTPLATE.get()) {
            return;
        }


        CompoundTag persistentData = player.getPersistentData();
        String cooldownKey = "UnyieldingChestplateCooldown";
        // The cooldown is compared against this world tick counter.
        long currentTime = player.m_9236_().m_46467_();

        if (persistentData.m_128441_(cooldownKey)) {
            long cooldownEnd = persistentData.m_128454_(cooldownKey);
            // With a stored expiry of 12000, a hit at tick 11999 returns here, and a hit at tick
            // 12000 can trigger the save again.
            if (currentTime < cooldownEnd) {

                return;
            }
        }


        // Absorption is counted as well as health: 4 health plus 2 absorption gives 6, so a
        // 6-point hit triggers and a 5.9-point hit does not.
        float effectiveHealth = player.m_21223_() + player.m_6103_();


        // A lethal hit is cancelled and replaced by a short absorption buff
        if (event.getAmount() >= effectiveHealth) {

            event.setCanceled(true);


            // Passing a null player makes the sound audible to everyone nearby, including the
            // player, at the player's block position.
            player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12513_, player.m_5720_(), 1.0F, 1.0F);


            // Amplifier 1 is level II, with the ambient and visible flags both false.
            player.m_7292_(new MobEffectInstance(MobEffects.f_19617_, ABSORPTION_DURATION, 1, false, false));
            persistentData.m_128356_(cooldownKey, currentTime + COOLDOWN_TICKS);
        }
    }
}
