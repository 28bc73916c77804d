/*
 * For a player whose armor slot 3 holds a PathfinderHelmet, scans every 80 ticks for Monster
 * entities near the player and gives only the nearest one a mob effect lasting 80 ticks. That
 * duration matches the interval, so the effect stays on a monster while it stays nearest and ends
 * after a refresh picks another.
 */
package com.example.mymod.EffectHandler;

import com.example.mymod.adventurer.armor.PathfinderHelmet;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class PathfinderHelmetEffectHandler {

    /**
     * 80 ticks at 20 per second is 4 seconds.
     */
    private static final int REFRESH_INTERVAL = 80; // 每4秒刷新发光效果
    private static final double RADIUS = 30.0; // 寻敌半径

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.START) return;

        Player player = event.player;

        // The helmet check runs every tick, before the interval test.
        if (!isWearingPathfinderHelmet(player)) return;

        // The scan runs only on ticks where the tick count is a multiple of 80.
        if (player.f_19797_ % REFRESH_INTERVAL == 0) {
            // 寻找半径内的敌对生物
            BlockPos pos = player.m_20183_();
            // Growing the block's box by 30 on every side makes a cube, so monsters past 30 blocks
            // toward the corners are still included.
            AABB searchBox = new AABB(pos).m_82400_(RADIUS);

            List<Monster> monsters = player.m_9236_().m_45976_(Monster.class, searchBox);

            LivingEntity closest = null;
            double minDistSq = Double.MAX_VALUE;

            for (Monster mob : monsters) {
                // Squared distance is enough to compare, as it keeps the same order as true
                // distance.
                double distSq = mob.m_20280_(player);
                if (distSq < minDistSq) {
                    minDistSq = distSq;
                    closest = mob;
                }
            }

            if (closest != null) {
                // 只给最近敌人施加发光效果
                closest.m_7292_(new MobEffectInstance(MobEffects.f_19619_, REFRESH_INTERVAL, 0, false, false));
            }
        }
    }

    private static boolean isWearingPathfinderHelmet(Player player) {
        return !player.m_150109_().m_36052_(3).m_41619_() &&
                player.m_150109_().m_36052_(3).m_41720_() instanceof PathfinderHelmet;
    }
}
