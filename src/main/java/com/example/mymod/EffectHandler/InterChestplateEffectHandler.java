/*
 * On the server, for players wearing the Inter Chestplate, converts losses between health and
 * food: every 2 health lost restores 1 food, and every 2 food lost heals 1 health. Four UUID-keyed
 * maps hold the previous tick's values and fractional leftovers; they are cleared when the
 * chestplate is absent, on logout, and when the server stops.
 */
package com.example.mymod.EffectHandler;

import com.example.mymod.MyMod;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class InterChestplateEffectHandler {

    /**
     * Previous tick's values per player, read once and rewritten each tick to measure the change.
     */
    private static final Map<UUID, Float> lastHealthMap = new HashMap<>();
    private static final Map<UUID, Integer> lastFoodMap = new HashMap<>();
    /**
     * Leftover loss under 2 that has not yet been converted, carried to later ticks.
     */
    private static final Map<UUID, Float> foodLossAccumulator = new HashMap<>(); // 饥饿损失累积值
    private static final Map<UUID, Float> healthLossAccumulator = new HashMap<>(); // 生命损失累积值

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.START) return;

        Player player = event.player;
        // Only server-side player ticks update the maps and stats.
        if (player.m_9236_().f_46443_) return; // 不在客户端处理，避免重复逻辑

        UUID playerId = player.m_20148_();

        // 检查是否穿戴Inter Chestplate
        if (player.m_150109_().m_36052_(2).m_41619_() || player.m_150109_().m_36052_(2).m_41720_() != MyMod.INTER_CHESTPLATE.get()) {
            // Dropping all state when the chestplate is off means re-equipping starts fresh, and
            // losses taken while it was off are never converted.
            clearRuntimeData(playerId);
            return;
        }

        float currentHealth = player.m_21223_();
        int currentFood = player.m_36324_().m_38702_();

        // Defaulting to the current value makes the first worn tick show no loss.
        float lastHealth = lastHealthMap.getOrDefault(playerId, currentHealth);
        int lastFood = lastFoodMap.getOrDefault(playerId, currentFood);

        // 处理生命值损失（每损失2生命，恢复1饥饿度）
        if (lastHealth > currentHealth) {
            float healthLoss = lastHealth - currentHealth;
            float healthAccumulator = healthLossAccumulator.getOrDefault(playerId, 0f);

            healthAccumulator += healthLoss;
            // Leftover 0.5 plus a 3.0 loss gives 3.5, so one conversion happens and 1.5 carries
            // over.
            int conversionCount = (int) (healthAccumulator / 2.0f);
            if (conversionCount > 0) {
                // Adds the conversion count as food and the same amount as saturation.
                player.m_36324_().m_38707_(conversionCount, conversionCount * 1.0f);
                healthAccumulator -= conversionCount * 2.0f;
            }
            healthLossAccumulator.put(playerId, healthAccumulator);
        }

        // 处理饥饿损失（每损失2饥饿，恢复1生命）
        if (lastFood > currentFood) {
            int foodLoss = lastFood - currentFood;
            float foodAccumulator = foodLossAccumulator.getOrDefault(playerId, 0f);

            foodAccumulator += foodLoss;
            int conversionCount = (int)(foodAccumulator / 2.0f);
            if (conversionCount > 0) {
                // Heals by the conversion count, e.g. 4 food lost in one tick heals 2.
                player.m_5634_(conversionCount);
                foodAccumulator -= conversionCount * 2.0f;
            }
            foodLossAccumulator.put(playerId, foodAccumulator);
        }

        // 更新上一tick的状态缓存
        lastHealthMap.put(playerId, player.m_21223_());
        lastFoodMap.put(playerId, player.m_36324_().m_38702_());
    }

    /**
     * Public and removes all four entries, so any caller fully resets one player's tracking.
     */
    public static void clearRuntimeData(UUID playerId) {
        lastHealthMap.remove(playerId);
        lastFoodMap.remove(playerId);
        foodLossAccumulator.remove(playerId);
        healthLossAccumulator.remove(playerId);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        clearRuntimeData(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Empties every map so nothing carries into a later server run in the same process.
        lastHealthMap.clear();
        lastFoodMap.clear();
        foodLossAccumulator.clear();
        healthLossAccumulator.clear();
    }
}
