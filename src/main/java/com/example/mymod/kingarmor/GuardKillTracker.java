/*
 * Keeps an in-memory map from a victim's UUID to a player's UUID, so a kill made by a guard can be
 * credited to the player behind it. track records the pair, getResponsiblePlayer resolves the
 * stored player UUID through m_7654_().m_6846_().m_11259_, and removeResponsiblePlayer resolves
 * and then deletes. Entries drop when an entity with that UUID leaves a level, except a Skeleton
 * that KingGuardTracker maps to another instance. The whole map clears when the server stops.
 */
package com.example.mymod.kingarmor;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** 在内存中跟踪被守卫代为击杀的实体与负责玩家的对应关系。 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GuardKillTracker {
    /**
     * A single static map shared by all levels; tracking the same victim again overwrites the
     * earlier player.
     */
    private static final Map<UUID, UUID> PROXY_KILLERS = new HashMap<>();

    private GuardKillTracker() {
    }

    public static void track(LivingEntity victim, Player player) {
        PROXY_KILLERS.put(victim.m_20148_(), player.m_20148_());
    }

    public static Player getResponsiblePlayer(LivingEntity victim) {
        // Any level that is not a ServerLevel yields null, even when an entry exists.
        if (!(victim.m_9236_() instanceof ServerLevel serverLevel)) return null;
        UUID playerId = PROXY_KILLERS.get(victim.m_20148_());
        return playerId == null ? null : serverLevel.m_7654_().m_6846_().m_11259_(playerId);
    }

    public static Player removeResponsiblePlayer(LivingEntity victim) {
        // The player must be resolved before the entry is removed, because getResponsiblePlayer
        // reads the map.
        Player player = getResponsiblePlayer(victim);
        // The entry is removed even when the lookup returned null.
        PROXY_KILLERS.remove(victim.m_20148_());
        return player;
    }

    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        // Leave events from levels where m_5776_ is true are ignored.
        if (event.getLevel().m_5776_()) return;
        // 守卫已被另一个实体替换时保留记录
        if (event.getEntity() instanceof Skeleton guard
                && KingGuardTracker.find(guard.m_20148_()).filter(replacement -> replacement != guard).isPresent()) {
            return;
        }
        // Any other leaving entity, victims included, loses its entry, so later lookups for it
        // return null.
        PROXY_KILLERS.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        PROXY_KILLERS.clear();
    }
}
