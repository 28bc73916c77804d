/*
 * Remembers, for each King player, the last living attacker who hurt them while they wore the full
 * King set, for THREAT_MEMORY_TICKS (200) game ticks. onKingHurt writes the record, recentThreat
 * turns it back into a living entity and deletes stale or unresolvable records, and
 * wasRecentlyThreatened checks how recent the hit was without deleting anything. Records sit in a
 * static map keyed by the player's UUID and are dropped on logout and cleared when the server
 * stops.
 */
package com.example.mymod.kingarmor.legion;

import com.example.mymod.kingarmor.KingsFullSetBonusHandler;
import com.example.mymod.kingarmor.boss.EmberThroneTeamRules;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Holds the last hostile attacker against a King wearing the complete King armor set. */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LegionThreatManager {
    private static final long THREAT_MEMORY_TICKS = 20L * 10L;
    /**
     * One record per King: a newer qualifying hit replaces the older attacker.
     */
    private static final Map<UUID, ThreatRecord> RECENT_THREATS = new HashMap<>();

    private LegionThreatManager() {
    }

    @SubscribeEvent
    public static void onKingHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer king)
                || !KingsFullSetBonusHandler.isWearingFullKingsSet(king)) {
            return;
        }
        Entity source = event.getSource().m_7639_();
        // Self-inflicted damage, hits from the King's own guards and hits from team allies are not
        // recorded.
        if (source instanceof LivingEntity attacker
                && attacker != king
                && !LegionRelations.isOwnedBy(attacker, king.m_20148_())
                && !EmberThroneTeamRules.areAllied(attacker, king)) {
            RECENT_THREATS.put(king.m_20148_(),
                    new ThreatRecord(attacker.m_20148_(), king.m_9236_().m_46467_() + THREAT_MEMORY_TICKS));
        }
    }

    public static Optional<LivingEntity> recentThreat(ServerPlayer owner) {
        ThreatRecord record = RECENT_THREATS.get(owner.m_20148_());
        // A missing or expired record is removed and nothing is returned.
        if (record == null || record.expiresAt() < owner.m_9236_().m_46467_()) {
            RECENT_THREATS.remove(owner.m_20148_());
            return Optional.empty();
        }
        if (!(owner.m_9236_() instanceof ServerLevel level)) {
            return Optional.empty();
        }
        // The lookup uses the owner's current level, so an attacker in another level is not found
        // and the record is removed.
        Entity entity = level.m_8791_(record.targetId());
        if (entity instanceof LivingEntity living && living.m_6084_()) {
            return Optional.of(living);
        }
        RECENT_THREATS.remove(owner.m_20148_());
        return Optional.empty();
    }

    public static boolean wasRecentlyThreatened(ServerPlayer owner, long withinTicks) {
        ThreatRecord record = RECENT_THREATS.get(owner.m_20148_());
        long now = owner.m_9236_().m_46467_();
        // The hit time is expiresAt minus 200: a hit at tick 1000 expires at 1200, and at tick
        // 1050 the result is false for withinTicks 40 (1040 < 1050) and true for 60.
        return record != null
                && record.expiresAt() >= now
                && record.expiresAt() - THREAT_MEMORY_TICKS + withinTicks >= now;
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        RECENT_THREATS.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        RECENT_THREATS.clear();
    }

    private record ThreatRecord(UUID targetId, long expiresAt) {
    }
}
