// Stand-in for Minecraft 1.20.1 net.minecraft.world.damagesource.DamageScaling: how difficulty scales a damage type.
package net.minecraft.world.damagesource;

public enum DamageScaling {
    NEVER, WHEN_CAUSED_BY_LIVING_NON_PLAYER, ALWAYS
}
