// Stand-in for Forge 1.20.1 net.minecraftforge.network.PacketDistributor: who a server-to-client message goes to.
package net.minecraftforge.network;

import java.util.Objects;
import java.util.function.Supplier;
import javax.annotation.Nullable;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class PacketDistributor<T> {
    /** One player. */
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>("PLAYER");
    /** Every player. */
    public static final PacketDistributor<Void> ALL = new PacketDistributor<>("ALL");
    /** The players in one dimension. */
    public static final PacketDistributor<ResourceKey<Level>> DIMENSION = new PacketDistributor<>("DIMENSION");
    /** The players within a radius of a point in a dimension (one may be excluded). */
    public static final PacketDistributor<TargetPoint> NEAR = new PacketDistributor<>("NEAR");
    /** The players tracking an entity (the stand-in: the other players in its level). */
    public static final PacketDistributor<Entity> TRACKING_ENTITY = new PacketDistributor<>("TRACKING_ENTITY");
    /** The players tracking an entity, and the entity itself when it is a player. */
    public static final PacketDistributor<Entity> TRACKING_ENTITY_AND_SELF = new PacketDistributor<>("TRACKING_ENTITY_AND_SELF");

    private final String name;

    private PacketDistributor(String name) {
        this.name = name;
    }

    public PacketTarget with(Supplier<T> input) {
        return new PacketTarget(this, input.get());
    }

    public PacketTarget noArg() {
        return new PacketTarget(this, null);
    }

    @Override
    public String toString() {
        return name;
    }

    /** Whether a player is among this distributor's targets for the argument. */
    boolean reaches(@Nullable Object arg, ServerPlayer player) {
        if (this == PLAYER) {
            return arg == player;
        }
        if (this == ALL) {
            return true;
        }
        if (this == DIMENSION) {
            return Objects.equals(player.m_9236_().m_46472_(), arg);
        }
        if (this == NEAR) {
            TargetPoint p = (TargetPoint) arg;
            return p.excluded != player && Objects.equals(player.m_9236_().m_46472_(), p.dim)
                    && player.m_20275_(p.x, p.y, p.z) < p.r2 * p.r2;
        }
        Entity tracked = (Entity) arg;
        if (tracked == player) {
            return this == TRACKING_ENTITY_AND_SELF;
        }
        return tracked != null && tracked.m_9236_() == player.m_9236_();
    }

    /** A distributor with its argument: where SimpleChannel.send delivers. */
    public static class PacketTarget {
        private final PacketDistributor<?> distributor;
        @Nullable
        private final Object arg;

        PacketTarget(PacketDistributor<?> distributor, @Nullable Object arg) {
            this.distributor = distributor;
            this.arg = arg;
        }

        /** Stand-in: whether the player is one of the targets. */
        public boolean reaches(ServerPlayer player) {
            return distributor.reaches(arg, player);
        }

        /** Stand-in: the player of a PLAYER target (null for other targets). */
        @Nullable
        public ServerPlayer player() {
            return distributor == PLAYER ? (ServerPlayer) arg : null;
        }

        @Override
        public String toString() {
            return distributor + (arg == null ? "" : "(" + arg + ")");
        }
    }

    /** A point, a radius and a dimension; players closer than the radius are reached. */
    public static final class TargetPoint {
        @Nullable
        final ServerPlayer excluded;
        final double x;
        final double y;
        final double z;
        final double r2;
        final ResourceKey<Level> dim;

        public TargetPoint(@Nullable ServerPlayer excluded, double x, double y, double z, double r2, ResourceKey<Level> dim) {
            this.excluded = excluded;
            this.x = x;
            this.y = y;
            this.z = z;
            this.r2 = r2;
            this.dim = dim;
        }

        public TargetPoint(double x, double y, double z, double r2, ResourceKey<Level> dim) {
            this(null, x, y, z, r2, dim);
        }

        @Override
        public String toString() {
            return "TargetPoint{" + x + ", " + y + ", " + z + ", r=" + r2 + ", " + dim + "}";
        }
    }
}
