// Stand-in for Minecraft 1.20.1 net.minecraft.world.entity.animal.horse.Horse: the horse with its coat variant.
package net.minecraft.world.entity.animal.horse;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Horse extends AbstractHorse {
    public Horse(EntityType<? extends Horse> type, Level level) {
        super(type, level);
    }

    private Variant variant = Variant.WHITE;

    public void m_28464_(Variant variant) {
        this.variant = variant;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Saves the variant id alone; Minecraft also packs the markings into this int.
        tag.m_128405_("Variant", this.variant.m_30985_());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.variant = Variant.m_30986_(tag.m_128451_("Variant"));
    }
}
