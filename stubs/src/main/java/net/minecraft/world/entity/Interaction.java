// Stand-in for Minecraft 1.20.1 net.minecraft.world.entity.Interaction: an invisible clickable box whose width/height/response come from NBT.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class Interaction extends Entity {
    private float width = 1.0F;
    private float height = 1.0F;
    private boolean response;

    public Interaction(EntityType<?> type, Level level) {
        super(type, level);
    }

    @Override
    public AABB m_20191_() {
        return EntityDimensions.m_20395_(this.width, this.height).m_20384_(this.m_20185_(), this.m_20186_(), this.m_20189_());
    }

    @Override
    public float m_20205_() {
        return this.width;
    }

    @Override
    public float m_20206_() {
        return this.height;
    }

    @Override
    public boolean m_6087_() {
        return true;
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128350_("width", this.width);
        tag.m_128350_("height", this.height);
        tag.m_128379_("response", this.response);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        if (tag.m_128441_("width")) this.width = tag.m_128457_("width");
        if (tag.m_128441_("height")) this.height = tag.m_128457_("height");
        this.response = tag.m_128471_("response");
    }
}
