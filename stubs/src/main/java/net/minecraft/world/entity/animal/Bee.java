// Stand-in for Minecraft 1.20.1 net.minecraft.world.entity.animal.Bee: the bee, neutral until angered.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.level.Level;

public class Bee extends Animal implements NeutralMob {
    public Bee(EntityType<? extends Bee> type, Level level) {
        super(type, level);
    }

    private final Anger anger = new Anger();

    @Override
    public Anger anger() {
        return this.anger;
    }

    @Override
    public void m_6710_(LivingEntity target) {
        super.m_6710_(target);
        this.angerAt(this.m_5448_());
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!this.m_9236_().f_46443_) {
            this.m_21666_();
        }
    }
}
