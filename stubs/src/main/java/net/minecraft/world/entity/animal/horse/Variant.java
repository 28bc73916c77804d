// Stand-in for Minecraft 1.20.1 net.minecraft.world.entity.animal.horse.Variant: horse coat colours with their ids.
package net.minecraft.world.entity.animal.horse;

import java.util.Locale;
import net.minecraft.util.StringRepresentable;

public enum Variant implements StringRepresentable {
    WHITE,
    CREAMY,
    CHESTNUT,
    BROWN,
    BLACK,
    GRAY,
    DARK_BROWN;

    public int m_30985_() {
        return this.ordinal();
    }

    public static Variant m_30986_(int id) {
        // Out-of-range ids give WHITE; vanilla wraps them around instead.
        return id >= 0 && id < values().length ? values()[id] : WHITE;
    }

    @Override
    public String m_7912_() {
        return this.name().toLowerCase(Locale.ROOT);
    }
}
