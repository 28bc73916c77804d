/*
 * Tracks fatigue stacks in a living entity's persistent data and turns them into extra damage from
 * Ying Jie projectiles. applyFatigue adds a stack and sets the expiry 200 ticks ahead, while
 * refreshFatigueDuration only moves the expiry of fatigue that already exists. The hurt handler
 * scales projectile damage by the stack count, and the server tick handler removes both keys once
 * the expiry has passed.
 */
package com.example.mymod.YingJie;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class YingJieDebuffHandler {
    /**
     * The stack count is stored as an int and the expiry game tick as a long under these keys.
     */
    private static final String FATIGUE_STACKS_KEY = "mymod:fatigue_stacks";
    private static final String FATIGUE_EXPIRE_KEY = "mymod:fatigue_expire_time";

    /**
     * Enhances Ying Jie projectile damage against fatigued targets.
     */
    @SubscribeEvent(priority = EventPriority.NORMAL)
    public static void onEntityHurtByLuoZhaoXing(LivingHurtEvent event) {
        DamageSource source = event.getSource();

        // Check if attack is by a Ying Jie projectile
        if (!(source.m_7640_() instanceof YingJieProjectile)) {
            return;
        }

        LivingEntity target = event.getEntity();
        CompoundTag persistentData = target.getPersistentData();

        // Only an entity that has the stacks key gets a bonus; its expiry is not checked here.
        if (persistentData.m_128441_(FATIGUE_STACKS_KEY)) {
            int stacks = persistentData.m_128451_(FATIGUE_STACKS_KEY);

            // +5% damage per stack
            float multiplier = 1.0f + (stacks * 0.05f);
            // Example: 4 stacks give 1.20, so 10 damage becomes 12.
            event.setAmount(event.getAmount() * multiplier);
        }
    }

    /**
     * Clears expired fatigue from entities near each player.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per server tick, at the end phase.
        if (event.phase != TickEvent.Phase.END) return;

        // Expiry is checked only for entities within 64 blocks of an online player, against that
        // player's level time, so entities away from all players keep their stacks until one comes
        // near.
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            // Check all nearby entities for fatigue expiration
            for (LivingEntity entity : player.m_9236_().m_45976_(LivingEntity.class,
                    player.m_20191_().m_82400_(64))) {

                CompoundTag persistentData = entity.getPersistentData();

                if (persistentData.m_128441_(FATIGUE_EXPIRE_KEY)) {
                    long expireTime = persistentData.m_128454_(FATIGUE_EXPIRE_KEY);

                    // The comparison is strictly greater, so fatigue still counts on its expiry
                    // tick itself.
                    if (player.m_9236_().m_46467_() > expireTime) {
                        persistentData.m_128473_(FATIGUE_STACKS_KEY);
                        persistentData.m_128473_(FATIGUE_EXPIRE_KEY);
                    }
                }
            }
        }
    }

    /**
     * Helper: Apply one stack of fatigue to target
     */
    public static void applyFatigue(LivingEntity target) {
        CompoundTag persistentData = target.getPersistentData();

        // A missing key reads as 0, so the first call stores 1; no cap is applied to the count.
        int currentStacks = persistentData.m_128451_(FATIGUE_STACKS_KEY) + 1;

        persistentData.m_128405_(FATIGUE_STACKS_KEY, currentStacks);
        persistentData.m_128356_(FATIGUE_EXPIRE_KEY,
                target.m_9236_().m_46467_() + 200); // 10 seconds = 200 ticks
    }

    /**
     * Resets the active fatigue duration without increasing its stack count.
     */
    public static void refreshFatigueDuration(LivingEntity target) {
        CompoundTag persistentData = target.getPersistentData();
        // Entities with no stacks are left untouched, so a refresh never creates fatigue.
        if (persistentData.m_128451_(FATIGUE_STACKS_KEY) <= 0) return;

        persistentData.m_128356_(FATIGUE_EXPIRE_KEY,
                target.m_9236_().m_46467_() + 200);
    }
}
