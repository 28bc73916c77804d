/*
 * Forge handlers stop entities that EmberThroneTeamRules.areAllied pairs from hurting or targeting
 * each other: allied attacks are cancelled, projectiles pass through allies, allied targets are
 * cleared and allies are removed from explosions. Each runs at highest priority, so later
 * listeners see the changed event. Joining entities pass through inheritTeam, which the other
 * handlers' ally checks depend on.
 */
package com.example.mymod.kingarmor.boss;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class EmberThroneTeamEvents {
    private EmberThroneTeamEvents() {}

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onFriendlyAttack(LivingAttackEvent event) {
        Entity causing = event.getSource().m_7639_();
        Entity direct = event.getSource().m_7640_();
        // Either source alone being allied cancels, so an allied shooter's arrow is blocked even
        // when the arrow itself has no team; the identity checks keep self-damage from being
        // cancelled.
        if ((causing != null && causing != event.getEntity() && EmberThroneTeamRules.areAllied(causing, event.getEntity()))
                || (direct != null && direct != event.getEntity() && EmberThroneTeamRules.areAllied(direct, event.getEntity()))) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onProjectileImpact(ProjectileImpactEvent event) {
        if (event.getProjectile() instanceof AbstractArrow arrow
                && arrow.getPersistentData().m_128471_("fantasyweapons:expedition_arrow")
                && event.getRayTraceResult().m_6662_() == HitResult.Type.BLOCK) {
            // Expedition arrows vanish when they hit a block.
            arrow.m_146870_();
            // Returning here skips the ally check, which only concerns entity hits.
            return;
        }
        if (event.getRayTraceResult() instanceof EntityHitResult entityHit
                && EmberThroneTeamRules.areAllied(event.getProjectile(), entityHit.m_82443_())) {
            // Skipping the entity lets the projectile fly on past the ally instead of stopping on
            // it.
            event.setImpactResult(ProjectileImpactEvent.ImpactResult.SKIP_ENTITY);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onTargetChange(LivingChangeTargetEvent event) {
        LivingEntity target = event.getNewTarget();
        if (target != null && EmberThroneTeamRules.areAllied(event.getEntity(), target)) {
            // Clearing the target leaves the event uncancelled, so the entity ends up with no
            // target rather than keeping its old one.
            event.setNewTarget(null);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onExplosion(ExplosionEvent.Detonate event) {
        Entity source = event.getExplosion().m_253049_();
        if (source == null) {
            // Explosions without a source entity still hit every entity.
            return;
        }
        // The source is kept out of the ally test, so its own explosion still affects it.
        event.getAffectedEntities().removeIf(entity -> entity != source && EmberThroneTeamRules.areAllied(source, entity));
    }

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        // Team inheritance only happens when this level check is false.
        if (!event.getLevel().m_5776_()) {
            EmberThroneTeamRules.inheritTeam(event.getEntity());
        }
    }
}
