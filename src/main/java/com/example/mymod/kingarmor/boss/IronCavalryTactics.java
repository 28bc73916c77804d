/*
 * Picks a mounted unit's next move in a fight: a slash to one side, a ground stomp, holding
 * course, or rerouting. capture gathers nearby hostile targets, their capped velocities, weights,
 * health and fire state, any incoming projectile and the owner's recent attacker into a Snapshot.
 * decide then scores both slash variants and a stomp against the predicted positions of those
 * targets and compares them with a pass route. Every score and route depends on routeSafe, which
 * walks the ground step by step ahead of the horse, so terrain checks run on each call to decide.
 */
package com.example.mymod.kingarmor.boss;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

final class IronCavalryTactics {
    /**
     * At most this many of the nearest targets are sampled, which also bounds the per-target loops
     * in the scoring methods.
     */
    private static final int TARGET_LIMIT = 24;
    private static final double SCAN_RADIUS = 32.0;
    private static final double GLAIVE_RADIUS = 6.5;
    private static final double STOMP_RADIUS = 5.0;

    private IronCavalryTactics() {
    }

    static Snapshot capture(ServerLevel level, LivingEntity owner, Horse horse,
            Predicate<LivingEntity> hostile, Vec3 forward, double horizontalSpeed, int blockedTicks) {
        // Targets are searched in the horse's bounding box grown by 32 horizontally and 8
        // vertically, keeping only those the hostile predicate accepts.
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class,
                horse.m_20191_().m_82377_(SCAN_RADIUS, 8.0, SCAN_RADIUS), hostile);
        // Sorted nearest first, so the cut below drops the farthest targets.
        targets.sort(Comparator.comparingDouble(horse::m_20280_));
        if (targets.size() > TARGET_LIMIT) {
            targets = new ArrayList<>(targets.subList(0, TARGET_LIMIT));
        }

        List<TargetSample> samples = new ArrayList<>(targets.size());
        for (LivingEntity target : targets) {
            // Only horizontal motion is kept, and it is capped at length 0.6: 0.36 is 0.6 squared,
            // so a target moving at (0.9, 0, 0) is sampled as (0.6, 0, 0).
            Vec3 velocity = target.m_20184_().m_82542_(1.0, 0.0, 1.0);
            if (velocity.m_82556_() > 0.36) {
                velocity = velocity.m_82541_().m_82490_(0.6);
            }
            // A target counts as burning only with more than 20 fire ticks left.
            samples.add(new TargetSample(target, velocity, targetWeight(target), target.m_21223_(), target.m_20094_() > 20));
        }

        // Any projectile within 14 of the horse that passes the incoming test sets the flag.
        boolean incomingProjectile = !level.m_6443_(Projectile.class,
                horse.m_20191_().m_82400_(14.0), p -> incoming(p, horse, hostile)).isEmpty();
        // An attacker counts only if it struck the owner within the last 40 ticks; otherwise
        // attackDirection stays the zero vector, which stompScore and shouldInterruptReturn treat
        // as no attack.
        LivingEntity recentAttacker = owner.f_19797_ - owner.m_21213_() <= 40
                ? owner.m_21188_() : null;
        Vec3 attackDirection = recentAttacker == null ? Vec3.f_82478_
                : horizontal(recentAttacker.m_20182_().m_82546_(horse.m_20182_()));
        // forward is normalized here, and the slash, stomp and rotate math relies on it being a
        // unit vector.
        return new Snapshot(level, owner, horse, samples, forward.m_82541_(), horizontalSpeed,
                blockedTicks, incomingProjectile, attackDirection);
    }

    /**
     * Returns HOLD with no route when there are no targets; otherwise an attack needs a best score
     * of at least 5.0, and below that the pass route decides between HOLD and REROUTE.
     */
    static Decision decide(Snapshot snapshot) {
        if (snapshot.targets.isEmpty()) {
            return new Decision(Action.HOLD, -1, null, 0.0);
        }
        double left = slashScore(snapshot, 0);
        double right = slashScore(snapshot, 1);
        double stomp = stompScore(snapshot);
        Route route = bestPassRoute(snapshot);
        double best = Math.max(stomp, Math.max(left, right));
        if (best >= 5.0) {
            // The stomp wins ties with either slash.
            if (stomp >= left && stomp >= right) {
                return new Decision(Action.RE_STOMP, -1, route.point, stomp);
            }
            int lane;
            // Near-equal slash scores, for example left 6.0 and right 5.5 (difference 0.5), pick
            // the lane from the parity of the actor's tick count, so repeated ties alternate
            // sides.
            if (Math.abs(left - right) < 0.8) {
                lane = snapshot.actor.f_19797_ & 1;
            } else {
                lane = left > right ? 0 : 1;
            }
            return new Decision(lane == 0 ? Action.SLASH_LEFT : Action.SLASH_RIGHT, lane, route.point, Math.max(left, right));
        }
        // Holding also needs the horse to have been blocked for at most 9 ticks; a safe route with
        // longer blocking still reroutes.
        if (route.safe && snapshot.blockedTicks <= 9) {
            return new Decision(Action.HOLD, -1, route.point, route.score);
        }
        return new Decision(Action.REROUTE, -1, route.point, route.score);
    }

    /**
     * Returns true only if every 1.2-block step along the horizontal direction, up to distance,
     * has ground within 2 above or 3 below the previous step, no fluid of the checked tag at or
     * above the feet block, and no collision for the horse's box resting on that ground. With
     * distance 8 the steps are 1.2 to 7.2, six samples; a distance below 1.2 checks only the
     * starting ground.
     */
    static boolean routeSafe(ServerLevel level, Horse horse, Vec3 direction, double distance) {
        Vec3 horizontal = horizontal(direction);
        // Directions shorter than 0.1 count as unsafe rather than being normalized.
        if (horizontal.m_82556_() < 0.01) {
            return false;
        }
        horizontal = horizontal.m_82541_();
        int baseY = findCurrentGroundY(level, horse.m_20182_(), horse.m_20186_());
        if (baseY == Integer.MIN_VALUE) {
            return false;
        }
        for (double traveled = 1.2; traveled <= distance; traveled += 1.2) {
            Vec3 point = horse.m_20182_().m_82549_(horizontal.m_82490_(traveled));
            int targetY = findNextGroundY(level, point, baseY);
            if (targetY == Integer.MIN_VALUE) {
                return false;
            }
            BlockPos feet = BlockPos.m_274561_(point.f_82479_, targetY, point.f_82481_);
            if (level.m_6425_(feet.m_7494_()).m_205070_(FluidTags.f_13132_)
                    || level.m_6425_(feet).m_205070_(FluidTags.f_13132_)) {
                return false;
            }
            // The horse's box is moved so its bottom sits 0.01 above the top of the ground block
            // found at this step.
            AABB destination = horse.m_20191_().m_82386_(
                    point.f_82479_ - horse.m_20185_(), targetY + 1.01 - horse.m_20186_(), point.f_82481_ - horse.m_20189_());
            if (level.m_186434_(horse, destination).iterator().hasNext()) {
                return false;
            }
            // Each step is measured against the previous step's ground, so a slope can climb 2
            // blocks per step.
            baseY = targetY;
        }
        return true;
    }

    /**
     * strikeVariant 0 and 1 mirror which side of forward gets the longer prediction. Returns
     * negative infinity when blocked 6 or more ticks, when the 6.5-block path ahead is unsafe, or
     * when no target is hit.
     */
    private static double slashScore(Snapshot snapshot, int strikeVariant) {
        if (snapshot.blockedTicks >= 6 || !routeSafe(snapshot.level, snapshot.horse, snapshot.forward, GLAIVE_RADIUS)) {
            return Double.NEGATIVE_INFINITY;
        }
        double score = 0.0;
        int hits = 0;
        for (TargetSample sample : snapshot.targets) {
            LivingEntity target = sample.entity;
            Vec3 currentOffset = horizontal(target.m_20182_().m_82546_(snapshot.horse.m_20182_()));
            if (currentOffset.m_82556_() < 0.01) {
                continue;
            }
            // For unit vectors this is the sine of the signed angle from forward to the target,
            // from -1 to 1, and its sign gives the side.
            double side = crossY(snapshot.forward, currentOffset.m_82541_());
            double sideBias = strikeVariant == 0 ? (side + 1.0) * 0.5 : (1.0 - side) * 0.5;
            // Lead time runs from 5 to 10 ticks of velocity: with side 1, variant 0 uses 10 and
            // variant 1 uses 5.
            Vec3 future = target.m_20182_().m_82549_(sample.velocity.m_82490_(5.0 + sideBias * 5.0));
            Vec3 offset = horizontal(future.m_82546_(snapshot.horse.m_20182_()));
            double distance = offset.m_82553_();
            // A target is skipped if its predicted spot is closer than 0.05 or farther than 6.5,
            // more than 3 off the horse's height, well behind forward (cosine below -0.22), or not
            // in clear line from the horse.
            if (distance < 0.05 || distance > GLAIVE_RADIUS
                    || Math.abs(future.f_82480_ - snapshot.horse.m_20186_()) > 3.0
                    || snapshot.forward.m_82526_(offset.m_82541_()) < -0.22
                    || !lineClear(snapshot.level, snapshot.horse, target, future)) {
                continue;
            }
            hits++;
            score += sample.weight;
            if (sample.health <= 18.0F) {
                score += 2.6;
            }
            if (distance <= 4.0) {
                score += 0.7;
            }
            // nearbyCount checks current positions against the predicted spot, so the target
            // itself can add to this bonus.
            score += nearbyCount(snapshot.targets, future, 3.5) * 0.28;
        }
        // Example: two players, each 5 away, healthy and alone give 2 × (6 + 0.28) + 2.0 + 0.7 =
        // 15.26, while one 1.7-weight target gives 1.98 − 2.5 = −0.52.
        if (hits >= 2) {
            score += 2.0 + hits * 0.35;
        }
        if (hits == 1 && score < 5.0) {
            score -= 2.5;
        }
        if (snapshot.speed < 0.20) {
            score -= 0.8;
        }
        return hits == 0 ? Double.NEGATIVE_INFINITY : score;
    }

    /**
     * Predicts each target 8 ticks ahead and scores those within 5 horizontally and 2.6 vertically
     * in clear line. Returns negative infinity with no hits or when hasStompExit finds no way out.
     */
    private static double stompScore(Snapshot snapshot) {
        boolean[] sectors = new boolean[4];
        double score = 0.0;
        int easy = 0;
        int hits = 0;
        for (TargetSample sample : snapshot.targets) {
            LivingEntity target = sample.entity;
            Vec3 future = target.m_20182_().m_82549_(sample.velocity.m_82490_(8));
            Vec3 offset = horizontal(future.m_82546_(snapshot.horse.m_20182_()));
            double distance = offset.m_82553_();
            if (distance > STOMP_RADIUS || Math.abs(future.f_82480_ - snapshot.horse.m_20186_()) > 2.6 || !lineClear(snapshot.level, snapshot.horse, target, future)) {
                continue;
            }
            hits++;
            if (sample.weight < 4.0) {
                easy++;
            }
            // atan2 gives −π to π; adding π and dividing by π/2 maps it to 0–4, and the clamp
            // folds exactly 4 into the last of the four quadrants.
            double angle = Math.atan2(offset.f_82481_, offset.f_82479_);
            int sector = Mth.m_14107_((angle + Math.PI) / (Math.PI / 2.0));
            sectors[Mth.m_14045_(sector, 0, 3)] = true;
            score += sample.weight * 0.82;
            if (sample.health <= 8.0F) {
                score += 2.2;
            }
            if (sample.burning) {
                score -= 0.45;
            }
        }
        int coveredSectors = 0;
        for (boolean value : sectors) {
            if (value) {
                coveredSectors++;
            }
        }
        // Example: three healthy 1.7-weight targets in three quadrants score 3 × 1.394 + 7 + 4 =
        // 15.18 before the speed and blocking terms.
        if (coveredSectors >= 3) {
            score += 7.0;
        }
        // Only the default 1.7 weight is below 4, so this counts ordinary targets.
        if (easy >= 3) {
            score += 4.0;
        }
        if (snapshot.blockedTicks > 3 || snapshot.speed < 0.18) {
            score += 5.0;
        }
        // An attacker coming from off to the side or from behind (cosine below 0.25 against
        // forward) favors the stomp.
        if (snapshot.attackDirection.m_82556_() > 0.01 && snapshot.forward.m_82526_(snapshot.attackDirection) < 0.25) {
            score += 3.0;
        }

        // A fast, unobstructed charge makes stomping less attractive.
        if (snapshot.speed > 0.52 && snapshot.blockedTicks == 0) {
            score -= 5.5;
        }
        if (hits == 1) {
            score -= 3.0;
        }
        return hits == 0 || !hasStompExit(snapshot) ? Double.NEGATIVE_INFINITY : score;
    }

    /**
     * Aims past the target with the highest weight plus 1.7 per target within 5 of it, including
     * itself, at a point 6 beyond its 8-tick prediction as seen from the horse. If the 8-block
     * path toward it is unsafe, forward turned by ±42 then ±76 degrees is tried, pointing 10 ahead
     * with score 1.0; if all fail, the horse's own position with score −5 is returned as unsafe.
     */
    private static Route bestPassRoute(Snapshot snapshot) {
        TargetSample pressured = snapshot.targets.stream()
                .max(Comparator.comparingDouble(sample -> sample.weight
                        + nearbyCount(snapshot.targets, sample.entity.m_20182_(), 5.0) * 1.7))
                .orElse(null);
        if (pressured == null) {
            return new Route(null, false, 0.0);
        }
        Vec3 clusterFuture = pressured.entity.m_20182_().m_82549_(pressured.velocity.m_82490_(8));
        Vec3 direction = horizontal(clusterFuture.m_82546_(snapshot.horse.m_20182_()));
        direction = direction.m_82556_() < 0.01 ? snapshot.forward : direction.m_82541_();
        Vec3 candidate = clusterFuture.m_82549_(direction.m_82490_(6.0));
        if (routeSafe(snapshot.level, snapshot.horse, candidate.m_82546_(snapshot.horse.m_20182_()), 8.0)) {
            return new Route(candidate, true, pressured.weight + nearbyCount(snapshot.targets, clusterFuture, 5.0));
        }
        for (float offset : new float[] {42.0F, -42.0F, 76.0F, -76.0F}) {
            Vec3 alternate = rotate(snapshot.forward, offset);
            if (routeSafe(snapshot.level, snapshot.horse, alternate, 8.0)) {
                return new Route(snapshot.horse.m_20182_().m_82549_(alternate.m_82490_(10.0)), true, 1.0);
            }
        }
        return new Route(snapshot.horse.m_20182_(), false, -5.0);
    }

    private static boolean hasStompExit(Snapshot snapshot) {
        // The straight-ahead exit is tried first, then pairs widening to either side; 5.5 allows
        // four 1.2-block steps.
        for (float offset : new float[] {0.0F, 55.0F, -55.0F, 105.0F, -105.0F}) {
            if (routeSafe(snapshot.level, snapshot.horse, rotate(snapshot.forward, offset), 5.5)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rays from 1 above the horse's position to the predicted spot, raised by 0.55 of the target's
     * height but at most 1.2, against block colliders with fluids ignored; clear means the ray hit
     * nothing.
     */
    private static boolean lineClear(ServerLevel level, Horse horse, LivingEntity target, Vec3 future) {
        Vec3 from = horse.m_20182_().m_82520_(0.0, 1.0, 0.0);
        Vec3 to = future.m_82520_(0.0, Math.min(1.2, target.m_20206_() * 0.55), 0.0);
        return level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, horse)).m_6662_() == HitResult.Type.MISS;
    }

    /**
     * Scans from the block just under y down to 6 below, clamped to the world floor; at y = 64.0
     * the top is 63, the block beneath the feet.
     */
    private static int findCurrentGroundY(ServerLevel level, Vec3 point, double y) {
        int top = Mth.m_14107_(y - 0.05), bottom = Math.max(level.m_141937_(), Mth.m_14107_(y - 6.0));
        return findGroundY(level, point, top, bottom);
    }

    private static int findNextGroundY(ServerLevel level, Vec3 point, int base) {
        // Clamped to the world's height limits so the scan never leaves the buildable range.
        int top = Math.min(level.m_151558_() - 1, base + 2);
        int bottom = Math.max(level.m_141937_(), base - 3);
        return findGroundY(level, point, top, bottom);
    }

    /**
     * Returns the highest Y in top..bottom whose block has a sturdy upward face, or
     * Integer.MIN_VALUE when none does, which callers treat as no ground.
     */
    private static int findGroundY(ServerLevel level, Vec3 point, int top, int bottom) {
        for (int y = top; y >= bottom; y--) {
            BlockPos position = BlockPos.m_274561_(point.f_82479_, y, point.f_82481_);
            if (level.m_8055_(position).m_60783_(level, position, Direction.UP)) {
                return y;
            }
        }
        return Integer.MIN_VALUE;
    }

    private static boolean incoming(Projectile projectile, Horse horse, Predicate<LivingEntity> hostile) {
        Entity shooter = projectile.m_19749_();
        // A projectile shot by a living non-hostile is ignored; one with no shooter or a
        // non-living shooter still counts.
        if (shooter instanceof LivingEntity living && !hostile.test(living)) {
            return false;
        }
        Vec3 motion = projectile.m_20184_();
        Vec3 toHorse = horse.m_20191_().m_82399_().m_82546_(projectile.m_20182_());
        // Needs speed above 0.2 (0.04 squared), a distance above about 0.71 to the horse's box
        // centre, and a heading within roughly 44 degrees of it (cosine above 0.72).
        return motion.m_82556_() > 0.04 && toHorse.m_82556_() > 0.5
                && motion.m_82541_().m_82526_(toHorse.m_82541_()) > 0.72;
    }

    private static double targetWeight(LivingEntity target) {
        if (target instanceof Player) {
            return 6.0;
        }
        if (target instanceof NewKingBossEntity) {
            return 6.0;
        }
        if (target instanceof OldKingdomLegionEntity legion && legion.isChampion()) {
            return 5.0;
        }
        if (target instanceof ExpeditionLegionEntity legion && legion.isCaptain()) {
            return 4.5;
        }
        return 1.7;
    }

    /**
     * Compares squared distances, and a target exactly on the radius counts.
     */
    private static int nearbyCount(List<TargetSample> targets, Vec3 center, double radius) {
        double radiusSquared = radius * radius;
        int count = 0;
        for (TargetSample sample : targets) {
            if (sample.entity.m_20182_().m_82557_(center) <= radiusSquared) {
                count++;
            }
        }
        return count;
    }

    private static double crossY(Vec3 a, Vec3 b) {
        return a.f_82479_ * b.f_82481_ - a.f_82481_ * b.f_82479_;
    }

    private static Vec3 horizontal(Vec3 value) {
        return new Vec3(value.f_82479_, 0.0, value.f_82481_);
    }

    private static Vec3 rotate(Vec3 direction, float degrees) {
        double radians = Math.toRadians(degrees);
        double sin = Math.sin(radians);
        double cos = Math.cos(radians);
        return new Vec3(direction.f_82479_ * cos - direction.f_82481_ * sin, 0.0,
                direction.f_82479_ * sin + direction.f_82481_ * cos).m_82541_();
    }

    enum Action {
        SLASH_LEFT,
        SLASH_RIGHT,
        RE_STOMP,
        HOLD,
        REROUTE
    }

    /**
     * strikeVariant is 0 or 1 for the slashes and −1 for every other action.
     */
    record Decision(Action action, int strikeVariant, Vec3 routePoint, double score) {
    }

    record Snapshot(
            ServerLevel level,
            LivingEntity actor,
            Horse horse,
            List<TargetSample> targets,
            Vec3 forward,
            double speed,
            int blockedTicks,
            boolean incomingProjectile,
            Vec3 attackDirection
    ) {
        boolean hasEnemies() {
            return !targets.isEmpty();
        }

        /**
         * Interrupts on any incoming projectile or recent attacker, on any target within 10 blocks
         * (100 squared), or on one within 18 (324 squared) that has weight 4 or more or is a mob
         * targeting the actor.
         */
        boolean shouldInterruptReturn() {
            if (incomingProjectile || attackDirection.m_82556_() > 0.01) {
                return true;
            }
            for (TargetSample sample : targets) {
                double distance = sample.entity.m_20280_(horse);
                if (distance <= 100.0
                        || distance <= 324.0 && (sample.weight >= 4.0
                        || sample.entity instanceof Mob mob && mob.m_5448_() == actor)) {
                    return true;
                }
            }
            return false;
        }
    }

    private record TargetSample(
            LivingEntity entity,
            Vec3 velocity,
            double weight,
            float health,
            boolean burning
    ) {
    }

    private record Route(Vec3 point, boolean safe, double score) {
    }
}
