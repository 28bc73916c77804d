/*
 * Keeps owned legion guards from attacking targets that LegionRelations forbids, both when a
 * target is chosen and by a periodic recheck. It also offers isProtectedKing for deciding whether
 * a player is the king a guard entity protects.
 */
package com.example.mymod.kingarmor.legion;

import com.example.mymod.kingarmor.KingGuardTracker;
import com.example.mymod.kingarmor.KingsFullSetBonusHandler;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LegionAllegianceHandler {

    private LegionAllegianceHandler() {
    }

    /**
     * Non-guards never protect anyone. A guard with an OwnerUUID protects only that player, and an
     * unowned guard protects any player wearing the full Kings set.
     */
    public static boolean isProtectedKing(LivingEntity user, Player player) {
        CompoundTag data = user.getPersistentData();
        if (!data.m_128471_("IsKingGuard")) {
            return false;
        }
        if (data.m_128403_("OwnerUUID")) {
            return data.m_128342_("OwnerUUID").equals(player.m_20148_());
        }
        return KingsFullSetBonusHandler.isWearingFullKingsSet(player);
    }

    /**
     * HIGHEST priority so the veto runs before other target-change handlers. It returns when the
     * level's f_46443_ flag is set and only touches owned guards; a null new target is left alone.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLegionTargetChange(LivingChangeTargetEvent event) {
        LivingEntity newTarget = event.getNewTarget();
        if (event.getEntity().m_9236_().f_46443_) {
            return;
        }
        if (!(event.getEntity() instanceof Skeleton guard) || !LegionRelations.isGuard(guard) || LegionRelations.ownerId(guard).isEmpty()) {
            return;
        }
        if (newTarget != null && !LegionRelations.canTarget(guard, newTarget)) {
            event.setNewTarget(null);
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.getServer().m_129921_() % 10 != 0) {
            return;
        }
        for (Skeleton guard : KingGuardTracker.guards()) {
            if (guard.m_5448_() != null && LegionRelations.ownerId(guard).isPresent() && !LegionRelations.canTarget(guard, guard.m_5448_())) {
                guard.m_6710_(null);
            }
        }
    }
}
