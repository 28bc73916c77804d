// Stand-in for Minecraft 1.20.1 net.minecraft.world.damagesource.DamageType: a damage kind as the damage_type registry holds it.
package net.minecraft.world.damagesource;

public record DamageType(String f_268677_, DamageScaling f_268485_, float f_268493_, DamageEffects f_268450_, DeathMessageType f_268577_) {
    public DamageType(String msgId, float exhaustion) {
        this(msgId, DamageScaling.WHEN_CAUSED_BY_LIVING_NON_PLAYER, exhaustion, DamageEffects.HURT, DeathMessageType.DEFAULT);
    }

    public DamageType(String msgId, DamageScaling scaling, float exhaustion) {
        this(msgId, scaling, exhaustion, DamageEffects.HURT, DeathMessageType.DEFAULT);
    }

    public DamageType(String msgId, float exhaustion, DamageEffects effects) {
        this(msgId, DamageScaling.WHEN_CAUSED_BY_LIVING_NON_PLAYER, exhaustion, effects, DeathMessageType.DEFAULT);
    }
}
