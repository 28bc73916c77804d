/*
 * Combines the expiry written by suppressIfGodform with the reads in isSuppressed.
 * suppressIfGodform only ever pushes the expiry later, and isSuppressed deletes an expired key on
 * read. Godform status covers godified players and any entity type in the godform_entities tag.
 */
package com.example.mymod.Divine;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Temporarily disables the incoming-damage-reduction bonuses that come from the Divine form.
 *
 * <p>The suppression is tracked as an absolute game-time expiry in entity persistent data,
 * so it needs no per-tick decrementing.</p>
 */
public final class GodformSuppressionHandler {

    private static final String SUPPRESSED_UNTIL_KEY =
            "fantasyweapons:godform_damage_reduction_suppressed_until";

    /**
     * Entity-type tag that marks non-player entities as Godform targets.
     */
    public static final TagKey<EntityType<?>> GODFORM_ENTITIES = TagKey.m_203882_(
            Registries.f_256939_,
            new ResourceLocation("fantasyweapons", "godform_entities"));

    private GodformSuppressionHandler() {}

    public static boolean suppressIfGodform(LivingEntity target, int durationTicks) {
        // Non-Godform targets and durations of zero or less are rejected without writing anything.
        if (!isGodformTarget(target) || durationTicks <= 0) {
            return false;
        }

        long now = target.m_9236_().m_46467_();
        long previousUntil = target.getPersistentData().m_128454_(SUPPRESSED_UNTIL_KEY);
        // Never shortens an existing window. With now 1000 and a stored 1300, a duration of 100
        // keeps 1300, while a duration of 400 moves it to 1400.
        long suppressedUntil = Math.max(previousUntil, now + durationTicks);
        target.getPersistentData().m_128356_(SUPPRESSED_UNTIL_KEY, suppressedUntil);
        // Particles and sound play only on a ServerLevel, and only when the expiry actually moved
        // later, so re-applying a shorter suppression is silent.
        if (target.m_9236_() instanceof ServerLevel level && suppressedUntil > previousUntil) {
            level.m_8767_(ParticleTypes.f_123789_,
                    target.m_20185_(),
                    target.m_20186_() + target.m_20206_() * 0.5,
                    target.m_20189_(),
                    36,
                    target.m_20205_() * 0.55,
                    target.m_20206_() * 0.35,
                    target.m_20205_() * 0.55,
                    0.08);
            level.m_5594_(null, target.m_20183_(),
                    SoundEvents.f_11738_, SoundSource.PLAYERS, 0.9f, 0.65f);
        }
        // Returns true for any accepted target, even when the expiry did not change.
        return true;
    }

    public static boolean isSuppressed(LivingEntity target) {
        long suppressedUntil = target.getPersistentData().m_128454_(SUPPRESSED_UNTIL_KEY);
        // A stored value of zero or less means no suppression is recorded.
        if (suppressedUntil <= 0L) {
            return false;
        }
        // Strict comparison: with an expiry of 1400, game time 1399 is still suppressed, while at
        // 1400 the key is removed and false is returned.
        if (target.m_9236_().m_46467_() < suppressedUntil) {
            return true;
        }

        // Clearing the expired key makes later calls take the early exit above.
        target.getPersistentData().m_128473_(SUPPRESSED_UNTIL_KEY);
        return false;
    }

    /**
     * A godified player or any entity whose type is in the tag counts; either condition is enough.
     */
    public static boolean isGodformTarget(LivingEntity target) {
        return (target instanceof Player player && GodformHandler.isGodified(player))
                || target.m_6095_().m_204039_(GODFORM_ENTITIES);
    }
}
