// Stand-in for Minecraft 1.20.1 net.minecraft.world.entity.ExperienceOrb: an experience value a touching player picks up (PlayerXpEvent.PickupXp).
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerXpEvent;

public class ExperienceOrb extends Entity {
    private int value;

    public ExperienceOrb(EntityType<? extends ExperienceOrb> type, Level level) {
        super(type, level);
    }

    public ExperienceOrb(Level level, double x, double y, double z, int value) {
        this(EntityType.f_20570_, level);
        this.m_6034_(x, y, z);
        this.value = value;
    }

    public int m_20801_() {
        return this.value;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!this.m_9236_().f_46443_) {
            this.touchPlayers();
            if (this.f_19797_ >= 6000) {
                this.m_146870_();
            }
        }
    }

    /** Touching players pick this up (the player-side touch check, done from here). */
    private void touchPlayers() {
        for (Player player : this.m_9236_().m_6443_(Player.class, this.m_20191_().m_82377_(1.0D, 0.5D, 1.0D),
                p -> p.m_6084_() && !p.m_5833_())) {
            if (this.m_213877_()) {
                return;
            }
            this.m_6123_(player);
        }
    }

    @Override
    public void m_6123_(Player player) {
        if (this.m_9236_().f_46443_ || this.m_213877_()) {
            return;
        }
        if (MinecraftForge.EVENT_BUS.post(new PlayerXpEvent.PickupXp(player, this))) {
            return;
        }
        // The whole value goes to the first touching player at once: this stub has no pickup
        // delay, no Mending repair, no merging of orbs and no pull toward players, all of which
        // Minecraft's orb has.
        player.m_6756_(this.value);
        this.m_146870_();
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128405_("Value", this.value);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        this.value = tag.m_128451_("Value");
    }
}
