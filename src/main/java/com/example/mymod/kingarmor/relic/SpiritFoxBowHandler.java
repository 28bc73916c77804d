/*
 * Adds a delayed follow-up hit when an arrow whose persistent data flags it as a spirit fox arrow
 * hurts an entity that the shooting ServerPlayer may harm according to OldKingdomCombat.canHarm.
 * onArrowDamage marks the arrow as processed, keeps only the player and target UUIDs, and
 * schedules strike through DelayedTaskScheduler with a delay of 3. strike resolves the player,
 * level and target again from those IDs and checks canHarm again. It then draws a particle line
 * through the target, plays a sound and deals 3.0 damage.
 */
package com.example.mymod.kingarmor.relic;

import com.example.mymod.server.DelayedTaskScheduler;

import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SpiritFoxBowHandler {
    /**
     * A boolean flag in the arrow's persistent data; once set, later hurt events from the same
     * arrow are ignored, so each arrow starts at most one strike.
     */
    private static final String PROCESSED_KEY = "fantasyweapons:spirit_fox_processed";
    private static final DustParticleOptions FOX_RED = new DustParticleOptions(
            new Vector3f(0.95F, 0.12F, 0.08F), 0.85F);

    private SpiritFoxBowHandler() {}

    @SubscribeEvent
    public static void onArrowDamage(LivingHurtEvent event) {
        Entity arrowEntity = event.getSource().m_7640_();
        Entity source = event.getSource().m_7639_();
        // The cheap tag and type checks come before canHarm, so the combat rule only runs for
        // tagged arrows shot by a ServerPlayer.
        if (!(arrowEntity instanceof AbstractArrow arrow)
                || !arrow.getPersistentData().m_128471_("fantasyweapons:spirit_fox_arrow")
                || arrow.getPersistentData().m_128471_(PROCESSED_KEY)
                || !(source instanceof ServerPlayer player)
                || !OldKingdomCombat.canHarm(player, event.getEntity())) {
            return;
        }
        // The flag is set before the server null check, so an arrow whose strike could not be
        // scheduled is still counted as used.
        arrow.getPersistentData().m_128379_(PROCESSED_KEY, true);
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return;
        }
        // UUIDs are captured instead of entity references, so strike works with whatever entities
        // exist when it runs; a player who has left or a target that is gone makes the lookup fail
        // and strike returns.
        UUID playerId = player.m_20148_();
        UUID targetId = event.getEntity().m_20148_();
        // The dimension is read when the delayed task runs, not when it is scheduled
        DelayedTaskScheduler.schedulePlayerTask(player, 3L,
                () -> strike(server, playerId, targetId, player.m_9236_().m_46472_()));
    }

    private static void strike(MinecraftServer server, UUID playerId, UUID targetId, ResourceKey<Level> dimension) {
        ServerPlayer player = server.m_6846_().m_11259_(playerId);
        ServerLevel level = server.m_129880_(dimension);
        // The strike is dropped if the player changed level during the delay.
        if (player == null || level == null || player.m_9236_() != level) {
            return;
        }
        Entity target = level.m_8791_(targetId);
        // canHarm is checked again because the relation between player and target may have changed
        // during the delay.
        if (!(target instanceof LivingEntity livingTarget) || !OldKingdomCombat.canHarm(player, livingTarget)) {
            return;
        }

        // Unit vector from the player's position to the target's; when its squared length is under
        // 0.01 the player.m_20154_() vector is used instead.
        Vec3 direction = livingTarget.m_20182_().m_82546_(player.m_20182_()).m_82541_();
        if (direction.m_82556_() < 0.01D) {
            direction = player.m_20154_();
        }
        // The line runs from 1.2 in front of the target's m_146892_ point to 1.2 behind it, 2.4
        // long in total.
        Vec3 start = livingTarget.m_146892_().m_82549_(direction.m_82490_(1.2D));
        Vec3 end = livingTarget.m_146892_().m_82546_(direction.m_82490_(1.2D));
        // The loop draws 17 points at fractions i/16; i = 0, 3, 6, 9, 12 and 15 use f_175827_ (6
        // points) and the other 11 use FOX_RED.
        for (int i = 0; i <= 16; i++) {
            Vec3 point = start.m_165921_(end, i / 16.0D);
            level.m_8767_(
                    i % 3 == 0 ? ParticleTypes.f_175827_ : FOX_RED,
                    point.f_82479_, point.f_82480_, point.f_82481_,
                    1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
        // Two f_123766_ particles with a spread of 0.25 on each axis mark the far end of the line.
        level.m_8767_(ParticleTypes.f_123766_, end.f_82479_, end.f_82480_, end.f_82481_, 2, 0.25D, 0.25D, 0.25D, 0.0D);
        level.m_5594_(null, livingTarget.m_20183_(), SoundEvents.f_12317_, SoundSource.PLAYERS, 0.9F, 1.65F);
        // f_19802_ is set to 0 immediately before m_6469_ deals 3.0 damage from the player's
        // damage sources.
        livingTarget.f_19802_ = 0;
        livingTarget.m_6469_(player.m_269291_().m_269425_(), 3.0F);
    }
}
