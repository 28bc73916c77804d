/*
 * Gives a player wearing the Steady Step leggings a 60-tick window after being hurt by another
 * living entity, during which knockback resistance is raised and damage of one type is cut to 40%.
 * The window is an absolute expiry stored in the player's data under ACTIVE_TIMER. onAttacked
 * writes it, while onFallDamage and onPlayerTick read it. The tick handler removes the modifier
 * and clears the timer once the window lapses or the leggings come off.
 */
package com.example.mymod.adventurer.armor;

import com.example.mymod.MyMod;
import com.example.mymod.playerdata.PlayerDataAccess;

import java.util.UUID;

import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SteadyStepLeggingsHandler {
    private static final String ACTIVE_TIMER = "steady_step_active_until";
    private static final int EFFECT_DURATION_TICKS = 60;
    private static final UUID KNOCKBACK_RESISTANCE_ID = UUID.fromString("5da4d44f-ffad-4b5a-befb-c42dd7cc79cb");

    private SteadyStepLeggingsHandler() {}

    /**
     * HIGH priority makes this run before normal-priority handlers of the same event, so the
     * window and modifier are set before they run.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onAttacked(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof Player player) || player.m_9236_().f_46443_) {
            return;
        }

        Entity attackerEntity = event.getSource().m_7639_();
        if (!(attackerEntity instanceof LivingEntity attacker) || attacker == player) {
            return;
        }

        if (!player.m_6844_(EquipmentSlot.LEGS).m_150930_((Item)MyMod.STEADY_STEP_LEGGINGS.get())) {
            return;
        }

        // Each new hit pushes the expiry out again: hurt at tick 500 gives 560, and hurt again at
        // 530 gives 590.
        long expiresAt = player.m_9236_().m_46467_() + EFFECT_DURATION_TICKS;
        PlayerDataAccess.update(player, data -> data.setSkillTimer(ACTIVE_TIMER, expiresAt), false);
        updateKnockbackModifier(player, true);
    }

    /**
     * LOWEST priority runs after the other handlers, so the 0.4 factor applies to whatever amount
     * they leave; 10 damage becomes 4.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onFallDamage(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof Player player) || player.m_9236_().f_46443_) {
            return;
        }

        // Only damage whose source matches the DamageTypes entry f_268671_ is reduced; everything
        // else passes through unchanged.
        if (!event.getSource().m_276093_(DamageTypes.f_268671_)) {
            return;
        }

        if (!player.m_6844_(EquipmentSlot.LEGS).m_150930_((Item)MyMod.STEADY_STEP_LEGGINGS.get())) {
            return;
        }

        if (isActive(player)) {
            event.setAmount(event.getAmount() * 0.4F);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase == TickEvent.Phase.END && !event.player.m_9236_().f_46443_) {
            Player player = event.player;
            long expiresAt = getExpiresAt(player);
            boolean enabled = player.m_6844_(EquipmentSlot.LEGS).m_150930_((Item)MyMod.STEADY_STEP_LEGGINGS.get())
                    && expiresAt > player.m_9236_().m_46467_();

            // Runs every tick, so the modifier also goes when the leggings are taken off
            // mid-window, not only when time runs out.
            updateKnockbackModifier(player, enabled);

            // The expiresAt > 0 test limits the data write to ticks where a nonzero expiry is
            // still stored, instead of writing on every idle tick.
            if (!enabled && expiresAt > 0L) {
                PlayerDataAccess.update(player, data -> data.clearSkillTimer(ACTIVE_TIMER), false);
            }
        }
    }

    private static boolean isActive(Player player) {
        return getExpiresAt(player) > player.m_9236_().m_46467_();
    }

    private static long getExpiresAt(Player player) {
        return PlayerDataAccess.get(player).map(data -> data.getSkillTimer(ACTIVE_TIMER)).orElse(0L);
    }

    private static void updateKnockbackModifier(Player player, boolean enabled) {
        AttributeInstance knockbackResistance = player.m_21051_(Attributes.f_22278_);
        if (knockbackResistance == null) {
            return;
        }

        AttributeModifier current = knockbackResistance.m_22111_(KNOCKBACK_RESISTANCE_ID);
        if (enabled && current == null) {
            // The ADDITION of 2.0 is applied once, kept unique by the fixed UUID checked just
            // above.
            knockbackResistance.m_22118_(new AttributeModifier(KNOCKBACK_RESISTANCE_ID, "Steady Step knockback resistance", 2.0D, AttributeModifier.Operation.ADDITION));
        } else if (!enabled && current != null) {
            knockbackResistance.m_22120_(KNOCKBACK_RESISTANCE_ID);
        }
    }
}
