// Stand-in for Minecraft 1.20.1 net.minecraft.world.entity.animal.IronGolem: the iron golem: player-built or village-spawned, neutral until angered.
package net.minecraft.world.entity.animal;

import java.util.UUID;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.level.Level;

public class IronGolem extends AbstractGolem implements NeutralMob {
    public IronGolem(EntityType<? extends IronGolem> type, Level level) {
        super(type, level);
    }

    private boolean playerCreated;

    public boolean m_28876_() {
        return this.playerCreated;
    }

    public void m_28887_(boolean playerCreated) {
        this.playerCreated = playerCreated;
    }

    private int remainingPersistentAngerTime;
    private UUID persistentAngerTarget;

    @Override
    public int m_6784_() {
        return this.remainingPersistentAngerTime;
    }

    @Override
    public void m_7870_(int ticks) {
        this.remainingPersistentAngerTime = ticks;
    }

    @Override
    public UUID m_6120_() {
        return this.persistentAngerTarget;
    }

    @Override
    public void m_6925_(UUID target) {
        this.persistentAngerTarget = target;
    }

    @Override
    public void m_6825_() {
        this.m_7870_(400 + this.m_217043_().m_188503_(400));
    }

    @Override
    public void m_6710_(LivingEntity target) {
        super.m_6710_(target);
        LivingEntity current = this.m_5448_();
        if (current != null) {
            this.m_6925_(current.m_20148_());
            this.m_6825_();
        }
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!this.m_9236_().f_46443_ && this.remainingPersistentAngerTime > 0 && --this.remainingPersistentAngerTime == 0) {
            this.m_6925_(null);
        }
    }
}
