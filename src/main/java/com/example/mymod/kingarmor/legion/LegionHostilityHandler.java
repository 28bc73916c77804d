/*
 * On the server, gives each joining mob that implements Enemy, except Wardens and Ender Dragons,
 * one HostileMobLegionTargetGoal at priority 4. When a legion-member skeleton damages such a mob,
 * the skeleton is passed to the mob's m_6703_ and m_6710_.
 */
package com.example.mymod.kingarmor.legion;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Lets hostile monsters target legion members and fight back when hit by them. */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LegionHostilityHandler {
    private static final int LEGION_TARGET_PRIORITY = 4;
    /**
     * Weak keys let the set drop mobs once nothing else references them, and add returning false
     * stops a mob that joins again from getting a second goal.
     */
    private static final Set<Mob> CONFIGURED_MOBS = Collections.newSetFromMap(new WeakHashMap<>());

    private LegionHostilityHandler() {
    }

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_() || !(event.getEntity() instanceof Mob mob)) {
            return;
        }
        if (canTargetLegion(mob) && CONFIGURED_MOBS.add(mob)) {
            mob.f_21346_.m_25352_(LEGION_TARGET_PRIORITY,
                    new HostileMobLegionTargetGoal(mob));
        }
    }

    /** A monster hurt by a legion member retaliates against that member. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLegionMemberHurtsMonster(LivingHurtEvent event) {
        if (event.getEntity().m_9236_().m_5776_() || !(event.getEntity() instanceof Mob victim)
                || !canTargetLegion(victim)
                || !(event.getSource().m_7639_() instanceof Skeleton guard)
                || !LegionRelations.isLegionMember(guard)) {
            return;
        }
        victim.m_6703_(guard);
        victim.m_6710_(guard);
    }

    private static boolean canTargetLegion(Mob mob) {
        return mob instanceof Enemy
                && !(mob instanceof Warden)
                && !(mob instanceof EnderDragon);
    }
}
