// Stand-in for Forge 1.20.1 net.minecraftforge.event.level.NoteBlockEvent: a note block is about to play; cancel silences it.
package net.minecraftforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.eventbus.api.Cancelable;

public class NoteBlockEvent extends BlockEvent {
    /**
     * Forge's constructor also takes a note id; this stub keeps no note.
     */
    protected NoteBlockEvent(Level level, BlockPos pos, BlockState state) {
        super(level, pos, state);
    }

    @Cancelable
    public static class Play extends NoteBlockEvent {
        public Play(Level level, BlockPos pos, BlockState state) {
            super(level, pos, state);
        }

        @Override
        public boolean isCancelable() {
            return true;
        }
    }
}
