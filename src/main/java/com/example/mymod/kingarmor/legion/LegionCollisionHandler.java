/*
 * Puts king-guard skeletons into scoreboard teams so their collision can be controlled. On joining
 * a server level a guard joins its owner's team, or the arena team the encounter manager names; on
 * leaving it is removed unless the tracker holds another entity with its id. Arena teams never
 * collide, other teams push only other teams.
 */
package com.example.mymod.kingarmor.legion;

import com.example.mymod.kingarmor.KingGuardTracker;
import com.example.mymod.kingarmor.boss.NewKingEncounterManager;

import java.util.UUID;

import net.minecraft.server.ServerScoreboard;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Team;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LegionCollisionHandler {
    private static final String TEAM_PREFIX = "fw";

    private LegionCollisionHandler() {
    }

    @SubscribeEvent
    public static void onGuardJoin(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof Skeleton guard)
                || !guard.getPersistentData().m_128471_("IsKingGuard")) {
            return;
        }
        // The team is found or created and its collision rule set on every join, so the rule
        // follows the owner's arena state at the latest guard join.
        ServerScoreboard scoreboard = level.m_7654_().m_129896_();
        String name = teamName(guard);
        PlayerTeam team = scoreboard.m_83489_(name);
        if (team == null) {
            team = scoreboard.m_83492_(name);
        }
        team.m_83344_(NewKingEncounterManager.collisionTeamNameForOwner(
                        ownerId(guard)).isPresent()
                        ? Team.CollisionRule.NEVER
                        : Team.CollisionRule.PUSH_OTHER_TEAMS);
        scoreboard.m_6546_(guard.m_6302_(), team);
    }

    @SubscribeEvent
    public static void onGuardLeave(EntityLeaveLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof Skeleton guard)
                || !guard.getPersistentData().m_128471_("IsKingGuard")) {
            return;
        }
        // A different tracked entity with the same id keeps the team membership, so nothing is
        // removed.
        if (KingGuardTracker.find(guard.m_20148_())
                .filter(replacement -> replacement != guard)
                .isPresent()) {
            return;
        }
        ServerScoreboard scoreboard = level.m_7654_().m_129896_();
        PlayerTeam team = scoreboard.m_83500_(guard.m_6302_());
        // Only teams with the fw prefix are touched.
        if (team != null && team.m_5758_().startsWith(TEAM_PREFIX)) {
            scoreboard.m_6519_(guard.m_6302_(), team);
        }
    }

    private static String teamName(Skeleton guard) {
        UUID ownerId = ownerId(guard);
        String arenaTeam =
                NewKingEncounterManager.collisionTeamNameForOwner(ownerId)
                        .orElse(null);
        if (arenaTeam != null) {
            return arenaTeam;
        }
        String owner = ownerId.toString().replace("-", "");
        // E.g. owner 123e4567-e89b-12d3-a456-426614174000 gives fw123e4567e89b12, 16 characters.
        return TEAM_PREFIX + owner.substring(0, 14);
    }

    /**
     * Guards without an OwnerUUID fall back to their own id, giving them a team of their own.
     */
    private static UUID ownerId(Skeleton guard) {
        return guard.getPersistentData().m_128403_("OwnerUUID")
                ? guard.getPersistentData().m_128342_("OwnerUUID")
                : guard.m_20148_();
    }
}
