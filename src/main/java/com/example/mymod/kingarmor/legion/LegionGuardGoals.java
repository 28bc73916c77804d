package com.example.mymod.kingarmor.legion;

import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.player.Player;

/** Replaces a legion member's goals with the legion goal set. */
public final class LegionGuardGoals {
    private LegionGuardGoals() {
    }

    public static void configure(Skeleton guard) {
        guard.f_21345_.m_262460_(goal -> true);
        guard.f_21346_.m_262460_(goal -> true);

        guard.f_21345_.m_25352_(0, new FloatGoal(guard));
        guard.f_21345_.m_25352_(1, new LegionTacticalAttackGoal(guard));
        // Keep the formation ahead of ambient vanilla AI. Attack decisions keep priority 1.
        guard.f_21345_.m_25352_(3, new LegionFormationGoal(guard));
        guard.f_21345_.m_25352_(6, new LookAtPlayerGoal(guard, Player.class, 16.0F));
        guard.f_21345_.m_25352_(7, new RandomLookAroundGoal(guard));
    }
}
