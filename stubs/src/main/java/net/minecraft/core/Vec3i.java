// Stand-in for Minecraft 1.20.1 net.minecraft.core.Vec3i: an immutable integer x/y/z triple.
package net.minecraft.core;

public class Vec3i {
    protected int x;
    protected int y;
    protected int z;

    public Vec3i(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int m_123341_() {
        return this.x;
    }

    public int m_123342_() {
        return this.y;
    }

    public int m_123343_() {
        return this.z;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Vec3i v && v.m_123341_() == this.m_123341_() && v.m_123342_() == this.m_123342_()
                && v.m_123343_() == this.m_123343_();
    }

    @Override
    public int hashCode() {
        return (this.m_123342_() + this.m_123343_() * 31) * 31 + this.m_123341_();
    }

    /**
     * Prints [x, y, z], unlike Minecraft, whose form is Vec3i{x=..., y=..., z=...}.
     */
    @Override
    public String toString() {
        return "[" + this.m_123341_() + ", " + this.m_123342_() + ", " + this.m_123343_() + "]";
    }
}
