// Stand-in for Minecraft 1.20.1 net.minecraft.world.entity.boss.EnderDragonPart: a hit box of the dragon that passes damage to it.
package net.minecraft.world.entity.boss;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

public class EnderDragonPart extends Entity {
    public final EnderDragon f_31010_;
    private final EntityDimensions size;

    /**
     * The name argument is dropped here; Minecraft keeps it as the part's name.
     */
    public EnderDragonPart(EnderDragon parent, String name, float width, float height) {
        super(parent.m_6095_(), parent.m_9236_());
        this.f_31010_ = parent;
        this.size = EntityDimensions.m_20395_(width, height);
    }

    @Override
    public AABB m_20191_() {
        return this.size == null ? super.m_20191_() : this.size.m_20384_(this.m_20185_(), this.m_20186_(), this.m_20189_());
    }

    @Override
    public float m_20205_() {
        return this.size.f_20377_;
    }

    @Override
    public float m_20206_() {
        return this.size.f_20378_;
    }

    @Override
    public boolean m_6087_() {
        return true;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        return !this.m_6673_(source) && this.f_31010_.m_31120_(this, source, amount);
    }

    @Override
    public boolean m_7306_(Entity other) {
        return this == other || this.f_31010_ == other;
    }
}
