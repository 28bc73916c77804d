/*
 * Gathers the boss encounter's ability handlers behind single calls for cancelling one encounter's
 * abilities, removing temporary mounts from an arena box, and asking whether an entity currently
 * has super armor or meteor protection. Each query just ORs the per-handler checks, and no state
 * is held here.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.kingarmor.legion.ability.MeteorFallHandler;
import com.example.mymod.kingarmor.relic.BlazingSunLeapHandler;
import com.example.mymod.kingarmor.relic.PlayerMeteorFallHandler;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.phys.AABB;

final class NewKingAbilityRuntime {
    private NewKingAbilityRuntime() {}

    /**
     * Forwards the encounter id to six handlers in a fixed order.
     */
    static void cancelEncounter(UUID encounterId) {
        DungeonMeteorFallAbility.cancelEncounter(encounterId);
        NewKingChampionAbilityRuntime.cancelEncounter(encounterId);
        NewKingWarStompAbility.cancelEncounter(encounterId);
        BlazingSunLeapHandler.cancelEncounter(encounterId);
        IronCavalryHandler.cancelEncounter(encounterId);
        LoneKingAbilityDirector.cancel(encounterId);
    }

    /**
     * Handler-tracked meteor and cavalry runs in the box are cancelled first, then any leftover
     * horse that matches the marker test is swept up.
     */
    static void cleanupArenaMounts(ServerLevel level, AABB area) {
        MeteorFallHandler.cancelInArea(level, area);
        PlayerMeteorFallHandler.cancelInArea(level, area);
        IronCavalryHandler.cancelInArea(level, area);
        for (Horse horse : level.m_6443_(Horse.class, area,
                NewKingAbilityRuntime::isTemporaryMeteorMount)) {
            // A non-null passenger is handled first, so no rider stays attached when the horse is
            // removed.
            if (horse.m_6688_() != null) horse.m_6688_().m_8127_();
            horse.m_146870_();
        }
    }

    /**
     * Any single marker flag or a present encounter tag is enough. Because && binds tighter than
     * ||, NoDrops only counts together with IsKingGuard.
     */
    private static boolean isTemporaryMeteorMount(Horse horse) {
        CompoundTag data = horse.getPersistentData();
        return data.m_128471_("fantasyweapons:meteor_fall_mount")
                || data.m_128471_("fantasyweapons:player_meteor_fall_mount")
                || data.m_128471_("fantasyweapons:iron_cavalry_mount")
                || data.m_128403_("fantasyweapons:new_king_encounter")
                || data.m_128471_("NoDrops") && data.m_128471_("IsKingGuard");
    }

    /**
     * The checks short-circuit left to right. War stomp is only asked about when the entity is a
     * NewKingBossEntity, since the pattern binding is grouped with it by &&.
     */
    static boolean hasSuperArmor(LivingEntity entity) {
        return DungeonMeteorFallAbility.isActive(entity)
                || NewKingChampionAbilityRuntime.hasSuperArmor(entity)
                || BlazingSunLeapHandler.isActive(entity)
                || IronCavalryHandler.isActive(entity)
                || entity instanceof NewKingBossEntity boss
                && NewKingWarStompAbility.isActive(boss);
    }

    /**
     * Narrower than super armor: only an active dungeon meteor fall counts, so the other abilities
     * give no meteor protection.
     */
    static boolean hasMeteorProtection(LivingEntity entity) {
        return DungeonMeteorFallAbility.isActive(entity);
    }
}
