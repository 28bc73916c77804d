/*
 * Runs a timed three-slash attack for high-rank "yueshen" skeleton commanders. tryStart checks
 * eligibility and a ready time kept in the commander's persistent data, then registers a
 * MoonRiteCast in ACTIVE under the commander's UUID. The server tick handler advances each cast
 * once per tick and drops it when tick() returns false. Skeleton deaths and server shutdown also
 * remove entries, and tryStart refuses while YueshenMoonWardHandler has a cast for the same
 * commander.
 */
package com.example.mymod.kingarmor.legion.ability;

import com.example.mymod.kingarmor.legion.LegionManager;
import com.example.mymod.kingarmor.legion.LegionRelations;
import com.example.mymod.kingarmor.relic.MoonRiteHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class YueshenMoonRiteHandler {
    /**
     * Holds an absolute game time in persistent data, so the cooldown stays with the entity rather
     * than in ACTIVE.
     */
    private static final String READY_AT_KEY = "fantasyweapons:yueshen_moon_rite_ready_at";
    private static final int COOLDOWN_TICKS = 200;
    private static final int RELEASE_TICK = 31;
    private static final int END_TICK = 42;
    private static final double ATTACK_RADIUS = 9.0D;

    /**
     * Holds at most one cast per commander, since tryStart rejects a UUID that is already a key.
     */
    private static final Map<UUID, MoonRiteCast> ACTIVE = new HashMap<>();

    private YueshenMoonRiteHandler() {
    }

    /**
     * Only fills in a missing ready time: 40 ticks after now plus m_188503_(161), so first casts
     * are spread out instead of landing on a fixed delay.
     */
    public static void initializeSpawnCooldown(Skeleton commander) {
        if (!(commander.m_9236_() instanceof ServerLevel) || commander.getPersistentData().m_128441_(READY_AT_KEY)
                || !LegionManager.isHighRank(commander) || !"yueshen".equals(commander.getPersistentData().m_128461_("LegionType"))) {
            return;
        }
        long now = ((ServerLevel) commander.m_9236_()).m_46467_();
        commander.getPersistentData().m_128356_(READY_AT_KEY, now + 40L + commander.m_217043_().m_188503_(161));
    }

    public static boolean tryStart(Skeleton commander, LivingEntity target) {
        if (!(commander.m_9236_() instanceof ServerLevel level) || target == null || !target.m_6084_()
                || !LegionManager.isHighRank(commander)
                || !"yueshen".equals(commander.getPersistentData().m_128461_("LegionType"))
                || !LegionRelations.canTarget(commander, target)
                || commander.m_20159_()
                || YueshenMoonWardHandler.isActive(commander)
                || ACTIVE.containsKey(commander.m_20148_())) {
            return false;
        }
        long now = level.m_46467_();
        long readyAt = commander.getPersistentData().m_128454_(READY_AT_KEY);
        // A stored 0 counts as no timer yet, so this call schedules one and declines.
        if (readyAt == 0L) {
            initializeSpawnCooldown(commander);
            return false;
        }
        if (now < readyAt) {
            return false;
        }
        // The cooldown counts from the start of the cast, so with END_TICK 42 the next cast may
        // begin 158 ticks after this one ends.
        commander.getPersistentData().m_128356_(READY_AT_KEY, now + COOLDOWN_TICKS);
        commander.m_21573_().m_26573_();
        commander.m_20256_(Vec3.f_82478_);
        ACTIVE.put(commander.m_20148_(), new MoonRiteCast(level, commander, target.m_20148_()));
        return true;
    }

    public static boolean isActive(Skeleton commander) {
        return ACTIVE.containsKey(commander.m_20148_());
    }

    public static void cancel(Skeleton commander) {
        ACTIVE.remove(commander.m_20148_());
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || ACTIVE.isEmpty()) {
            return;
        }
        // Iterates over a copy because a slash can kill a skeleton whose death event calls cancel
        // mid-loop. The identity check skips entries removed or replaced during this pass, and the
        // two-argument remove leaves a newer cast under the same UUID in place.
        for (Map.Entry<UUID, MoonRiteCast> entry : List.copyOf(ACTIVE.entrySet())) {
            UUID commanderId = entry.getKey();
            MoonRiteCast cast = entry.getValue();
            if (ACTIVE.get(commanderId) != cast) {
                continue;
            }
            if (!cast.tick()) {
                ACTIVE.remove(commanderId, cast);
            }
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof Skeleton commander) {
            cancel(commander);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        ACTIVE.clear();
    }

    private static final class MoonRiteCast {
        private final ServerLevel level;
        private final Skeleton commander;
        private final UUID initialTargetId;
        private int tick;

        private MoonRiteCast(ServerLevel level, Skeleton commander, UUID initialTargetId) {
            this.level = level;
            this.commander = commander;
            this.initialTargetId = initialTargetId;
        }

        /**
         * Returns whether the cast continues. It aborts if the commander fails the alive or
         * removed checks, has changed level, or has lost high rank. Otherwise charge cues play at
         * ticks 10, 20 and 30 as stages 1, 2 and 3, and the cast ends on tick 42.
         */
        private boolean tick() {
            if (!commander.m_6084_() || commander.m_213877_() || commander.m_9236_() != level
                    || !LegionManager.isHighRank(commander)) {
                return false;
            }
            tick++;
            commander.m_21573_().m_26573_();
            commander.m_20256_(Vec3.f_82478_);
            LivingEntity target = resolveTarget();
            if (target != null) {
                commander.m_21563_().m_24960_(target, 90.0F, 90.0F);
                face(target);
            }
            if (tick == 10 || tick == 20 || tick == 30) {
                MoonRiteHandler.playChargeCue(level, commander, tick / 10, SoundSource.HOSTILE, 0.48F);
            }
            // three slashes, three ticks apart, starting at the release tick
            if (tick >= RELEASE_TICK && tick <= RELEASE_TICK + 6 && (tick - RELEASE_TICK) % 3 == 0) {
                // Tick 31 gives slash 0, tick 34 gives slash 1 and tick 37 gives slash 2; tick 40
                // is past RELEASE_TICK + 6.
                slash((tick - RELEASE_TICK) / 3);
            }
            return tick < END_TICK;
        }

        /**
         * Falls back from the start target, tracked by UUID, to the commander's current m_5448_
         * target under the same checks. A null result skips turning, but slashes still fire along
         * the current facing.
         */
        private LivingEntity resolveTarget() {
            Entity entity = level.m_8791_(initialTargetId);
            if (entity instanceof LivingEntity living && living.m_6084_() && LegionRelations.canTarget(commander, living)) {
                return living;
            }
            LivingEntity current = commander.m_5448_();
            return current != null && current.m_6084_() && LegionRelations.canTarget(commander, current) ? current : null;
        }

        private void slash(int index) {
            Vec3 forward = horizontalLook();
            // Half of Attributes.f_22281_: a value of 10 gives 5 per slash, or 15 over the whole
            // rite.
            float damage = (float) (commander.m_21133_(Attributes.f_22281_) * 0.50D);
            AABB area = commander.m_20191_().m_82377_(ATTACK_RADIUS, 3.0D, ATTACK_RADIUS);
            for (LivingEntity target : level.m_6443_(LivingEntity.class, area,
                    candidate -> LegionRelations.canTarget(commander, candidate) && insideArc(forward, candidate))) {
                target.f_19802_ = 0;
                if (target.m_6469_(commander.m_269291_().m_269333_(commander), damage)) {
                    MoonRiteHandler.spawnSlashImpact(level, target, index);
                }
            }
            MoonRiteHandler.playSlashVisual(level, commander, forward, index, 3, SoundSource.HOSTILE);
            commander.m_6674_(InteractionHand.MAIN_HAND);
        }

        /**
         * Compares on the horizontal plane only: a dot product of at least -0.12 allows about 97
         * degrees on either side of forward. A target within 0.1 blocks horizontally counts
         * outright instead of being normalized.
         */
        private boolean insideArc(Vec3 forward, LivingEntity target) {
            Vec3 toward = target.m_20182_().m_82546_(commander.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
            return toward.m_82556_() < 0.01D || forward.m_82526_(toward.m_82541_()) >= -0.12D;
        }

        /**
         * When the look vector is nearly vertical, rebuilds a forward direction from m_146908_, so
         * the arc always has a direction.
         */
        private Vec3 horizontalLook() {
            Vec3 forward = commander.m_20154_().m_82542_(1.0D, 0.0D, 1.0D);
            if (forward.m_82556_() > 0.01D) {
                return forward.m_82541_();
            }
            return Vec3.m_82498_(0.0F, commander.m_146908_()).m_82542_(1.0D, 0.0D, 1.0D).m_82541_();
        }

        private void face(LivingEntity target) {
            Vec3 direction = target.m_20182_().m_82546_(commander.m_20182_());
            // Takes atan2(dz, dx) in degrees minus 90: a target due +z gives 0, and one due +x
            // gives -90.
            float yaw = (float) (Math.atan2(direction.f_82481_, direction.f_82479_) * (180.0F / (float) Math.PI)) - 90.0F;
            commander.m_146922_(yaw);
            commander.m_5616_(yaw);
            commander.m_5618_(yaw);
        }
    }
}
