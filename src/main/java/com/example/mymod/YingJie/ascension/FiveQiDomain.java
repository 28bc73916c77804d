/*
 * Turns five spear positions into a colored domain and tests whether positions fall inside it.
 * create rejects sets that are not exactly five, that have a pair farther apart than
 * MAX_PAIR_DISTANCE, whose hull is too small, or whose outer spears crowd their angular neighbors.
 * Otherwise the spear nearest the centroid becomes YELLOW, and the other four get colors by
 * matching their bearings around the centroid to four fixed angles. contains then uses the stored
 * hull and the mean f_82480_.
 */
package com.example.mymod.YingJie.ascension;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;

public final class FiveQiDomain {
    /**
     * Hull area and neighbor spacing use only f_82479_ and f_82481_; HALF_HEIGHT bounds contains
     * on f_82480_, above and below centerY.
     */
    public static final double MAX_PAIR_DISTANCE = 128.0;
    public static final double MIN_ADJACENT_DISTANCE = 6.0;
    public static final double MIN_HORIZONTAL_AREA = 36.0;
    public static final double HALF_HEIGHT = 32.0;

    private final List<SpearPoint> spears;
    private final List<Vec3> hull;
    private final double centerY;

    private FiveQiDomain(List<SpearPoint> spears, List<Vec3> hull, double centerY) {
        this.spears = List.copyOf(spears);
        this.hull = List.copyOf(hull);
        this.centerY = centerY;
    }

    public static Optional<FiveQiDomain> create(List<RawSpear> rawSpears) {
        // assignCardinalColors has only four targets, so this check keeps the outer list at four
        // spears or fewer.
        if (rawSpears.size() != 5) return Optional.empty();
        for (int i = 0; i < rawSpears.size(); i++) {
            for (int j = i + 1; j < rawSpears.size(); j++) {
                if (rawSpears.get(i).position().m_82554_(rawSpears.get(j).position()) > MAX_PAIR_DISTANCE) {
                    return Optional.empty();
                }
            }
        }
        Vec3 centroid = rawSpears.stream().map(RawSpear::position).reduce(Vec3.f_82478_, Vec3::m_82549_)
                .m_82490_(1.0D / rawSpears.size());
        RawSpear center = rawSpears.stream()
                .min(Comparator.comparingDouble(s -> horizontalDistanceSqr(s.position(), centroid)))
                .orElseThrow();
        // Filtering by id drops every spear that shares the center's id, so duplicate ids leave
        // fewer than four outer spears, and the dropped ones are all colored YELLOW.
        List<RawSpear> outer = rawSpears.stream().filter(s -> !s.id().equals(center.id())).toList();
        Map<UUID, Integer> colors = assignCardinalColors(outer, centroid);
        colors.put(center.id(), QiColor.YELLOW.id);
        List<Vec3> hull = convexHull(rawSpears.stream().map(RawSpear::position).toList());
        // Collinear or coinciding points leave fewer than three hull vertices; an exact 6 by 6
        // square (area 36) still passes because the test is strict.
        if (hull.size() < 3 || polygonArea(hull) < MIN_HORIZONTAL_AREA) return Optional.empty();
        List<Vec3> outerAngles = new ArrayList<>(outer.stream().map(RawSpear::position).toList());
        // Sorting by atan2 around the centroid puts the outer four in circular order, so the loop
        // compares each spear with its neighbor, wrapping from last to first, against 6 squared.
        outerAngles.sort(Comparator.comparingDouble(p -> Math.atan2(p.f_82481_ - centroid.f_82481_, p.f_82479_ - centroid.f_82479_)));
        for (int i = 0; i < outerAngles.size(); i++) {
            Vec3 a = outerAngles.get(i);
            Vec3 b = outerAngles.get((i + 1) % outerAngles.size());
            if (horizontalDistanceSqr(a, b) < MIN_ADJACENT_DISTANCE * MIN_ADJACENT_DISTANCE) return Optional.empty();
        }
        List<SpearPoint> points = rawSpears.stream()
                .map(s -> new SpearPoint(s.id(), s.entityId(), s.position(), colors.getOrDefault(s.id(), QiColor.YELLOW.id)))
                .toList();
        // centerY is the mean f_82480_ of all five positions, the level that HALF_HEIGHT is
        // measured from.
        double y = rawSpears.stream().mapToDouble(s -> s.position().f_82480_).average().orElse(centroid.f_82480_);
        return Optional.of(new FiveQiDomain(points, hull, y));
    }

    public List<SpearPoint> spears() {
        return spears;
    }

    public List<Vec3> hull() {
        return hull;
    }

    /**
     * After the slab check, an even-odd ray test runs: each hull edge whose f_82481_ range
     * straddles the position and whose crossing lies at a larger f_82479_ flips inside, so an odd
     * count of crossings means inside.
     */
    public boolean contains(Vec3 position) {
        if (Math.abs(position.f_82480_ - centerY) > HALF_HEIGHT) return false;
        boolean inside = false;
        for (int i = 0, j = hull.size() - 1; i < hull.size(); j = i++) {
            Vec3 a = hull.get(i);
            Vec3 b = hull.get(j);
            // Edges whose ends have equal f_82481_ fail the straddle test, so the division is
            // reached only when those values differ.
            if (((a.f_82481_ > position.f_82481_) != (b.f_82481_ > position.f_82481_))
                    && position.f_82479_ < (b.f_82479_ - a.f_82479_) * (position.f_82481_ - a.f_82481_)
                    / (b.f_82481_ - a.f_82481_ + 1.0E-9D) + a.f_82479_) {
                inside = !inside;
            }
        }
        return inside;
    }

    /**
     * Tries all 24 assignments of the four targets, summing each outer spear's angleDistance from
     * its assigned target, and keeps the lowest total, taking the first one found on ties. Spears
     * near bearings 0, π/2, π and -π/2 get GREEN, RED, WHITE and BLACK.
     */
    private static Map<UUID, Integer> assignCardinalColors(List<RawSpear> outer, Vec3 centroid) {
        double[] targets = {0.0D, Math.PI / 2.0D, Math.PI, -Math.PI / 2.0D};
        int[] colors = {QiColor.GREEN.id, QiColor.RED.id, QiColor.WHITE.id, QiColor.BLACK.id};
        int[][] orders = permutations();
        double best = Double.MAX_VALUE;
        int[] bestOrder = orders[0];
        for (int[] order : orders) {
            double total = 0.0D;
            for (int i = 0; i < outer.size(); i++) {
                Vec3 p = outer.get(i).position();
                double angle = Math.atan2(p.f_82481_ - centroid.f_82481_, p.f_82479_ - centroid.f_82479_);
                total += angleDistance(angle, targets[order[i]]);
            }
            if (total < best) {
                best = total;
                bestOrder = order;
            }
        }
        Map<UUID, Integer> result = new HashMap<>();
        for (int i = 0; i < outer.size(); i++) result.put(outer.get(i).id(), colors[bestOrder[i]]);
        return result;
    }

    /**
     * Uses a monotone chain: points sorted by f_82479_ then f_82481_ form a lower and an upper
     * chain, popping whenever cross is at or below zero, so collinear and duplicate points drop
     * out. Each chain's last point repeats the other chain's first, hence the two removals. Five
     * collinear points leave just the two endpoints.
     */
    private static List<Vec3> convexHull(List<Vec3> input) {
        List<Vec3> points = input.stream()
                .sorted(Comparator.comparingDouble((Vec3 p) -> p.f_82479_).thenComparingDouble(p -> p.f_82481_))
                .toList();
        List<Vec3> lower = new ArrayList<>();
        for (Vec3 p : points) {
            while (lower.size() >= 2 && cross(lower.get(lower.size() - 2), lower.get(lower.size() - 1), p) <= 0.0D) {
                lower.remove(lower.size() - 1);
            }
            lower.add(p);
        }
        List<Vec3> upper = new ArrayList<>();
        for (int i = points.size() - 1; i >= 0; i--) {
            Vec3 p = points.get(i);
            while (upper.size() >= 2 && cross(upper.get(upper.size() - 2), upper.get(upper.size() - 1), p) <= 0.0D) {
                upper.remove(upper.size() - 1);
            }
            upper.add(p);
        }
        lower.remove(lower.size() - 1);
        upper.remove(upper.size() - 1);
        lower.addAll(upper);
        return lower;
    }

    /**
     * Computes a shoelace sum, made independent of vertex order by the absolute value; a 6 by 6
     * square sums to ±72, giving 36.
     */
    private static double polygonArea(List<Vec3> polygon) {
        double sum = 0.0D;
        for (int i = 0; i < polygon.size(); i++) {
            Vec3 a = polygon.get(i);
            Vec3 b = polygon.get((i + 1) % polygon.size());
            sum += a.f_82479_ * b.f_82481_ - b.f_82479_ * a.f_82481_;
        }
        return Math.abs(sum) * 0.5D;
    }

    private static double cross(Vec3 a, Vec3 b, Vec3 c) {
        return (b.f_82479_ - a.f_82479_) * (c.f_82481_ - a.f_82481_)
                - (b.f_82481_ - a.f_82481_) * (c.f_82479_ - a.f_82479_);
    }

    private static double horizontalDistanceSqr(Vec3 a, Vec3 b) {
        double dx = a.f_82479_ - b.f_82479_;
        double dz = a.f_82481_ - b.f_82481_;
        return dx * dx + dz * dz;
    }

    /**
     * Takes the shorter way around the circle: a = 3 and b = -3 differ by 6, which is reduced to
     * 2π - 6, about 0.28.
     */
    private static double angleDistance(double a, double b) {
        double diff = Math.abs(a - b) % (Math.PI * 2.0D);
        return Math.min(diff, Math.PI * 2.0D - diff);
    }

    private static int[][] permutations() {
        List<int[]> result = new ArrayList<>();
        permute(new int[] {0, 1, 2, 3}, 0, result);
        return result.toArray(int[][]::new);
    }

    /**
     * Swap, recurse, swap back builds each permutation in place, so finished ones are cloned
     * before later swaps alter the array; {0,1,2,3} yields 24.
     */
    private static void permute(int[] values, int start, List<int[]> result) {
        if (start == values.length) {
            result.add(values.clone());
            return;
        }
        for (int i = start; i < values.length; i++) {
            int tmp = values[start];
            values[start] = values[i];
            values[i] = tmp;
            permute(values, start + 1, result);
            tmp = values[start];
            values[start] = values[i];
            values[i] = tmp;
        }
    }

    public enum QiColor {
        GREEN(0, 0x59F0A5),
        RED(1, 0xFF5C58),
        YELLOW(2, 0xFFE46B),
        WHITE(3, 0xF4FAFF),
        BLACK(4, 0x594A78);

        private final int id;
        private final int rgb;

        QiColor(int id, int rgb) {
            this.id = id;
            this.rgb = rgb;
        }

        public int id() {
            return id;
        }

        public int rgb() {
            return rgb;
        }

        public static QiColor byId(int id) {
            for (QiColor color : values()) if (color.id == id) return color;
            return YELLOW;
        }
    }

    public record RawSpear(UUID id, int entityId, Vec3 position) {}

    public record SpearPoint(UUID id, int entityId, Vec3 position, int qiColor) {}
}
