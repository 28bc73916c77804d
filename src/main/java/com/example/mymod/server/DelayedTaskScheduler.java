/*
 * Runs actions a set number of server ticks later. Tasks sit in a priority queue ordered by due
 * tick and then by insertion sequence. On each END phase, the tick counter advances, due tasks are
 * drained while holding the class lock, and they run after the lock is released. Scoped tasks
 * belong to a UUID scope that must be opened first; closing the scope drops its pending tasks.
 */
package com.example.mymod.server;

import com.example.mymod.kingarmor.boss.NewKingEncounterManager;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * 服务端延迟任务调度器，按服务器 tick 推进，支持按作用域批量取消任务。
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DelayedTaskScheduler {
    private static final Logger LOGGER = LogUtils.getLogger();

    private static final PriorityQueue<ScheduledTask> TASKS = new PriorityQueue<>();
    private static final Set<UUID> ACTIVE_SCOPES = new HashSet<>();
    private static long currentTick;
    private static long nextSequence;

    private DelayedTaskScheduler() {
    }

    public static synchronized void scheduleTask(long delayTicks, Runnable action) {
        // Delays below 1 are raised to 1, so a delay of 0 scheduled at tick 10 is due at tick 11
        // and never joins the drain already in progress.
        long dueTick = currentTick + Math.max(1L, delayTicks);
        TASKS.add(new ScheduledTask(dueTick, nextSequence++, null, action));
    }

    public static void schedulePlayerTask(ServerPlayer player, long delayTicks, Runnable action) {
        // If the player has an active encounter, the task joins that encounter's scope, so closing
        // the encounter cancels it; otherwise the task is unscoped.
        NewKingEncounterManager.activeEncounterId(player.m_20148_()).ifPresentOrElse(
                encounterId -> scheduleScopedTask(encounterId, delayTicks, action),
                () -> scheduleTask(delayTicks, action));
    }

    public static synchronized void openScope(UUID scopeId) {
        ACTIVE_SCOPES.add(scopeId);
    }

    public static synchronized void scheduleScopedTask(UUID scopeId, long delayTicks, Runnable action) {
        // Scheduling into a scope that is not open silently discards the action.
        if (!ACTIVE_SCOPES.contains(scopeId)) {
            return;
        }
        long dueTick = currentTick + Math.max(1L, delayTicks);
        TASKS.add(new ScheduledTask(dueTick, nextSequence++, scopeId, action));
    }

    public static synchronized void closeScope(UUID scopeId) {
        ACTIVE_SCOPES.remove(scopeId);
        TASKS.removeIf(task -> scopeId.equals(task.scopeId));
    }

    public static synchronized boolean isScopeActive(UUID scopeId) {
        return ACTIVE_SCOPES.contains(scopeId);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        List<ScheduledTask> dueTasks = new ArrayList<>();
        synchronized (DelayedTaskScheduler.class) {
            currentTick++;
            while (!TASKS.isEmpty() && TASKS.peek().dueTick <= currentTick) {
                dueTasks.add(TASKS.poll());
            }
        }

        for (ScheduledTask task : dueTasks) {
            // This is checked again because a task earlier in the same batch may have closed the
            // scope after these tasks left the queue.
            if (task.scopeId != null && !isScopeActive(task.scopeId)) {
                continue;
            }
            try {
                // Exceptions are logged and swallowed so one failing task does not stop the rest
                // of the batch; Errors still propagate.
                task.action.run();
            } catch (Exception exception) {
                LOGGER.error("Delayed task failed at server tick {}", currentTick, exception);
            }
        }
    }

    @SubscribeEvent
    public static synchronized void onServerStopped(ServerStoppedEvent event) {
        TASKS.clear();
        ACTIVE_SCOPES.clear();
        currentTick = 0L;
        nextSequence = 0L;
    }

    private record ScheduledTask(long dueTick, long sequence, UUID scopeId, Runnable action)
            implements Comparable<ScheduledTask> {
        @Override
        public int compareTo(ScheduledTask other) {
            int byTick = Long.compare(this.dueTick, other.dueTick);
            // When due ticks are equal, the sequence decides, so tasks due in the same tick run in
            // the order they were scheduled.
            return byTick != 0 ? byTick : Long.compare(this.sequence, other.sequence);
        }
    }
}
