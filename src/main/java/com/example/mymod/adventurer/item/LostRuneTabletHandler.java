/*
 * Every 20 ticks at the end phase, checks whether a player carries a Lost Rune Tablet in either of
 * two inventory lists and drives a per-player timer stored through PlayerDataAccess. The first
 * check with the tablet only arms the timer one interval ahead. Once game time reaches that point,
 * one of five effects is picked at random and applied for 60 seconds, and the timer is armed
 * again. Losing the tablet clears the timer, so picking it up again restarts the full wait.
 */
package com.example.mymod.adventurer.item;

import com.example.mymod.MyMod;
import com.example.mymod.playerdata.PlayerDataAccess;

import java.util.List;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Grants a random effect every 60 seconds to players carrying the Lost Rune Tablet.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LostRuneTabletHandler {
    /**
     * A stored value of 0 means no timer is armed.
     */
    private static final String NEXT_EFFECT_TIMER = "lost_rune_tablet_next_effect";
    /**
     * 20 ticks per second times 60 gives 1200 ticks.
     */
    private static final int EFFECT_INTERVAL_TICKS = 20 * 60;
    private static final int EFFECT_DURATION_TICKS = 20 * 60;
    private static final List<MobEffect> EFFECTS = List.of(
            MobEffects.f_19596_,
            MobEffects.f_19605_,
            MobEffects.f_19597_,
            MobEffects.f_19608_,
            MobEffects.f_19606_
    );

    private LostRuneTabletHandler() {
    }

    /**
     * Grant random effects on the server every 60 seconds while the tablet is carried.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        Player player = event.player;
        if (event.phase != TickEvent.Phase.END || player.m_9236_().f_46443_ || player.f_19797_ % 20 != 0) {
            return;
        }
        boolean hasTablet = hasTablet(player);
        // The tablet check and game time are taken once per check and captured by the lambda; if
        // PlayerDataAccess yields no data, no timer work happens.
        long gameTime = player.m_9236_().m_46467_();
        PlayerDataAccess.get(player).ifPresent(playerData -> {
        long nextEffectAt = playerData.getSkillTimer(NEXT_EFFECT_TIMER);
        if (!hasTablet) {
            if (nextEffectAt != 0L) {
                playerData.clearSkillTimer(NEXT_EFFECT_TIMER);
            }
            return;
        }
        if (nextEffectAt == 0L) {
            playerData.setSkillTimer(NEXT_EFFECT_TIMER, gameTime + EFFECT_INTERVAL_TICKS);
            return;
        }
        // Because checks happen only every 20 ticks, the effect can fire up to 19 ticks after
        // nextEffectAt; the next deadline is measured from the firing time, not from nextEffectAt.
        if (gameTime < nextEffectAt) {
            return;
        }
        MobEffect effect = EFFECTS.get(player.m_217043_().m_188503_(EFFECTS.size()));
        // Amplifier 0 is the effect's lowest level.
        player.m_7292_(new MobEffectInstance(effect, EFFECT_DURATION_TICKS, 0, false, true, true));
        playerData.setSkillTimer(NEXT_EFFECT_TIMER, gameTime + EFFECT_INTERVAL_TICKS);
        });
    }

    /**
     * Check whether the player carries at least one Lost Rune Tablet.
     */
    private static boolean hasTablet(Player player) {
        // Checks two inventory lists in turn and returns on the first match.
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (stack.m_150930_(MyMod.LOST_RUNE_TABLET.get())) {
                return true;
            }
        }
        for (ItemStack stack : player.m_150109_().f_35976_) {
            if (stack.m_150930_(MyMod.LOST_RUNE_TABLET.get())) {
                return true;
            }
        }
        return false;
    }
}
