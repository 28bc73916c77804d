/*
 * Links Soul Drain Sword effects across the hurt, damage and death events for the same hit. At
 * HIGH priority on the hurt event, a direct hit from a fully charged main-hand sword is doubled
 * and recorded in PENDING_STRIKES under the target's UUID. At LOWEST priority on the damage event,
 * that record is taken, the souls are reset to zero, half the final damage is healed, and the
 * target is marked in CONSUMED_STRIKE_TARGETS. The death handler uses that mark so the kill that
 * spends the charge does not also add a soul. Both collections are emptied at the end of every
 * server tick and when the server stops.
 */
package com.example.mymod.adventurer.weapon;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Implements soul charging, soul consumption, and healing for Soul Drain Sword.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SoulDrainSwordHandler {
    /**
     * Keyed by target UUID, so a second qualifying hit on the same target within one tick replaces
     * the first record.
     */
    private static final Map<UUID, PendingSoulStrike> PENDING_STRIKES = new HashMap<>();
    /**
     * Holds the targets whose hit spent the souls during the current tick.
     */
    private static final Set<UUID> CONSUMED_STRIKE_TARGETS = new HashSet<>();

    private SoulDrainSwordHandler() {
    }

    /**
     * Detect a full-soul sword hit, double damage, and defer healing until the final damage is known.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLivingHurt(LivingHurtEvent event) {
        if (!(event.getSource().m_7639_() instanceof ServerPlayer player) || event.getSource().m_7640_() != player) {
            return;
        }
        ItemStack weapon = player.m_21205_();
        if (!(weapon.m_41720_() instanceof SoulDrainSword) || SoulDrainSword.getSouls(weapon) < SoulDrainSword.MAX_SOULS) {
            return;
        }
        // Lower-priority hurt handlers and the later damage step all work from this doubled
        // amount.
        event.setAmount(event.getAmount() * 2.0F);
        PENDING_STRIKES.put(event.getEntity().m_20148_(), new PendingSoulStrike(player.m_20148_(), weapon));
    }

    /**
     * Consume souls and heal half of the damage actually taken.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDamage(LivingDamageEvent event) {
        // Removing the record here means it is used at most once, even when the checks below
        // reject it.
        PendingSoulStrike pending = PENDING_STRIKES.remove(event.getEntity().m_20148_());
        if (pending == null || !(event.getSource().m_7639_() instanceof ServerPlayer player)
                || event.getSource().m_7640_() != player
                || !player.m_20148_().equals(pending.attackerId())
                || player.m_21205_() != pending.weapon()
                || event.getAmount() <= 0.0F) {
            return;
        }
        SoulDrainSword.setSouls(pending.weapon(), 0);
        CONSUMED_STRIKE_TARGETS.add(event.getEntity().m_20148_());
        // Healing uses damage capped at the target's current health value; for example, 12 damage
        // on a target with 5 left heals 2.5.
        float actualDamage = Math.min(event.getAmount(), event.getEntity().m_21223_());
        player.m_5634_(actualDamage * 0.5F);
        player.f_36095_.m_38946_();
    }

    /**
     * Add one soul when a server-side player kills a monster with the sword, unless the kill consumed the souls.
     */
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        // The dying entity's pending and consumed entries are removed before any filter, so they
        // are cleared even when the entity is not a Monster.
        PENDING_STRIKES.remove(event.getEntity().m_20148_());
        boolean killedByConsumedStrike = CONSUMED_STRIKE_TARGETS.remove(event.getEntity().m_20148_());
        if (!(event.getEntity() instanceof Monster)
                || !(event.getSource().m_7639_() instanceof ServerPlayer player)
                || event.getSource().m_7640_() != player) {
            return;
        }
        // The kill that spent the charge gets no new soul, so the sword restarts from 0 after a
        // finishing blow.
        if (killedByConsumedStrike) {
            return;
        }
        ItemStack weapon = player.m_21205_();
        if (!(weapon.m_41720_() instanceof SoulDrainSword)) {
            return;
        }
        SoulDrainSword.addSoul(weapon);
        player.f_36095_.m_38946_();
    }

    /**
     * Release stale pending strikes at the end of each server tick.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Clearing at the end of each tick drops records whose damage event never followed, so a
        // stale record cannot be matched to a later hit.
        if (event.phase == TickEvent.Phase.END) {
            PENDING_STRIKES.clear();
            CONSUMED_STRIKE_TARGETS.clear();
        }
    }

    /**
     * Clear pending strike state when the server stops.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        PENDING_STRIKES.clear();
        CONSUMED_STRIKE_TARGETS.clear();
    }

    private record PendingSoulStrike(UUID attackerId, ItemStack weapon) {
    }
}
