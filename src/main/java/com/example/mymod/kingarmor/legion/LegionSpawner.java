/*
 * Turns a LegionSpawnRequest into skeleton members: it sets the member count from the spawn mode,
 * gives every member one fresh legion id and commander id, and asks LegionMemberFactory to build
 * each slot in order. The fixed-size army-standard modes are all-or-nothing, undoing the members
 * already made if any slot fails, while the other modes fail only when slot 0 fails. The returned
 * SpawnResult carries the legion id and the number of members that exist.
 */
package com.example.mymod.kingarmor.legion;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Skeleton;

/** Builds every owned Jinjun/Yueshen/Huguan legion through one lifecycle path. */
public final class LegionSpawner {

    /**
     * A result succeeds only with a non-null legion id and at least one member; failed() gives
     * null and 0.
     */
    public record SpawnResult(UUID legionId, int memberCount) {
        static SpawnResult failed() {
            return new SpawnResult(null, 0);
        }

        public boolean succeeded() {
            return legionId != null && memberCount > 0;
        }
    }

    private LegionSpawner() {
    }

    public static SpawnResult spawn(LegionSpawnRequest request) {
        // An owner outside a ServerLevel gets a failed result before any member is made.
        if (!(request.owner().m_9236_() instanceof ServerLevel level)) {
            return SpawnResult.failed();
        }

        RandomSource random = level.m_213780_();
        LegionDefinition definition = LegionDefinitions.get(request.type());
        int memberCount = switch (request.mode()) {
            case COMMANDER, ARMY_STANDARD_COMMANDER -> 1;
            // Squad size is 3 plus the result of m_188503_(4) on the level's random source; the
            // other modes have fixed sizes.
            case SQUAD -> 3 + random.m_188503_(4);
            case ARMY_STANDARD -> 10;
        };
        UUID legionId = UUID.randomUUID();
        UUID commanderId = UUID.randomUUID();
        List<Skeleton> created = new ArrayList<>(memberCount);
        int spawned = 0;

        for (int slot = 0; slot < memberCount; slot++) {
            Skeleton member = LegionMemberFactory.create(
                    level,
                    request,
                    definition,
                    legionId,
                    commanderId,
                    slot,
                    memberCount,
                    random);
            if (member == null) {
                // A null member at slot 0 aborts every mode, as does a null at any slot in a
                // fixed-size mode; later nulls in squad mode are skipped, so the squad comes out
                // smaller.
                if (isFixedSize(request.mode()) || slot == 0) {
                    // m_146870_ is applied to every member created so far before failure is
                    // reported.
                    created.forEach(Entity::m_146870_);
                    return SpawnResult.failed();
                }
                continue;
            }
            created.add(member);
            spawned++;
            // The effect plays once per request, for the first member, and slot 0 is always that
            // member because a null there has already aborted.
            if (slot == 0) {
                playSpawnEffect(level, request.owner().m_20183_(), member.m_20183_());
            }
        }

        if (isFixedSize(request.mode()) && spawned != memberCount) {
            created.forEach(Entity::m_146870_);
            return SpawnResult.failed();
        }
        // In squad mode the count can fall short of the plan: 5 planned with slot 3 returning null
        // gives a result of 4.
        return new SpawnResult(legionId, spawned);
    }

    private static boolean isFixedSize(LegionSpawnRequest.SpawnMode mode) {
        return mode == LegionSpawnRequest.SpawnMode.ARMY_STANDARD
                || mode == LegionSpawnRequest.SpawnMode.ARMY_STANDARD_COMMANDER;
    }

    /**
     * The particles appear at the centre of the spawn block, and the sound plays at the owner's
     * position, not the spawn position.
     */
    private static void playSpawnEffect(ServerLevel level, BlockPos ownerPos, BlockPos spawnPos) {
        level.m_8767_(ParticleTypes.f_123767_,
                spawnPos.m_123341_() + 0.5,
                spawnPos.m_123342_() + 0.5,
                spawnPos.m_123343_() + 0.5,
                20,
                0.3, 0.3, 0.3, 0.1);
        level.m_8767_(ParticleTypes.f_123809_,
                spawnPos.m_123341_() + 0.5,
                spawnPos.m_123342_() + 0.5,
                spawnPos.m_123343_() + 0.5,
                10,
                0.5, 0.5, 0.5, 0.0);
        level.m_8767_(ParticleTypes.f_123797_,
                spawnPos.m_123341_() + 0.5,
                spawnPos.m_123342_() + 0.5,
                spawnPos.m_123343_() + 0.5,
                15,
                0.5, 0.0, 0.5, 0.0);
        level.m_5594_(null, ownerPos, SoundEvents.f_12513_, SoundSource.PLAYERS, 0.3F, 1.0F);
    }
}
