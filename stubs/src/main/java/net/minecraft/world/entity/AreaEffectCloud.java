// Stand-in for Minecraft 1.20.1 net.minecraft.world.entity.AreaEffectCloud: a lingering cloud with an owner that fades after its duration.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class AreaEffectCloud extends Entity {
    private LivingEntity owner;
    private int duration = 600;

    public AreaEffectCloud(EntityType<? extends AreaEffectCloud> type, Level level) {
        super(type, level);
    }

    public void m_19718_(LivingEntity owner) {
        this.owner = owner;
    }

    public LivingEntity m_19749_() {
        return this.owner;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!this.m_9236_().f_46443_ && this.f_19797_ >= this.duration) {
            this.m_146870_();
        }
    }
}
