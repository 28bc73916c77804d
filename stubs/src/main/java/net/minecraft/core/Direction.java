// Stand-in for Minecraft 1.20.1 net.minecraft.core.Direction: the six block faces (and the three axes).
package net.minecraft.core;

import java.util.Locale;
import net.minecraft.util.StringRepresentable;

/**
 * Carries no axis, opposite face or step vector, unlike Minecraft's enum.
 */
public enum Direction implements StringRepresentable {
    DOWN,
    UP,
    NORTH,
    SOUTH,
    WEST,
    EAST;

    @Override
    public String m_7912_() {
        return this.name().toLowerCase(Locale.ROOT);
    }

    @Override
    public String toString() {
        return this.m_7912_();
    }

    public enum Axis implements StringRepresentable {
        X,
        Y,
        Z;

        @Override
        public String m_7912_() {
            return this.name().toLowerCase(Locale.ROOT);
        }
    }
}
