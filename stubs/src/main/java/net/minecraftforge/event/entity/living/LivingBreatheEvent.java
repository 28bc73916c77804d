// Stand-in for Forge 1.20.1 net.minecraftforge.event.entity.living.LivingBreatheEvent: each tick, whether a living entity breathes and how much air it loses or regains.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;

public class LivingBreatheEvent extends LivingEvent {
    /**
     * Forge has setters for breathing, refilling and the refill amount; here only the consume
     * amount can change.
     */
    private final boolean canBreathe;
    private final boolean canRefillAir;
    private int consumeAirAmount;
    private final int refillAirAmount;

    public LivingBreatheEvent(LivingEntity entity, boolean canBreathe, boolean canRefillAir, int consumeAirAmount, int refillAirAmount) {
        super(entity);
        this.canBreathe = canBreathe;
        this.canRefillAir = canRefillAir;
        this.consumeAirAmount = Math.max(consumeAirAmount, 0);
        this.refillAirAmount = Math.max(refillAirAmount, 0);
    }

    public boolean canBreathe() {
        return canBreathe;
    }

    public boolean canRefillAir() {
        return canRefillAir;
    }

    public int getConsumeAirAmount() {
        return consumeAirAmount;
    }

    public void setConsumeAirAmount(int consumeAirAmount) {
        this.consumeAirAmount = Math.max(consumeAirAmount, 0);
    }

    public int getRefillAirAmount() {
        return refillAirAmount;
    }
}
