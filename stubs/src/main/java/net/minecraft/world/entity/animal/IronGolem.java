// Stand-in for Minecraft 1.20.1 net.minecraft.world.entity.animal.IronGolem: the iron golem: player-built or village-spawned, neutral until angered.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.level.Level;

public class IronGolem extends AbstractGolem implements NeutralMob {
    public IronGolem(EntityType<? extends IronGolem> type, Level level) {
        super(type, level);
    }

    /**
     * A plain field here, whereas vanilla keeps this flag in a synced entity data byte.
     */
    private boolean playerCreated;

    public boolean m_28876_() {
        return this.playerCreated;
    }

    public void m_28887_(boolean playerCreated) {
        this.playerCreated = playerCreated;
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
