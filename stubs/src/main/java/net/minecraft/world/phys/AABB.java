// Stand-in for Minecraft 1.20.1 net.minecraft.world.phys.AABB: an immutable axis-aligned box with real geometry.
package net.minecraft.world.phys;

import java.util.Optional;
import net.minecraft.core.BlockPos;

public class AABB {
    public final double f_82288_;
    public final double f_82289_;
    public final double f_82290_;
    public final double f_82291_;
    public final double f_82292_;
    public final double f_82293_;

    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.f_82288_ = Math.min(x1, x2);
        this.f_82289_ = Math.min(y1, y2);
        this.f_82290_ = Math.min(z1, z2);
        this.f_82291_ = Math.max(x1, x2);
        this.f_82292_ = Math.max(y1, y2);
        this.f_82293_ = Math.max(z1, z2);
    }

    public AABB(BlockPos pos) {
        this(pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), pos.m_123341_() + 1, pos.m_123342_() + 1, pos.m_123343_() + 1);
    }

    public AABB(Vec3 a, Vec3 b) {
        this(a.f_82479_, a.f_82480_, a.f_82481_, b.f_82479_, b.f_82480_, b.f_82481_);
    }

    /** Stretches the box in the direction of the given offset (the far side only). */
    public AABB m_82363_(double dx, double dy, double dz) {
        return new AABB(dx < 0 ? this.f_82288_ + dx : this.f_82288_, dy < 0 ? this.f_82289_ + dy : this.f_82289_,
                dz < 0 ? this.f_82290_ + dz : this.f_82290_, dx > 0 ? this.f_82291_ + dx : this.f_82291_,
                dy > 0 ? this.f_82292_ + dy : this.f_82292_, dz > 0 ? this.f_82293_ + dz : this.f_82293_);
    }

    public AABB m_82369_(Vec3 offset) {
        return this.m_82363_(offset.f_82479_, offset.f_82480_, offset.f_82481_);
    }

    public AABB m_82377_(double dx, double dy, double dz) {
        return new AABB(this.f_82288_ - dx, this.f_82289_ - dy, this.f_82290_ - dz, this.f_82291_ + dx, this.f_82292_ + dy,
                this.f_82293_ + dz);
    }

    public AABB m_82400_(double amount) {
        return this.m_82377_(amount, amount, amount);
    }

    public AABB m_82386_(double dx, double dy, double dz) {
        return new AABB(this.f_82288_ + dx, this.f_82289_ + dy, this.f_82290_ + dz, this.f_82291_ + dx, this.f_82292_ + dy,
                this.f_82293_ + dz);
    }

    public AABB m_82383_(Vec3 offset) {
        return this.m_82386_(offset.f_82479_, offset.f_82480_, offset.f_82481_);
    }

    /** The smallest box holding both boxes. */
    public AABB m_82367_(AABB o) {
        return new AABB(Math.min(this.f_82288_, o.f_82288_), Math.min(this.f_82289_, o.f_82289_), Math.min(this.f_82290_, o.f_82290_),
                Math.max(this.f_82291_, o.f_82291_), Math.max(this.f_82292_, o.f_82292_), Math.max(this.f_82293_, o.f_82293_));
    }

    public boolean m_82381_(AABB o) {
        return this.f_82288_ < o.f_82291_ && this.f_82291_ > o.f_82288_ && this.f_82289_ < o.f_82292_ && this.f_82292_ > o.f_82289_
                && this.f_82290_ < o.f_82293_ && this.f_82293_ > o.f_82290_;
    }

    public boolean m_82390_(Vec3 p) {
        return p.f_82479_ >= this.f_82288_ && p.f_82479_ < this.f_82291_ && p.f_82480_ >= this.f_82289_ && p.f_82480_ < this.f_82292_
                && p.f_82481_ >= this.f_82290_ && p.f_82481_ < this.f_82293_;
    }

    public Vec3 m_82399_() {
        return new Vec3((this.f_82288_ + this.f_82291_) / 2.0D, (this.f_82289_ + this.f_82292_) / 2.0D,
                (this.f_82290_ + this.f_82293_) / 2.0D);
    }

    /** Where the segment from -> to first enters this box, if it does (slab test). */
    public Optional<Vec3> m_82371_(Vec3 from, Vec3 to) {
        // When the segment starts inside the box, this returns the start point, because the entry
        // time stays at 0; vanilla's clip finds no face hit there and returns empty.
        double[] start = {from.f_82479_, from.f_82480_, from.f_82481_};
        double[] delta = {to.f_82479_ - from.f_82479_, to.f_82480_ - from.f_82480_, to.f_82481_ - from.f_82481_};
        double[] min = {this.f_82288_, this.f_82289_, this.f_82290_};
        double[] max = {this.f_82291_, this.f_82292_, this.f_82293_};
        double enter = 0.0D;
        double exit = 1.0D;
        for (int i = 0; i < 3; i++) {
            if (Math.abs(delta[i]) < 1.0E-12D) {
                if (start[i] < min[i] || start[i] > max[i]) return Optional.empty();
                continue;
            }
            double t1 = (min[i] - start[i]) / delta[i];
            double t2 = (max[i] - start[i]) / delta[i];
            enter = Math.max(enter, Math.min(t1, t2));
            exit = Math.min(exit, Math.max(t1, t2));
            if (enter > exit) return Optional.empty();
        }
        return Optional.of(new Vec3(start[0] + delta[0] * enter, start[1] + delta[1] * enter, start[2] + delta[2] * enter));
    }

    /**
     * Fields are compared with ==, so 0.0 matches -0.0 and NaN never matches; vanilla compares
     * each bound with Double.compare instead.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof AABB b && b.f_82288_ == this.f_82288_ && b.f_82289_ == this.f_82289_ && b.f_82290_ == this.f_82290_
                && b.f_82291_ == this.f_82291_ && b.f_82292_ == this.f_82292_ && b.f_82293_ == this.f_82293_;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(this.f_82288_, this.f_82289_, this.f_82290_, this.f_82291_, this.f_82292_, this.f_82293_);
    }

    @Override
    public String toString() {
        return "AABB[" + this.f_82288_ + ", " + this.f_82289_ + ", " + this.f_82290_ + " -> " + this.f_82291_ + ", " + this.f_82292_
                + ", " + this.f_82293_ + "]";
    }
}
