// Stand-in for Forge 1.20.1 net.minecraftforge.event.entity.living.ShieldBlockEvent: a living entity blocks damage with a shield; cancel means no block.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class ShieldBlockEvent extends LivingEvent {
    private final DamageSource source;
    /**
     * Fixed here, while Forge lets listeners change the blocked amount and whether the shield
     * takes damage.
     */
    private final float blocked;

    public ShieldBlockEvent(LivingEntity blocker, DamageSource source, float blocked) {
        super(blocker);
        this.source = source;
        this.blocked = blocked;
    }

    @Override
    public boolean isCancelable() {
        return true;
    }

    public DamageSource getDamageSource() {
        return source;
    }

    public float getBlockedDamage() {
        return blocked;
    }
}
