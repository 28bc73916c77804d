/*
 * Lets a player wearing the Strong Sailor helmet hold breath longer, and grants a short repeating
 * effect while the m_20072_ check holds. onLivingBreathe keeps a reserve of up to 100 extra air
 * ticks in the player's persistent data. It refills the reserve to 100 whenever the player can
 * both breathe and refill air. While the player cannot breathe, it spends one reserve tick in
 * place of normal air loss. onPlayerTick re-applies the effect on the server before it runs out.
 */
package com.example.mymod.adventurer.armor;

import com.example.mymod.MyMod;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingBreatheEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class StrongSailorHelmetHandler {
    private static final String EXTRA_AIR_KEY = "fantasyweapons:strong_sailor_extra_air";
    private static final int EXTRA_AIR_TICKS = 100;
    private static final int STRENGTH_DURATION_TICKS = 10;

    private StrongSailorHelmetHandler() {}

    @SubscribeEvent
    public static void onLivingBreathe(LivingBreatheEvent event) {
        if (!(event.getEntity() instanceof Player player) || !isWearingHelmet(player)) {
            return;
        }

        CompoundTag data = player.getPersistentData();
        if (event.canBreathe() && event.canRefillAir()) {
            // Writing only when the value differs avoids rewriting the tag on every normal breath.
            if (data.m_128451_(EXTRA_AIR_KEY) != EXTRA_AIR_TICKS) {
                data.m_128405_(EXTRA_AIR_KEY, EXTRA_AIR_TICKS);
            }
            return;
        }

        if (!event.canBreathe()) {
            // Tag type 3 is an int tag; a missing value means a full reserve
            int extraAirTicks = data.m_128425_(EXTRA_AIR_KEY, 3)
                    ? Math.max(0, Math.min(EXTRA_AIR_TICKS, data.m_128451_(EXTRA_AIR_KEY)))
                    : EXTRA_AIR_TICKS;
            // Starting at 100, each breathless event zeroes consumption and stores 99, 98 and so
            // on; at 0 normal air loss resumes. If the player can breathe but cannot refill, the
            // reserve is neither refilled nor spent.
            if (extraAirTicks > 0) {
                event.setConsumeAirAmount(0);
                data.m_128405_(EXTRA_AIR_KEY, extraAirTicks - 1);
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase == TickEvent.Phase.END && !event.player.m_9236_().f_46443_ && isWearingHelmet(event.player) && event.player.m_20072_()) {
            MobEffectInstance strength = event.player.m_21124_(MobEffects.f_19600_);
            // Re-applied when no instance exists, when its m_19564_ is below 1, or when it is 1
            // and m_19557_ is 5 or less; an instance above 1 is left alone.
            if (strength == null || strength.m_19564_() < 1 || strength.m_19564_() == 1 && strength.m_19557_() <= 5) {
                // The arguments give 10 ticks at amplifier 1, ambient, with particles hidden and
                // the icon shown.
                event.player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 10, 1, true, false, true));
            }
        }
    }

    private static boolean isWearingHelmet(Player player) {
        return player.m_6844_(EquipmentSlot.HEAD).m_150930_((Item)MyMod.STRONG_SAILOR_HELMET.get());
    }
}
