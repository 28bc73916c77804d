/*
 * When a server player hits directly with an ArmorBreakerAxe held in the main hand, the target
 * gains one stack of armor reduction, up to three, each worth minus 2 armor through a single
 * attribute modifier with a fixed UUID. The stack count and expiry time live in the target's
 * persistent data. Each hit moves expiry to 200 ticks ahead and schedules a DelayedTaskScheduler
 * check that clears the debuff only if no later hit has changed the expiry. When a living entity
 * with saved expiry data joins a level, the modifier is rebuilt and a new check is scheduled for
 * the remaining time, or the debuff is cleared if it has already run out.
 */
package com.example.mymod.adventurer.weapon;

import com.example.mymod.server.DelayedTaskScheduler;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Tracks Armor Breaker Axe attacks and applies temporary stacking armor reduction to targets.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ArmorBreakerAxeHandler {
    private static final String STACKS_KEY = "fantasyweapons:armor_breaker_stacks";
    private static final String EXPIRES_AT_KEY = "fantasyweapons:armor_breaker_expires_at";
    private static final int MAX_STACKS = 3;
    private static final int DURATION_TICKS = 20 * 10;
    /**
     * The fixed UUID lets the previous modifier be removed before a new one is added, so stacks
     * replace each other rather than add up.
     */
    private static final UUID ARMOR_REDUCTION_ID =
            UUID.fromString("9145188e-e7ba-49a7-a0c0-d3a9c4f11b22");

    private ArmorBreakerAxeHandler() {
    }

    /**
     * Add one debuff stack after an Armor Breaker Axe hit, with bonus damage once the target's armor is gone.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onLivingHurt(LivingHurtEvent event) {
        // Both entities reported by the damage source must be the same player.
        if (!(event.getSource().m_7639_() instanceof ServerPlayer player)
                || event.getSource().m_7640_() != player
                || !(player.m_21205_().m_41720_() instanceof ArmorBreakerAxe)) {
            return;
        }
        LivingEntity target = event.getEntity();
        AttributeInstance armor = target.m_21051_(Attributes.f_22284_);
        if (armor == null) {
            return;
        }
        long gameTime = target.m_9236_().m_46467_();
        CompoundTag data = target.getPersistentData();
        // Stacks carry over only while the stored expiry is still in the future; an expired or
        // absent record starts from 0, so a first hit gives 1 stack and a fourth hit stays at 3,
        // which is minus 6 armor.
        int currentStacks = data.m_128454_(EXPIRES_AT_KEY) > gameTime ? data.m_128451_(STACKS_KEY) : 0;
        int updatedStacks = Math.min(MAX_STACKS, currentStacks + 1);
        // Each hit restarts the full 200-tick window rather than adding to the time left.
        long expiresAt = gameTime + DURATION_TICKS;
        data.m_128405_(STACKS_KEY, updatedStacks);
        data.m_128356_(EXPIRES_AT_KEY, expiresAt);
        updateArmorModifier(armor, updatedStacks);
        // The bonus of 4 damage applies only when the armor value read after the update is at or
        // below zero; for example, a target with 4 base armor drops to 0 on its second stack and
        // takes the bonus.
        if (armor.m_22135_() <= 0.0D) {
            event.setAmount(event.getAmount() + 4.0F);
        }

        // Every hit schedules its own check; checks from earlier hits later find a different
        // stored expiry and do nothing.
        DelayedTaskScheduler.scheduleTask(DURATION_TICKS, () -> clearIfExpired(target, expiresAt));
    }

    /**
     * Clear the debuff unless a newer hit has extended its expiry.
     */
    private static void clearIfExpired(LivingEntity target, long scheduledExpiry) {
        CompoundTag data = target.getPersistentData();
        // A later hit changes the stored expiry, and the time test stops a task that runs before
        // the expiry, so only the newest check can clear the debuff.
        if (data.m_128454_(EXPIRES_AT_KEY) != scheduledExpiry || target.m_9236_().m_46467_() < scheduledExpiry) {
            return;
        }
        clearDebuff(target);
    }

    /**
     * Restore the remaining debuff duration when an entity joins a level.
     */
    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (event.getLevel().f_46443_ || !(event.getEntity() instanceof LivingEntity target)) {
            return;
        }
        CompoundTag data = target.getPersistentData();
        if (!data.m_128441_(EXPIRES_AT_KEY)) {
            return;
        }
        long remainingTicks = data.m_128454_(EXPIRES_AT_KEY) - target.m_9236_().m_46467_();
        int stacks = data.m_128451_(STACKS_KEY);
        AttributeInstance armor = target.m_21051_(Attributes.f_22284_);
        // A record that has already expired, holds no stacks, or belongs to an entity without an
        // armor attribute is cleaned up instead of restored.
        if (remainingTicks <= 0L || stacks <= 0 || armor == null) {
            clearDebuff(target);
            return;
        }
        // The stored count is clamped to MAX_STACKS before the modifier is rebuilt.
        updateArmorModifier(armor, Math.min(MAX_STACKS, stacks));
        long expiresAt = data.m_128454_(EXPIRES_AT_KEY);
        DelayedTaskScheduler.scheduleTask(remainingTicks, () -> clearIfExpired(target, expiresAt));
    }

    /**
     * Remove armor modifier and debuff persistent data.
     */
    private static void clearDebuff(LivingEntity target) {
        AttributeInstance armor = target.m_21051_(Attributes.f_22284_);
        if (armor != null) {
            armor.m_22120_(ARMOR_REDUCTION_ID);
        }
        target.getPersistentData().m_128473_(STACKS_KEY);
        target.getPersistentData().m_128473_(EXPIRES_AT_KEY);
    }

    /**
     * Replace the armor modifier with the current stack-based reduction.
     */
    private static void updateArmorModifier(AttributeInstance armor, int stacks) {
        // Removing first keeps at most one modifier with this UUID on the attribute; a count of 0
        // leaves none.
        armor.m_22120_(ARMOR_REDUCTION_ID);
        if (stacks > 0) {
            armor.m_22118_(new AttributeModifier(
                    ARMOR_REDUCTION_ID,
                    "Armor Breaker reduction",
                    -2.0D * stacks,
                    AttributeModifier.Operation.ADDITION));
        }
    }
}
