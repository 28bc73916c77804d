/*
 * Lets a player wearing the watcher helmet act on a Monster kept inside a narrow view cone for 20
 * counted ticks: a target with m_21223_() at 21 or less that is not execution-immune gets m_6074_
 * and a sound, and any other target gets three timed effects. At the end phase of each player
 * tick, onPlayerTick first revalidates the remembered target through resolveTarget. When that
 * fails or the search cooldown has passed, it picks the nearest valid Monster through findTarget;
 * both rely on isValidTarget for the range, alliance and angle checks. Per-player progress lives
 * in the static gazeMap, which is cleared when the helmet comes off, the effect fires, the player
 * logs out or the server stops.
 */
package com.example.mymod.Divine.watcherhelmet;

import com.example.mymod.MyMod;
import com.example.mymod.kingarmor.boss.EmberThroneTeamRules;
import com.example.mymod.kingarmor.boss.NewKingCombatRules;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class GazeKillHandler {
    /**
     * Ticks between forced re-searches while a target is held; a held target that has become
     * invalid triggers a search at once regardless.
     */
    private static final int TARGET_SEARCH_INTERVAL = 3;
    private static final double MAX_DISTANCE = 60.0D;
    private static final double MAX_DISTANCE_SQR = MAX_DISTANCE * MAX_DISTANCE;
    /**
     * Cosine of 5 degrees, about 0.9962; isValidTarget needs the dot product of the look vector
     * and the normalized direction to the target to reach at least this value.
     */
    private static final double ANGLE_THRESHOLD = Math.cos(Math.toRadians(5.0D));
    /**
     * Keyed by player UUID; it holds gaze progress only for players currently wearing the helmet.
     */
    private static final Map<UUID, GazeData> gazeMap = new HashMap<>();

    /**
     * targetUUID is the Monster being counted, ticksGazed the consecutive ticks spent on it, and
     * nextSearchTick the time from m_46467_ at which findTarget runs again.
     */
    private static class GazeData {
        private UUID targetUUID;
        private int ticksGazed;
        private long nextSearchTick;
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.player.m_20193_().m_5776_()) return;
        ServerPlayer player = (ServerPlayer) event.player;
        if (!isWearingWatcherHelmet(player)) {
            gazeMap.remove(player.m_20148_());
            return;
        }

        long now = player.m_284548_().m_46467_();
        GazeData data = gazeMap.computeIfAbsent(player.m_20148_(), ignored -> new GazeData());
        LivingEntity target = resolveTarget(player, data.targetUUID);
        // Search when the held target vanished or stopped being valid, and otherwise every third
        // tick; e.g. a search at now=100 sets the next search to 103.
        if (target == null || now >= data.nextSearchTick) {
            LivingEntity searchedTarget = findTarget(player);
            data.nextSearchTick = now + TARGET_SEARCH_INTERVAL;
            if (searchedTarget == null) {
                data.targetUUID = null;
                data.ticksGazed = 0;
                return;
            }
            // Only a change of target resets the count, so finding the same Monster again keeps
            // its progress.
            if (data.targetUUID == null || !data.targetUUID.equals(searchedTarget.m_20148_())) {
                data.targetUUID = searchedTarget.m_20148_();
                data.ticksGazed = 0;
            }
            target = searchedTarget;
        }

        data.ticksGazed++;
        // The effect fires on the 20th consecutive counted tick on one target; any tick on which
        // the search finds no target resets the count.
        if (data.ticksGazed >= 20) {
            // Targets failing either condition get three 100-tick MobEffectInstances instead of
            // m_6074_.
            if (target.m_21223_() <= 21.0F && !NewKingCombatRules.isExecutionImmune(target)) {
                target.m_6074_();
                playExecutionSound(player, target);
            } else {
                target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 100, 1));
                target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 100, 1));
                target.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 100, 0));
            }
            // Dropping the entry restarts the count from zero, so a surviving target needs another
            // 20 ticks before the effects are applied again.
            gazeMap.remove(player.m_20148_());
        }
    }

    /**
     * Picks the valid entity with the smallest m_20280_ value from the box query grown by
     * MAX_DISTANCE; ties keep the earliest one found because the comparison is strict, and no
     * valid entity yields null.
     */
    private static LivingEntity findTarget(ServerPlayer player) {
        LivingEntity best = null;
        double bestDistance = Double.MAX_VALUE;
        for (LivingEntity entity : player.m_284548_().m_45976_(
                LivingEntity.class,
                player.m_20191_().m_82400_(MAX_DISTANCE))) {
            if (!isValidTarget(player, entity)) continue;
            double distance = entity.m_20280_(player);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = entity;
            }
        }
        return best;
    }

    /**
     * Returns null when no id is stored, when the entity is no longer found in the level, or when
     * it fails isValidTarget, which makes onPlayerTick search anew.
     */
    private static LivingEntity resolveTarget(ServerPlayer player, UUID targetId) {
        if (targetId == null) return null;
        Entity entity = player.m_284548_().m_8791_(targetId);
        return entity instanceof LivingEntity living && isValidTarget(player, living) ? living : null;
    }

    private static boolean isValidTarget(ServerPlayer player, LivingEntity entity) {
        // Shared by both lookups, so a held target that leaves range, the cone or hostility is
        // dropped just as a new candidate would be.
        if (entity == player || !entity.m_6084_() || !(entity instanceof Monster)) return false;
        if (entity.m_20280_(player) > MAX_DISTANCE_SQR) return false;
        if (EmberThroneTeamRules.areAllied(player, entity)) return false;
        // The target's eyes must lie within a narrow cone around the player's look direction
        Vec3 toEntity = entity.m_20299_(1.0F).m_82546_(player.m_20299_(1.0F));
        // Coinciding eye positions leave no direction to normalize, so such a target counts as
        // seen.
        if (toEntity.m_82556_() < 1.0E-6D) return true;
        return player.m_20154_().m_82526_(toEntity.m_82541_()) >= ANGLE_THRESHOLD;
    }

    private static void playExecutionSound(ServerPlayer player, LivingEntity target) {
        // m_188503_(5) selects the sound: the values 0 to 3 each map to their own branch, and any
        // other value goes to the last one.
        int choice = player.m_217043_().m_188503_(5);
        if (choice == 0) {
            player.m_284548_().m_5594_(null, target.m_20183_(), SoundEvents.f_12554_, SoundSource.HOSTILE, 1.0F, 1.0F);
        } else if (choice == 1) {
            player.m_284548_().m_5594_(null, target.m_20183_(), (SoundEvent) SoundEvents.f_11689_.get(), SoundSource.AMBIENT, 1.5F, 1.0F);
        } else if (choice == 2) {
            player.m_284548_().m_5594_(null, target.m_20183_(), SoundEvents.f_12649_, SoundSource.AMBIENT, 2.0F, 1.0F);
        } else if (choice == 3) {
            player.m_284548_().m_5594_(null, target.m_20183_(), SoundEvents.f_12650_, SoundSource.AMBIENT, 2.0F, 1.0F);
        } else {
            player.m_284548_().m_5594_(null, target.m_20183_(), SoundEvents.f_215750_, SoundSource.AMBIENT, 1.0F, 1.0F);
        }
    }

    private static boolean isWearingWatcherHelmet(Player player) {
        return player.m_6844_(EquipmentSlot.HEAD).m_41720_() == MyMod.WATCHER_HELMET.get();
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Removes the leaving player's entry so the static map does not keep it.
        gazeMap.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The map is static, so clearing it keeps gaze progress from carrying into a later server
        // run in the same process.
        gazeMap.clear();
    }
}
