/*
 * Treats each Kingdom as an owner UUID: a guard's owner, or a player's own UUID. Hostility is
 * stored per unordered pair of these ids as an expiry time read from m_129783_().m_46467_(). A
 * player attack creates or renews hostility. A mob attack renews it only while it is still active,
 * and otherwise the damage is cancelled. Expired pairs are dropped lazily in isHostile, every 100
 * ticks by the tick pruner, and all at once on server stop.
 */
package com.example.mymod.kingarmor.legion;

import com.example.mymod.kingarmor.KingGuardTracker;
import com.example.mymod.kingarmor.KingsFullSetBonusHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Tracks temporary hostility between Kingdoms without mutating vanilla peace, alliance, or team state.
 *
 * <p>The check runs at HIGHEST priority so it can cancel damage between foreign Kingdom mobs that
 * are not hostile. Player attacks are never cancelled; they declare hostility, which expires
 * {@link #HOSTILITY_TICKS} ticks later.</p>
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class KingDiplomacyManager {
    /**
     * Declaring at time 5000 gives an expiry of 6200. The pair still counts as hostile at 6200 and
     * expires at 6201, because the checks use strict less-than.
     */
    public static final long HOSTILITY_TICKS = 1_200L;

    /**
     * Values are absolute expiry times. The map is static and shared by every world on the server.
     */
    private static final Map<KingdomPair, Long> HOSTILE_UNTIL = new HashMap<>();

    private KingDiplomacyManager() {}

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingHurt(LivingHurtEvent event) {
        // Returns early when m_5776_ is true on the victim's level.
        if (event.getEntity().m_9236_().m_5776_()) return;
        Entity source = event.getSource().m_7639_();
        if (!(source instanceof LivingEntity attacker)) return;

        Optional<UUID> attackerKingdom = kingdomOwner(attacker);
        Optional<UUID> victimKingdom = kingdomOwner(event.getEntity());
        // Covers a player hitting their own guard: both sides resolve to the same UUID, so this
        // layer neither declares hostility nor cancels.
        if (attackerKingdom.isEmpty() || victimKingdom.isEmpty()
                || attackerKingdom.get().equals(victimKingdom.get())) {
            // Team/vanilla rules and unrelated entities are outside this Kingdom-specific layer.
            return;
        }

        MinecraftServer server = event.getEntity().m_9236_().m_7654_();
        if (attacker instanceof Player) {
            // A player attack between non-participants is allowed through without recording
            // hostility.
            if (!isKingdomParticipant(attacker) && !isKingdomParticipant(event.getEntity())) return;
            // Both Kingdoms' guards may then fight each other until the hostility expires.
            declareHostility(attackerKingdom.get(), victimKingdom.get(), server);
        } else if (isHostile(attackerKingdom.get(), victimKingdom.get(), server)) {
            declareHostility(attackerKingdom.get(), victimKingdom.get(), server);
        } else {
            // Foreign Kingdom mobs with no active hostility cannot damage each other at all.
            event.setCanceled(true);
        }
    }

    public static Optional<UUID> kingdomOwner(LivingEntity entity) {
        // Guards are checked before players, so an entity that is a guard always resolves to its
        // owner.
        if (LegionRelations.isGuard(entity)) return LegionRelations.ownerId(entity);
        if (entity instanceof Player player) return Optional.of(player.m_20148_());
        return Optional.empty();
    }

    public static boolean isHostile(UUID first, UUID second, MinecraftServer server) {
        if (first.equals(second) || server == null) return false;
        KingdomPair pair = KingdomPair.of(first, second);
        Long expiresAt = HOSTILE_UNTIL.get(pair);
        if (expiresAt == null) return false;
        // An expired entry is removed here on read, not only by the periodic pruner.
        if (expiresAt < server.m_129783_().m_46467_()) {
            HOSTILE_UNTIL.remove(pair);
            return false;
        }
        return true;
    }

    public static void declareHostility(UUID first, UUID second, MinecraftServer server) {
        if (first.equals(second) || server == null) return;
        // put overwrites any existing expiry, so redeclaring resets the window to now plus 1200
        // rather than extending the remaining time.
        HOSTILE_UNTIL.put(KingdomPair.of(first, second), server.m_129783_().m_46467_() + HOSTILITY_TICKS);
    }

    private static boolean isKingdomParticipant(LivingEntity entity) {
        if (LegionRelations.isGuard(entity)) return true;
        if (entity instanceof Player player) {
            // A player counts as a participant when wearing the full Kings set or owning at least
            // one tracked guard.
            return KingsFullSetBonusHandler.isWearingFullKingsSet(player)
                    || !KingGuardTracker.ownedGuards(player.m_20148_()).isEmpty();
        }
        return false;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Prune expired entries every 100 ticks.
        if (event.phase != TickEvent.Phase.END || event.getServer().m_129921_() % 100 != 0) return;
        long now = event.getServer().m_129783_().m_46467_();
        // removeIf on the values view deletes the matching map entries themselves.
        HOSTILE_UNTIL.values().removeIf(expiresAt -> expiresAt < now);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        HOSTILE_UNTIL.clear();
    }

    private record KingdomPair(UUID first, UUID second) {
        /** Orders the two ids so that the pair is the same regardless of argument order. */
        private static KingdomPair of(UUID first, UUID second) {
            // Sorting by compareTo makes of(a, b) and of(b, a) equal keys, so the pair is
            // symmetric.
            return first.compareTo(second) <= 0
                    ? new KingdomPair(first, second)
                    : new KingdomPair(second, first);
        }
    }
}
