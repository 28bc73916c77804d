/*
 * Three legion kinds, each with a fixed index and an RGB colour; the index doubles as a bit
 * position so kinds can share one int mask.
 */
package com.example.mymod.kingarmor.boss;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

public enum OldKingdomLegionKind implements StringRepresentable {
    JINJUN(0, 0xF3B33E),
    YUESHEN(1, 0x79BFFF),
    HUGUAN(2, 0xD86A73);

    private final int index;
    private final int color;

    OldKingdomLegionKind(int index, int color) {
        this.index = index;
        this.color = color;
    }

    public int index() {
        return this.index;
    }

    public int bit() {
        // JINJUN gives 1, YUESHEN 2 and HUGUAN 4, so OR-ing kinds together never overlaps.
        return 1 << this.index;
    }

    public int color() {
        return this.color;
    }

    @Override
    public String m_7912_() {
        // Returns the lowercased constant name, for example jinjun.
        return this.name().toLowerCase(Locale.ROOT);
    }

    /**
     * Any index other than 1 or 2, negatives included, falls back to JINJUN.
     */
    public static OldKingdomLegionKind byIndex(int index) {
        return switch (index) {
            case 1 -> YUESHEN;
            case 2 -> HUGUAN;
            default -> JINJUN;
        };
    }
}
