/*
 * Pairs a level position and a stored BlockState with the absolute tick at which the task is due.
 */
package com.example.mymod.Divine.watcherhelmet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

public class RevertTask {
    public final ServerLevel level;
    public final BlockPos pos;
    public final BlockState originalState;
    public long revertTick;

    public RevertTask(ServerLevel level, BlockPos pos, BlockState originalState, long revertDelayTicks) {
        // Turns the relative delay into an absolute tick by adding it to m_129921_() of the
        // level's server; e.g. 1000 plus a delay of 40 gives revertTick 1040.
        this(level, pos, originalState, level.m_7654_().m_129921_() + revertDelayTicks, true);
    }

    /**
     * The boolean parameter only separates this absolute-tick signature from the public
     * delay-based one, since both otherwise take the same types.
     */
    private RevertTask(ServerLevel level, BlockPos pos, BlockState originalState, long revertTick, boolean absolute) {
        this.level = level;
        this.pos = pos.m_7949_();
        this.originalState = originalState;
        this.revertTick = revertTick;
    }

    /**
     * Builds a new task with the same level, position and state instead of changing this one; the
     * argument is an absolute tick, not a delay.
     */
    public RevertTask reschedule(long absoluteTick) {
        return new RevertTask(level, pos, originalState, absoluteTick, true);
    }
}
