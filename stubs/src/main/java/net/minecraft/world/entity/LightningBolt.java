// Stand-in for Minecraft 1.20.1 net.minecraft.world.entity.LightningBolt: a short-lived strike that hurts and ignites what stands under it (unless visual only), with its cause.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class LightningBolt extends Entity {
    private boolean visualOnly;
    private ServerPlayer cause;
    private boolean struck;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) {
        super(type, level);
    }

    public void m_20874_(boolean visualOnly) {
        this.visualOnly = visualOnly;
    }

    public void m_20879_(ServerPlayer cause) {
        this.cause = cause;
    }

    public ServerPlayer m_147158_() {
        return this.cause;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.m_9236_().f_46443_) {
            return;
        }
        if (!this.struck && !this.visualOnly) {
            this.struck = true;
            AABB area = new AABB(this.m_20185_() - 3.0D, this.m_20186_() - 3.0D, this.m_20189_() - 3.0D,
                    this.m_20185_() + 3.0D, this.m_20186_() + 9.0D, this.m_20189_() + 3.0D);
            // Each entity is hurt and set alight here directly instead of through its own
            // lightning reaction, so Forge's struck-by-lightning event is not posted and, unlike
            // Minecraft, no blocks catch fire.
            for (Entity entity : this.m_9236_().m_6249_(this, area, Entity::m_6084_)) {
                if (!entity.m_5825_()) {
                    entity.m_20254_(8);
                }
                entity.m_6469_(this.m_269291_().m_269548_(), 5.0F);
            }
        }
        if (this.f_19797_ >= 3) {
            this.m_146870_();
        }
    }
}
