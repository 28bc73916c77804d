// Stand-in for Minecraft 1.20.1 net.minecraft.world.item.ItemDisplayContext: where an item model is shown, with its serialized name.
package net.minecraft.world.item;

import net.minecraft.util.StringRepresentable;

import java.util.Locale;

public enum ItemDisplayContext implements StringRepresentable {
    NONE,
    THIRD_PERSON_LEFT_HAND,
    THIRD_PERSON_RIGHT_HAND,
    FIRST_PERSON_LEFT_HAND,
    FIRST_PERSON_RIGHT_HAND,
    HEAD,
    GUI,
    GROUND,
    FIXED;

    @Override
    public String m_7912_() {
        return name().toLowerCase(Locale.ROOT);
    }
}
