// Stand-in for Minecraft 1.20.1 net.minecraft.world.entity.item.PrimedTnt: lit TNT with an owner that explodes when its fuse runs out.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class PrimedTnt extends Entity {
    private LivingEntity owner;
    private int fuse = 80;

    public PrimedTnt(EntityType<? extends PrimedTnt> type, Level level) {
        super(type, level);
    }

    public PrimedTnt(Level level, double x, double y, double z, LivingEntity owner) {
        this(EntityType.f_20515_, level);
        this.m_6034_(x, y, z);
        this.owner = owner;
    }

    public LivingEntity m_19749_() {
        return this.owner;
    }

    @Override
    public void m_8119_() {
        // There is no gravity or movement here, whereas Minecraft's lit TNT falls and slides while
        // its fuse burns.
        super.m_8119_();
        if (--this.fuse <= 0) {
            this.m_146870_();
            if (!this.m_9236_().f_46443_) {
                this.m_9236_().m_254849_(this, this.m_20185_(), this.m_20186_(), this.m_20189_(), 4.0F, Level.ExplosionInteraction.TNT);
            }
        }
    }
}
