// Stand-in for Minecraft 1.20.1 net.minecraft.world.entity.animal.horse.AbstractHorse: horses: tamed state, owner, rearing.
package net.minecraft.world.entity.animal.horse;

import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public abstract class AbstractHorse extends Animal implements OwnableEntity {
    protected AbstractHorse(EntityType<? extends AbstractHorse> type, Level level) {
        super(type, level);
    }

    private boolean tamed;
    private UUID owner;
    private boolean standing;
    private int standCounter;

    public void m_30651_(boolean tamed) {
        this.tamed = tamed;
    }

    @Override
    public UUID m_21805_() {
        return this.owner;
    }

    public void m_30586_(UUID owner) {
        this.owner = owner;
    }

    public void m_30665_(boolean standing) {
        this.standing = standing;
        if (!standing) {
            this.standCounter = 0;
        }
    }

    /** Rears up for a moment unless ridden by a controlling passenger. */
    public void m_247525_() {
        if (this.m_6688_() == null) {
            this.standCounter = 20;
            this.m_30665_(true);
        }
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.standCounter > 0 && --this.standCounter == 0) {
            this.m_30665_(false);
        }
    }

    /**
     * Only Tame and Owner are stored here; vanilla also saves temper, the bred and eating flags
     * and the saddle, and converts a legacy owner name on load.
     */
    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("Tame", this.tamed);
        if (this.owner != null) tag.m_128362_("Owner", this.owner);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.tamed = tag.m_128471_("Tame");
        this.owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
    }
}
