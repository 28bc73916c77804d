// Stand-in for Minecraft 1.20.1 net.minecraft.world.damagesource.DeathMessageType: how a damage type's death message is built.
package net.minecraft.world.damagesource;

public enum DeathMessageType {
    DEFAULT, FALL_VARIANTS, INTENTIONAL_GAME_DESIGN
}
