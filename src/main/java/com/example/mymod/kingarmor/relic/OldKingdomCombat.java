/*
 * Decides whether a player's relic attack may hurt a target. Targets failing m_6084_, the owner,
 * owned legion members and tamed animals it owns are rejected first. Allies from either team check
 * are rejected next. Other players pass only when m_7099_ allows it.
 */
package com.example.mymod.kingarmor.relic;

import com.example.mymod.kingarmor.boss.EmberThroneTeamRules;
import com.example.mymod.kingarmor.legion.LegionRelations;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;

/** Shared targeting rules for relic attacks. */
public final class OldKingdomCombat {
    private OldKingdomCombat() {
    }

    public static boolean canHarm(Player owner, LivingEntity target) {
        if (!target.m_6084_() || target == owner || LegionRelations.isOwnedLegionMember(owner, target)) {
            return false;
        }
        if (target instanceof TamableAnimal tame && tame.m_21830_(owner)) {
            return false;
        }
        if (owner.m_7307_(target) || EmberThroneTeamRules.areAllied(owner, target)) {
            return false;
        }
        // Non-player targets that pass the earlier checks are always harmable.
        return !(target instanceof Player other) || owner.m_7099_(other);
    }
}
