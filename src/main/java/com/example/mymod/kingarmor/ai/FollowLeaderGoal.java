/*
 * Walks a soldier skeleton toward its leader while the leader is alive, is beyond the stop
 * distance, and the soldier has no target. Gaining a target ends the goal, so combat goals can
 * take over.
 */
package com.example.mymod.kingarmor.ai;

import java.util.EnumSet;

import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Skeleton;

public class FollowLeaderGoal extends Goal {
    private final Skeleton soldier;
    private final Skeleton leader;
    private final double speedModifier;
    private final float stopDistance;
    private int timeToRecalcPath;

    public FollowLeaderGoal(Skeleton soldier, Skeleton leader, double speedModifier, float stopDistance) {
        this.soldier = soldier;
        this.leader = leader;
        this.speedModifier = speedModifier;
        // Stored squared so it compares directly with the squared distance; e.g. 4.0 becomes 16.0.
        this.stopDistance = stopDistance * stopDistance;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    public boolean m_8036_() {
        return this.leader.m_6084_()
                && this.soldier.m_20280_(this.leader) > this.stopDistance
                && this.soldier.m_5448_() == null;
    }

    public boolean m_8045_() {
        return this.leader.m_6084_()
                && !this.soldier.m_21573_().m_26571_()
                && this.soldier.m_20280_(this.leader) > this.stopDistance
                && this.soldier.m_5448_() == null;
    }

    public void m_8056_() {
        this.timeToRecalcPath = 0;
    }

    public void m_8041_() {
        this.soldier.m_21573_().m_26573_();
    }

    public void m_8037_() {
        this.soldier.m_21563_().m_24960_(leader, 10.0f, (float) this.soldier.m_8132_());
        // The path is rebuilt only when this countdown runs out, and m_8056_ sets it to 0 so the
        // first tick paths at once.
        if (--this.timeToRecalcPath <= 0) {
            this.timeToRecalcPath = m_183277_(10);
            this.soldier.m_21573_().m_5624_(leader, this.speedModifier);
        }
    }
}
