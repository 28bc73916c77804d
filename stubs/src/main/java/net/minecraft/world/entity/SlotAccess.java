// Stand-in for Minecraft 1.20.1 net.minecraft.world.entity.SlotAccess: a get/set handle on one item slot of an entity.
package net.minecraft.world.entity;

import net.minecraft.world.item.ItemStack;

public interface SlotAccess {
    ItemStack m_142196_();

    boolean m_142104_(ItemStack stack);
}
