// Stand-in for Forge 1.20.1 net.minecraftforge.event.level.PistonEvent: a piston is about to move; Pre may be canceled to stop it.
package net.minecraftforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.Cancelable;

public abstract class PistonEvent extends BlockEvent {
    protected PistonEvent(Level level, BlockPos pos) {
        super(level, pos, level == null ? null : level.m_8055_(pos));
    }

    @Cancelable
    public static class Pre extends PistonEvent {
        public Pre(Level level, BlockPos pos) {
            super(level, pos);
        }

        @Override
        public boolean isCancelable() {
            return true;
        }
    }
}
