/*
 * A legion snapshot in which command falls back to ESCORT when there is no leader. It is
 * operational only with a leader whose m_6084_ is true and at least one member.
 */
package com.example.mymod.kingarmor.legion;

import java.util.List;
import java.util.UUID;

import net.minecraft.world.entity.monster.Skeleton;

public record GuardLegion(UUID id, UUID ownerId, String type, Skeleton leader, List<Skeleton> members) {
    public LegionCommand command() { return leader == null ? LegionCommand.ESCORT : LegionCommand.read(leader.getPersistentData()); }
    public boolean isOperational() { return leader != null && leader.m_6084_() && !members.isEmpty(); }
}
