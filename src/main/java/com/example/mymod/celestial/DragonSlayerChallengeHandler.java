/*
 * Times a kill of an EnderDragon and grants the "legendary/are_you_here_to_pull_arrows"
 * advancement when the killing player's first hit, dealt with a CelestialDownfallBowItem in either
 * hand, came no more than 1200 ticks earlier. The start tick sits in the player's persistent data
 * under one key. That key is written once on the first such hit, read and removed when that player
 * kills the dragon, and removed when the player leaves the dimension Level.f_46430_.
 */
package com.example.mymod.celestial;

import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class DragonSlayerChallengeHandler {

    private static final String DRAGON_FIGHT_START_TICK_KEY = "mymod:dragon_fight_start_tick";

    @SubscribeEvent
    public static void onDragonHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof EnderDragon)) return;

        Entity attacker = event.getSource().m_7639_();
        if (!(attacker instanceof ServerPlayer player)) return;

        if (!(player.m_21205_().m_41720_() instanceof CelestialDownfallBowItem) &&
                !(player.m_21206_().m_41720_() instanceof CelestialDownfallBowItem)) {
            return;
        }

        // Later hits don't reset the start, so the clock runs from the opening hit until the key
        // is removed.
        if (!player.getPersistentData().m_128441_(DRAGON_FIGHT_START_TICK_KEY)) {
            Level level = player.m_9236_();
            player.getPersistentData().m_128356_(DRAGON_FIGHT_START_TICK_KEY, level.m_46467_());
        }
    }

    /**
     * The bow is checked only when the clock starts; the killing blow itself may come from
     * anything that leaves the player as the source's m_7639_.
     */
    @SubscribeEvent
    public static void onDragonDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof EnderDragon)) return;

        DamageSource source = event.getSource();
        Entity killer = source.m_7639_();
        if (!(killer instanceof ServerPlayer player)) return;

        if (player.getPersistentData().m_128441_(DRAGON_FIGHT_START_TICK_KEY)) {
            Level level = player.m_9236_();
            long startTime = player.getPersistentData().m_128454_(DRAGON_FIGHT_START_TICK_KEY);
            long endTime = level.m_46467_();
            // Start 5000 and death 6100 give 1100 ticks, which qualifies; death at 6300 gives
            // 1300, which doesn't.
            long durationTicks = endTime - startTime;

            // Fight must end within one minute (1200 ticks)
            if (durationTicks <= 1200L) {
                grantAdvancement(player, "are_you_here_to_pull_arrows");
            }

            // Removed whether or not the time qualified, so the next fight starts a fresh clock.
            player.getPersistentData().m_128473_(DRAGON_FIGHT_START_TICK_KEY);
        }
    }

    @SubscribeEvent
    public static void onPlayerChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Dropping the key here keeps an unfinished fight's start tick from counting toward a
        // later visit.
        if (event.getFrom().equals(Level.f_46430_)) {
            Player player = event.getEntity();
            player.getPersistentData().m_128473_(DRAGON_FIGHT_START_TICK_KEY);
        }
    }

    /**
     * Does nothing when the lookup returns null or when m_8193_ is true for the player's progress;
     * otherwise it awards the criterion named "impossible".
     */
    private static void grantAdvancement(ServerPlayer player, String advancementId) {
        Advancement advancement = player.m_20194_().m_129889_()
                .m_136041_(new ResourceLocation("fantasyweapons", "legendary/" + advancementId));
        if (advancement != null && !player.m_8960_().m_135996_(advancement).m_8193_()) {
            player.m_8960_().m_135988_(advancement, "impossible");
        }
    }
}
