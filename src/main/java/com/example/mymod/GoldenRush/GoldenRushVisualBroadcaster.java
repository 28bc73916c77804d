/*
 * Builds a GoldenRushVisualPacket from an effect type, an actor, an origin, a direction, a
 * strength and a variant, and sends it to every player within 112 blocks of the origin in the same
 * level's dimension.
 */
package com.example.mymod.GoldenRush;

import com.example.mymod.networking.GoldenRushVisualPacket;
import com.example.mymod.networking.ModMessages;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class GoldenRushVisualBroadcaster {
    private static final double BROADCAST_RADIUS = 112.0D;
    private GoldenRushVisualBroadcaster() {
    }
    public static void send(ServerLevel level, Entity actor, byte effectType, Vec3 origin, Vec3 direction, float strength, int variant) {
        // A direction with squared length under 1.0E-6 cannot be normalized meaningfully, so +Z is
        // used in its place.
        Vec3 normalized = direction.m_82556_() < 1.0E-6D ? new Vec3(0.0D, 0.0D, 1.0D) : direction.m_82541_();
        // A null actor is sent as entity id -1. Each packet also carries a fresh random value from
        // the level's random source.
        ModMessages.sendToAllAround(new GoldenRushVisualPacket(effectType, actor == null ? -1 : actor.m_19879_(), origin.f_82479_, origin.f_82480_, origin.f_82481_, (float) normalized.f_82479_, (float) normalized.f_82480_, (float) normalized.f_82481_, strength, variant, level.m_213780_().m_188505_()), level.m_46472_(), origin.f_82479_, origin.f_82480_, origin.f_82481_, BROADCAST_RADIUS);
    }
}
