/*
 * Builds a boss arena around a center block. prepare loads every chunk the build touches, empties
 * a cylinder above the floor, lays a circular patterned floor one block below the center with
 * three colored roads and gate marks, then sets a throne on top. prepareEpilogue runs the same
 * build and then writes over it: the gate marks are dimmed, scars are scattered, and a court with
 * a wall, pillars, braziers and alcoves is added. Later steps overwrite blocks from earlier ones,
 * so the order of calls decides the final look. All writes use setBlock flag 2.
 */
package com.example.mymod.kingarmor.boss;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Lays out the arena battlefield, its gate marks and the throne. */
final class NewKingArenaBuilder {
    /**
     * Radius of the floor disc. Chunk loading and clearing reach 2 blocks past it, to 98.
     */
    private static final int BUILD_RADIUS = 96;
    private static final int CLEAR_HEIGHT = 32;

    private NewKingArenaBuilder() {}

    static void prepare(ServerLevel level, BlockPos center) {
        loadArenaChunks(level, center);
        clearBattleVolume(level, center);
        layBattlefield(level, center);
        buildThrone(level, center);
    }

    static void prepareEpilogue(ServerLevel level, BlockPos center) {
        prepare(level, center);
        extinguishGate(level, center.m_7918_(0, 0, -32));
        extinguishGate(level, center.m_7918_(-28, 0, 18));
        extinguishGate(level, center.m_7918_(28, 0, 18));
        leaveBattleScars(level, center);
        buildEpilogueCourt(level, center);
    }

    private static void loadArenaChunks(ServerLevel level, BlockPos center) {
        // Subtraction binds tighter than >>, so each bound is (coordinate ± 98) >> 4, which floors
        // negative values. Center x 4096 gives chunks 249 through 262.
        int radius = BUILD_RADIUS + 2;
        int minimumChunkX = center.m_123341_() - radius >> 4;
        int maximumChunkX = center.m_123341_() + radius >> 4;
        int minimumChunkZ = center.m_123343_() - radius >> 4;
        int maximumChunkZ = center.m_123343_() + radius >> 4;
        for (int chunkX = minimumChunkX; chunkX <= maximumChunkX; chunkX++) {
            for (int chunkZ = minimumChunkZ; chunkZ <= maximumChunkZ; chunkZ++) {
                level.m_6325_(chunkX, chunkZ);
            }
        }
    }

    private static void clearBattleVolume(ServerLevel level, BlockPos center) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // The clearing cylinder spans the center's y up to 32 blocks above it, with a radius of
        // 98, two more than the floor.
        int radiusSqr = 98 * 98;
        for (int x = -98; x <= 98; x++) {
            for (int z = -98; z <= 98; z++) {
                if (x * x + z * z > radiusSqr) continue;
                for (int y = center.m_123342_(); y <= center.m_123342_() + CLEAR_HEIGHT; y++) {
                    cursor.m_122178_(center.m_123341_() + x, y, center.m_123343_() + z);
                    // Positions whose current state fails this check are overwritten with the
                    // cleared state; the rest are left alone.
                    if (!level.m_8055_(cursor).m_60795_()) {
                        level.m_7731_(cursor, Blocks.f_50016_.m_49966_(), 2);
                    }
                }
            }
        }
    }

    private static void layBattlefield(ServerLevel level, BlockPos center) {
        // The floor sits one block under the center, so the throne and other pieces placed at the
        // center's y stand on top of it.
        int floorY = center.m_123342_() - 1;
        int radiusSqr = BUILD_RADIUS * BUILD_RADIUS;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

        for (int x = -BUILD_RADIUS; x <= BUILD_RADIUS; x++) {
            for (int z = -BUILD_RADIUS; z <= BUILD_RADIUS; z++) {
                int distanceSqr = x * x + z * z;
                if (distanceSqr > radiusSqr) continue;
                double distance = Math.sqrt(distanceSqr);
                BlockState state = floorState(x, z, distance);
                cursor.m_122178_(center.m_123341_() + x, floorY, center.m_123343_() + z);
                level.m_7731_(cursor, state, 2);
            }
        }
        // The gate marks are written after the floor loop so they replace its blocks. Their
        // offsets match the road endpoints in nearestRoad.
        placeGateMark(level, center.m_7918_(0, 0, -32), Blocks.f_50706_.m_49966_(),
                Blocks.f_50452_.m_49966_());
        placeGateMark(level, center.m_7918_(-28, 0, 18), Blocks.f_50281_.m_49966_(),
                Blocks.f_152490_.m_49966_());
        placeGateMark(level, center.m_7918_(28, 0, 18), Blocks.f_50296_.m_49966_(),
                Blocks.f_50492_.m_49966_());
    }

    /**
     * Bands are tested from the center outward, and the first match wins: the inner crest up to 8,
     * a checkered ring up to 17, roads up to 42, a speckled field up to 74, a patterned band up to
     * 90, and the rim from 94.5. Distances between 90 and 94.5 fall through to the final state.
     */
    private static BlockState floorState(int x, int z, double distance) {
        if (distance <= 8.0) {
            if (isCrownMark(x, z)) return Blocks.f_50452_.m_49966_();
            // Marks every fifth diagonal by Manhattan sum. At (5, 0) the crown test fails and the
            // sum 5 gives the accent.
            if ((Math.abs(x) + Math.abs(z)) % 5 == 0) return Blocks.f_50723_.m_49966_();
            return distance <= 4.0
                    ? Blocks.f_50735_.m_49966_() : Blocks.f_50080_.m_49966_();
        }
        if (distance <= 17.0) {
            // + binds tighter than &, so this marks every fourth diagonal where (x + z) mod 4 is
            // 0.
            return (x + z & 3) == 0
                    ? Blocks.f_152589_.m_49966_() : Blocks.f_50735_.m_49966_();
        }

        Road road = nearestRoad(x, z);
        // Roads count within 4.2 blocks of a segment and only inside 42. At (0, -20) the JINJUN
        // distance is 0, and floorMod(-100, 11) = 10, so the main road state is used rather than
        // the accent.
        if (road != null && road.distance() <= 4.2 && distance <= 42.0) {
            boolean accent = Math.floorMod(x * 3 + z * 5, 11) == 0;
            return switch (road.kind()) {
                case JINJUN -> accent
                        ? Blocks.f_50706_.m_49966_() : Blocks.f_50452_.m_49966_();
                case YUESHEN -> accent
                        ? Blocks.f_152490_.m_49966_() : Blocks.f_50281_.m_49966_();
                case HUGUAN -> accent
                        ? Blocks.f_50492_.m_49966_() : Blocks.f_50296_.m_49966_();
            };
        }
        if (distance <= 74.0) {
            // Residues 0 and 1 give the first state, 2 gives the second, and the other ten
            // residues give the base, about 2, 1 and 10 in 13 of the blocks.
            int pattern = Math.floorMod(x * 17 + z * 31, 13);
            if (pattern <= 1) return Blocks.f_50387_.m_49966_();
            if (pattern == 2) return Blocks.f_50222_.m_49966_();
            return Blocks.f_152496_.m_49966_();
        }
        if (distance <= 90.0) {
            return ((x ^ z) & 3) == 0
                    ? Blocks.f_152559_.m_49966_() : Blocks.f_152589_.m_49966_();
        }
        // Outermost rim band
        if (distance >= 94.5) {
            return Math.floorMod(x + z, 7) == 0
                    ? Blocks.f_50723_.m_49966_() : Blocks.f_50080_.m_49966_();
        }
        return Blocks.f_152555_.m_49966_();
    }

    /**
     * A fixed crown outline inside |x| ≤ 4 and |z| ≤ 2, mirrored across x = 0.
     */
    private static boolean isCrownMark(int x, int z) {
        int ax = Math.abs(x);
        return (z == 2 && ax <= 4)
                || (z == 1 && (ax == 4 || ax == 2 || x == 0))
                || (z == 0 && (ax == 3 || ax == 1))
                || (z == -1 && ax <= 3)
                || (z == -2 && ax <= 2);
    }

    /**
     * Measures the point against each legion's segment from the center to its gate. Ties keep the
     * earlier enum constant because the test is strict <. The default branch throws if a kind has
     * no gate case. The result is null only when the enum has no values, which floorState checks
     * for.
     */
    private static Road nearestRoad(int x, int z) {
        Road best = null;
        for (OldKingdomLegionKind kind : OldKingdomLegionKind.values()) {
            double gateX;
            double gateZ;
            switch (kind) {
                case JINJUN -> {
                    gateX = 0.0; gateZ = -32.0;
                }
                case YUESHEN -> {
                    gateX = -28.0; gateZ = 18.0;
                }
                case HUGUAN -> {
                    gateX = 28.0; gateZ = 18.0;
                }
                default -> throw new IllegalStateException();
            }
            double distance = distanceToSegment(x, z, 0.0, 0.0, gateX, gateZ);
            if (best == null || distance < best.distance()) best = new Road(kind, distance);
        }
        return best;
    }

    private static double distanceToSegment(double px, double pz,
            double ax, double az, double bx, double bz) {
        double dx = bx - ax;
        double dz = bz - az;
        double lengthSqr = dx * dx + dz * dz;
        // t is the projection along the segment, clamped to [0, 1] so points past an end measure
        // to that endpoint. A zero-length segment uses t = 0. For (5, -10) against (0,0)–(0,-32),
        // t = 320 / 1024 = 0.3125, the nearest point is (0, -10), and the distance is 5.
        double t = lengthSqr <= 0.0 ? 0.0
                : ((px - ax) * dx + (pz - az) * dz) / lengthSqr;
        t = Math.max(0.0, Math.min(1.0, t));
        double nearestX = ax + dx * t;
        double nearestZ = az + dz * t;
        return Math.hypot(px - nearestX, pz - nearestZ);
    }

    /**
     * A 5×5 platform at the center's y, with a three-block back row, side arms with raised tops,
     * and a raised seat column in the middle.
     */
    private static void buildThrone(ServerLevel level, BlockPos center) {
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                set(level, center.m_7918_(x, 0, z), Blocks.f_50735_.m_49966_());
            }
        }
        for (int x = -1; x <= 1; x++) {
            set(level, center.m_7918_(x, 1, -1), Blocks.f_50735_.m_49966_());
        }
        set(level, center.m_7918_(-2, 1, 0), Blocks.f_50740_.m_49966_());
        set(level, center.m_7918_(2, 1, 0), Blocks.f_50740_.m_49966_());
        set(level, center.m_7918_(-2, 2, 0), Blocks.f_50074_.m_49966_());
        set(level, center.m_7918_(2, 2, 0), Blocks.f_50074_.m_49966_());
        set(level, center.m_7918_(0, 1, 0), Blocks.f_50737_.m_49966_());
        set(level, center.m_7918_(0, 2, 0), Blocks.f_50740_.m_49966_());
    }

    private static void placeGateMark(ServerLevel level,
            BlockPos center, BlockState road, BlockState accent) {
        // The outer ring and the center cross of the 7×7 patch take the accent, and the other
        // cells take the road state. The patch sits at the floor layer.
        for (int x = -3; x <= 3; x++) {
            for (int z = -3; z <= 3; z++) {
                int radius = Math.max(Math.abs(x), Math.abs(z));
                set(level, center.m_7918_(x, -1, z),
                        radius == 3 || x == 0 || z == 0 ? accent : road);
            }
        }
    }

    private static void extinguishGate(ServerLevel level, BlockPos center) {
        // Covers the same 7×7 footprint as placeGateMark with two dimmed states, so it has to run
        // after prepare.
        for (int x = -3; x <= 3; x++) {
            for (int z = -3; z <= 3; z++) {
                int edge = Math.max(Math.abs(x), Math.abs(z));
                set(level, center.m_7918_(x, -1, z), edge == 3
                        ? Blocks.f_152594_.m_49966_() : Blocks.f_50138_.m_49966_());
            }
        }
    }

    private static void leaveBattleScars(ServerLevel level, BlockPos center) {
        int[][] scars = {
                {-13, -9}, {-11, -8}, {-10, -7}, {-9, -6}, {14, 7},
                {15, 7}, {16, 8}, {-18, 13}, {-17, 13}, {-16, 12},
                {5, -18}, {6, -19}, {7, -18}, {2, 10}, {3, 11}, {4, 11}
        };
        // Index 0, 4, 8 and 12 take the first state (by % 4), 3, 6, 9 and 15 the second (by % 3),
        // and the rest the third.
        for (int index = 0; index < scars.length; index++) {
            int[] scar = scars[index];
            set(level, center.m_7918_(scar[0], -1, scar[1]), index % 4 == 0
                    ? Blocks.f_50723_.m_49966_()
                    : index % 3 == 0 ? Blocks.f_50136_.m_49966_()
                    : Blocks.f_152594_.m_49966_());
        }
        set(level, center.m_7918_(-7, 0, 7), Blocks.f_50429_.m_49966_());
        set(level, center.m_7918_(9, 0, -5), Blocks.f_50421_.m_49966_());
    }

    private static void buildEpilogueCourt(ServerLevel level, BlockPos center) {
        // Back wall behind the throne, leaving an opening around its middle.
        for (int x = -7; x <= 7; x++) {
            for (int y = 0; y <= 5; y++) {
                // Leaves a doorway 7 blocks wide and 4 tall in the middle of the wall.
                if (Math.abs(x) <= 3 && y <= 3) continue;
                BlockState state = (Math.abs(x) + y) % 5 == 0
                        ? Blocks.f_50736_.m_49966_() : Blocks.f_50735_.m_49966_();
                set(level, center.m_7918_(x, y, -5), state);
            }
        }
        // Rewrites the middle of the wall's top row, with a distinct block above x = 0.
        for (int x = -4; x <= 4; x++) {
            set(level, center.m_7918_(x, 5, -5),
                    x == 0 ? Blocks.f_50737_.m_49966_() : Blocks.f_50706_.m_49966_());
        }
        // This dais at the center's y runs after buildThrone, so it replaces the throne's base
        // layer. Because z only goes down to -3, the back row is bordered only where |x| ≥ 4.
        for (int x = -5; x <= 5; x++) {
            for (int z = -3; z <= 4; z++) {
                int edge = Math.max(Math.abs(x), Math.abs(z));
                set(level, center.m_7918_(x, 0, z),
                        edge >= 4 ? Blocks.f_50735_.m_49966_() : Blocks.f_50737_.m_49966_());
            }
        }
        buildCourtPillar(level, center.m_7918_(-8, 0, -4), false);
        buildCourtPillar(level, center.m_7918_(8, 0, -4), true);
        buildCourtPillar(level, center.m_7918_(-18, 0, 11), true);
        buildCourtPillar(level, center.m_7918_(18, 0, 11), false);
        buildCourtPillar(level, center.m_7918_(-18, 0, -15), false);
        buildCourtPillar(level, center.m_7918_(18, 0, -15), true);
        buildQuietBrazier(level, center.m_7918_(-6, 0, 3));
        buildQuietBrazier(level, center.m_7918_(6, 0, 3));
        buildQuietBrazier(level, center.m_7918_(-13, 0, 12));
        buildQuietBrazier(level, center.m_7918_(13, 0, 12));
        buildLegionAlcove(level, center.m_7918_(-10, 0, 6),
                Blocks.f_50452_.m_49966_(), Blocks.f_50706_.m_49966_());
        buildLegionAlcove(level, center.m_7918_(-8, 0, -8),
                Blocks.f_50281_.m_49966_(), Blocks.f_152490_.m_49966_());
        buildLegionAlcove(level, center.m_7918_(11, 0, 7),
                Blocks.f_50296_.m_49966_(), Blocks.f_50492_.m_49966_());
    }

    private static void buildCourtPillar(ServerLevel level,
            BlockPos base, boolean broken) {
        // An intact pillar fills y 0 to 6 with its cap. A broken one stops at y 3 with a different
        // top block and adds one block beside it at x + 1.
        int height = broken ? 3 : 5;
        set(level, base, Blocks.f_152593_.m_49966_());
        for (int y = 1; y <= height; y++) {
            set(level, base.m_6630_(y), y == height && broken
                    ? Blocks.f_152595_.m_49966_() : Blocks.f_50138_.m_49966_());
        }
        if (!broken) {
            set(level, base.m_6630_(height + 1), Blocks.f_50737_.m_49966_());
        } else {
            set(level, base.m_7918_(1, 0, 0), Blocks.f_152594_.m_49966_());
        }
    }

    /**
     * Stacks three states at and around the base position.
     */
    private static void buildQuietBrazier(ServerLevel level, BlockPos base) {
        set(level, base, Blocks.f_50711_.m_49966_());
        set(level, base.m_7494_(), Blocks.f_50682_.m_49966_());
        set(level, base.m_7495_(), Blocks.f_220859_.m_49966_());
    }

    private static void buildLegionAlcove(ServerLevel level,
            BlockPos center, BlockState floor, BlockState accent) {
        // A 5×5 inlay at floor level with its border in the accent state. Each call passes one
        // legion's road pair, and two corner pieces stand at the back edge.
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                set(level, center.m_7918_(x, -1, z),
                        Math.abs(x) == 2 || Math.abs(z) == 2 ? accent : floor);
            }
        }
        set(level, center.m_7918_(-2, 0, -2), Blocks.f_152554_.m_49966_());
        set(level, center.m_7918_(2, 0, -2), Blocks.f_152554_.m_49966_());
    }

    private static void set(ServerLevel level, BlockPos position, BlockState state) {
        level.m_7731_(position, state, 2);
    }

    /**
     * Links a legion kind to a point's distance from that legion's road segment.
     */
    private record Road(OldKingdomLegionKind kind, double distance) {}
}
