// Stand-in for Minecraft 1.20.1 net.minecraft.world.damagesource.DamageEffects: the hurt sound kind of a damage type.
package net.minecraft.world.damagesource;

public enum DamageEffects {
    HURT, THORNS, DROWNING, BURNING, POKING, FREEZING
}
