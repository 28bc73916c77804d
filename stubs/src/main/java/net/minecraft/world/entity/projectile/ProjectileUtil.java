// Stand-in for Minecraft 1.20.1 net.minecraft.world.entity.projectile.ProjectileUtil: entity hits along a path (box clip geometry) and mob arrows.
package net.minecraft.world.entity.projectile;

import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArrowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {
    }

    /** The nearest entity in the search box whose box (grown by 0.3) the segment from -> to passes through. */
    public static EntityHitResult m_37304_(Level level, Entity shooter, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter) {
        return m_150175_(level, shooter, from, to, box, filter, 0.3F);
    }

    public static EntityHitResult m_150175_(Level level, Entity shooter, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter,
            float inflate) {
        double best = Double.MAX_VALUE;
        Entity bestEntity = null;
        Vec3 bestPoint = null;
        for (Entity candidate : level.m_6249_(shooter, box, filter)) {
            AABB bounds = candidate.m_20191_().m_82400_(inflate);
            Vec3 point = bounds.m_82390_(from) ? from : bounds.m_82371_(from, to).orElse(null);
            if (point == null) continue;
            double distance = from.m_82557_(point);
            if (distance < best) {
                best = distance;
                bestEntity = candidate;
                bestPoint = point;
            }
        }
        return bestEntity == null ? null : new EntityHitResult(bestEntity, bestPoint);
    }

    /** What an entity moving by its motion this tick hits first: an entity on the path, else the block, else a miss. */
    public static HitResult m_278158_(Entity mover, Predicate<Entity> filter) {
        Vec3 from = mover.m_20182_();
        Vec3 to = from.m_82549_(mover.m_20184_());
        HitResult hit = mover.m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mover));
        if (hit.m_6662_() != HitResult.Type.MISS) {
            to = hit.m_82450_();
        }
        EntityHitResult entityHit = m_37304_(mover.m_9236_(), mover, from, to,
                mover.m_20191_().m_82369_(mover.m_20184_()).m_82400_(1.0D), filter);
        return entityHit != null ? entityHit : hit;
    }

    /** The arrow a mob shoots: made by the ammo's ArrowItem (plain arrows otherwise), damage scaled by the draw power. */
    public static AbstractArrow m_37300_(LivingEntity shooter, ItemStack ammo, float power) {
        ArrowItem arrowItem = ammo.m_41720_() instanceof ArrowItem item ? item : (ArrowItem) Items.f_42412_;
        AbstractArrow arrow = arrowItem.m_6394_(shooter.m_9236_(), ammo, shooter);
        arrow.m_36781_(power * 2.0D + 0.5D);
        return arrow;
    }
}
