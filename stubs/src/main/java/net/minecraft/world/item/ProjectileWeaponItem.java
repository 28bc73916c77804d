// Stand-in for Minecraft 1.20.1 net.minecraft.world.item.ProjectileWeaponItem: a weapon that shoots ammunition found on its user.
package net.minecraft.world.item;

import java.util.function.Predicate;

public abstract class ProjectileWeaponItem extends Item {
    /** ARROW_ONLY */
    public static final Predicate<ItemStack> f_43005_ = stack -> stack.m_41720_() instanceof ArrowItem;

    public ProjectileWeaponItem(Item.Properties properties) {
        super(properties);
    }

    /** getAllSupportedProjectiles */
    public abstract Predicate<ItemStack> m_6437_();

    /** getSupportedHeldProjectiles */
    public Predicate<ItemStack> m_6442_() {
        return m_6437_();
    }

    /** getDefaultProjectileRange */
    public abstract int m_6615_();
}
