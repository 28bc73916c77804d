/*
 * Combat rules shared by the golden rush code: target filters, two damage sources and a way to
 * turn a struck entity on the player. isValidTarget is the stricter filter, adding a rule against
 * the player's own legion members to the signpost filter.
 */
package com.example.mymod.GoldenRush;

import com.example.mymod.ModDamageSources;
import com.example.mymod.kingarmor.boss.EmberThroneTeamRules;
import com.example.mymod.kingarmor.legion.LegionAllegianceHandler;
import com.example.mymod.kingarmor.legion.LegionRelations;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;

public final class GoldenRushCombat {
    private GoldenRushCombat() {
    }

    public static boolean isValidTarget(ServerPlayer player, LivingEntity target) {
        return isValidSignpostTarget(player, target)
                && !LegionRelations.isOwnedLegionMember(player, target);
    }

    /**
     * The target must not be the player itself, must be alive and attackable, must not be allied
     * with the player's team, and must not be allied under the Ember Throne rules.
     */
    public static boolean isValidSignpostTarget(ServerPlayer player, LivingEntity target) {
        return target != player
                && target.m_6084_()
                && target.m_6097_()
                && !target.m_7307_(player)
                && !EmberThroneTeamRules.areAllied(player, target);
    }

    public static boolean isOwnedLegionMember(ServerPlayer player, LivingEntity target) {
        return LegionRelations.isOwnedLegionMember(player, target);
    }

    /**
     * Builds the source from the damage-type registry entry for GOLDEN_RUSH, with the player as
     * both the direct and the causing entity.
     */
    public static DamageSource piercingDamage(ServerPlayer player) {
        return new DamageSource(player.m_9236_().m_9598_()
                .m_175515_(Registries.f_268580_)
                .m_246971_(ModDamageSources.GOLDEN_RUSH), player, player);
    }

    /**
     * Built the same way as piercingDamage, but with the GOLDEN_RUSH_HYMN key, so the two can be
     * told apart wherever the damage type is checked.
     */
    public static DamageSource hymnTrueDamage(ServerPlayer player) {
        return new DamageSource(player.m_9236_().m_9598_()
                .m_175515_(Registries.f_268580_)
                .m_246971_(ModDamageSources.GOLDEN_RUSH_HYMN), player, player);
    }

    public static void alertTarget(ServerPlayer player, LivingEntity target) {
        // A protected king is not alerted at all; no aggro or anger is applied.
        if (LegionAllegianceHandler.isProtectedKing(target, player)) {
            return;
        }

        // The player is recorded as the last attacker and as the last attacking player.
        target.m_6703_(player);
        target.m_6598_(player);
        // Neutral mobs get the player's UUID as their anger target, and their anger timer is
        // started.
        if (target instanceof NeutralMob neutralMob) {
            neutralMob.m_6925_(player.m_20148_());
            neutralMob.m_6825_();
        }
        // The player is only set as the mob's target if the mob is able to attack the player.
        if (target instanceof Mob mob && mob.m_6779_(player)) {
            mob.m_6710_(player);
        }
    }
}
