/*
 * Reverts blocks to their saved states once a scheduled server tick arrives, and reverts them
 * sooner when a player is looking at them. Tasks sit both in a queue ordered by revert tick and in
 * a map keyed by dimension and packed position, so each block has at most one live task. The map
 * entry is the live one, and queue entries that no longer match it by identity are dropped when
 * polled. Every few ticks, watched tasks are rescheduled to run soon. Stopping the server clears
 * all state.
 */
package com.example.mymod.Divine.watcherhelmet;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.PriorityQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Forge registers the static methods below as event listeners.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class DelayedBlockRevertHandler {
    /**
     * Watch checks run at most once per this many ticks, and a watched task is rescheduled to fall
     * due this many ticks after the check.
     */
    private static final int WATCH_CHECK_INTERVAL = 4;
    // cos² of 22.5°: half-angle of the view cone that counts as watching
    private static final double WATCH_COSINE_SQUARED = 0.8535533905932737;

    /**
     * Can hold superseded entries, which are skipped when polled.
     */
    private static final PriorityQueue<RevertTask> REVERT_QUEUE =
            new PriorityQueue<>(Comparator.comparingLong(task -> task.revertTick));
    /**
     * A later task for the same block replaces the earlier one here.
     */
    private static final Map<TaskKey, RevertTask> ACTIVE_TASKS = new HashMap<>();
    private static long nextWatchCheckTick;

    private DelayedBlockRevertHandler() {
    }

    /**
     * The same object goes into both structures, because the tick loop only acts on a queue entry
     * that is identical to the map entry.
     */
    public static void addTask(RevertTask task) {
        ACTIVE_TASKS.put(TaskKey.of(task), task);
        REVERT_QUEUE.add(task);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // An empty map means nothing is live, even if stale queue entries remain.
        if (event.phase != TickEvent.Phase.END || ACTIVE_TASKS.isEmpty()) {
            return;
        }

        long currentTick = event.getServer().m_129921_();

        if (currentTick >= nextWatchCheckTick) {
            nextWatchCheckTick = currentTick + WATCH_CHECK_INTERVAL;
            refreshWatchedTasks(currentTick);
        }

        // Drains every due task: at tick 100, tasks due at 98 and at 100 are both handled.
        while (!REVERT_QUEUE.isEmpty() && REVERT_QUEUE.peek().revertTick <= currentTick) {
            RevertTask task = REVERT_QUEUE.poll();
            TaskKey key = TaskKey.of(task);
            if (ACTIVE_TASKS.get(key) != task) {
                continue;
            }
            ACTIVE_TASKS.remove(key);
            // The saved state is restored, with flag 3, only while the position still holds that
            // block type, so a block changed in the meantime is left alone.
            if (task.level.m_8055_(task.pos).m_60713_(Blocks.f_220855_)) {
                task.level.m_7731_(task.pos, task.originalState, 3);
            }
        }
    }

    // Blocks that a player is looking at are reverted sooner.
    private static void refreshWatchedTasks(long currentTick) {
        for (Map.Entry<TaskKey, RevertTask> entry : ACTIVE_TASKS.entrySet()) {
            RevertTask task = entry.getValue();
            // A task already due within the next interval gains nothing from being moved earlier.
            if (task.revertTick <= currentTick + WATCH_CHECK_INTERVAL) {
                continue;
            }
            if (isBlockBeingWatched(task.level, task.pos)) {
                // The old task stays in the queue and is later discarded by the identity check.
                // Calling setValue does not alter the map's structure, so iteration continues.
                RevertTask accelerated = task.reschedule(currentTick + WATCH_CHECK_INTERVAL);
                entry.setValue(accelerated);
                REVERT_QUEUE.add(accelerated);
            }
        }
    }

    private static boolean isBlockBeingWatched(ServerLevel level, BlockPos pos) {
        Vec3 blockCenter = Vec3.m_82512_(pos);
        for (ServerPlayer player : level.m_6907_()) {
            // 4096 is 64 squared, so players more than 64 blocks from the block centre are
            // skipped.
            if (player.m_20238_(blockCenter) > 4096.0D) {
                continue;
            }

            Vec3 eyePosition = player.m_146892_();
            Vec3 toBlock = blockCenter.m_82546_(eyePosition);
            double dotProduct = player.m_20154_().m_82526_(toBlock);
            // Squaring loses the sign, so a positive dot product is needed to exclude blocks
            // behind the player. Comparing squares avoids a square root.
            if (dotProduct <= 0.0D || (dotProduct * dotProduct) < (toBlock.m_82556_() * WATCH_COSINE_SQUARED)) {
                continue;
            }

            HitResult hit = level.m_45547_(new ClipContext(
                    eyePosition,
                    blockCenter,
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE,
                    player));
            // The block counts as watched if the ray reaches its centre unobstructed, or if the
            // first collider hit is the block itself.
            if (hit.m_6662_() == HitResult.Type.MISS
                    || (hit instanceof BlockHitResult blockHit && blockHit.m_82425_().equals(pos))) {
                return true;
            }
        }
        return false;
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        ACTIVE_TASKS.clear();
        REVERT_QUEUE.clear();
        nextWatchCheckTick = 0L;
    }

    private record TaskKey(ResourceKey<Level> dimension, long position) {
        private static TaskKey of(RevertTask task) {
            // The packed long position plus the dimension identifies a block across all levels.
            return new TaskKey(task.level.m_46472_(), task.pos.m_121878_());
        }
    }
}
