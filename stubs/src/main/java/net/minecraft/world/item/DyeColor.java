// Stand-in for Minecraft 1.20.1 net.minecraft.world.item.DyeColor: the sixteen dye colours with their ids and names.
package net.minecraft.world.item;

import java.util.Locale;

public enum DyeColor {
    WHITE, ORANGE, MAGENTA, LIGHT_BLUE, YELLOW, LIME, PINK, GRAY,
    LIGHT_GRAY, CYAN, PURPLE, BLUE, BROWN, GREEN, RED, BLACK;

    /** getId */
    public int m_41060_() {
        return ordinal();
    }

}
