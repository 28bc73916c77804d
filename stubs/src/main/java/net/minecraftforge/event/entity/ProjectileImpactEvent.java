// Stand-in for Forge 1.20.1 net.minecraftforge.event.entity.ProjectileImpactEvent: a projectile hits something; the impact result decides what happens.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class ProjectileImpactEvent extends EntityEvent {
    public enum ImpactResult {
        DEFAULT, SKIP_ENTITY, STOP_AT_CURRENT, STOP_AT_CURRENT_NO_DAMAGE
    }

    private final HitResult ray;
    private final Projectile projectile;
    private ImpactResult result = ImpactResult.DEFAULT;

    public ProjectileImpactEvent(Projectile projectile, HitResult ray) {
        super(projectile);
        this.ray = ray;
        this.projectile = projectile;
    }

    @Override
    public boolean isCancelable() {
        return true;
    }

    // Canceling is the old way of saying STOP_AT_CURRENT_NO_DAMAGE.
    @Override
    public void setCanceled(boolean cancel) {
        super.setCanceled(cancel);
        result = cancel ? ImpactResult.STOP_AT_CURRENT_NO_DAMAGE : ImpactResult.DEFAULT;
    }

    public HitResult getRayTraceResult() {
        return ray;
    }

    public Projectile getProjectile() {
        return projectile;
    }

    public void setImpactResult(ImpactResult result) {
        this.result = result;
        super.setCanceled(result == ImpactResult.STOP_AT_CURRENT_NO_DAMAGE);
    }

    public ImpactResult getImpactResult() {
        return result;
    }
}
