/*
 * Goal that makes a mob target Skeletons accepted by LegionRelations.isLegionMember. isHostileNow
 * gates both starting and continuing, so the target is dropped as soon as the mob stops counting
 * as hostile.
 */
package com.example.mymod.kingarmor.legion;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Spider;

final class HostileMobLegionTargetGoal extends NearestAttackableTargetGoal<Skeleton> {
    private final Mob hostileMob;

    HostileMobLegionTargetGoal(Mob hostileMob) {
        // The arguments are a random check interval of 10, must see the target, no reach
        // requirement, and the legion-member predicate as the target filter.
        super(hostileMob, Skeleton.class, 10, true, false, LegionRelations::isLegionMember);
        this.hostileMob = hostileMob;
    }

    @Override
    public boolean m_8036_() {
        return isHostileNow() && super.m_8036_();
    }

    @Override
    public boolean m_8045_() {
        return isHostileNow() && super.m_8045_();
    }

    private boolean isHostileNow() {
        // A NeutralMob whose m_21660_ is false never targets legion members.
        if (hostileMob instanceof NeutralMob neutralMob && !neutralMob.m_21660_()) return false;
        // Spiders stay docile in bright light.
        if (hostileMob instanceof Spider
                && hostileMob.m_9236_().m_46803_(hostileMob.m_20183_()) >= 10) return false;
        return true;
    }
}
