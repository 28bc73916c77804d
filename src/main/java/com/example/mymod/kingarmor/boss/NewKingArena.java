/*
 * Holds the fixed placement values for boss arenas in their own dimension: the floor height, how
 * far apart arena slots sit, and the boundary and empty-reset numbers. It also maps a slot number
 * to its arena center and tells whether a player is in legion battle mode.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.kingarmor.KingsFullSetBonusHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/** Placement constants for the arena dimension. */
public final class NewKingArena {
    public static final ResourceKey<Level> DIMENSION = ResourceKey.m_135785_(
            Registries.f_256858_,
            new ResourceLocation("fantasyweapons", "new_king_arena"));

    public static final int FLOOR_Y = 4;
    public static final int ARENA_SPACING = 4096;
    public static final int BOUNDARY_RADIUS = 96;
    public static final int RESET_EMPTY_TICKS = 300;

    private NewKingArena() {}

    /**
     * Slots run along the x axis 4096 blocks apart, so slot 3 gives (12288, 4, 0) and slot -1
     * gives (-4096, 4, 0). Builds of radius about 98 around these centers never overlap.
     */
    public static BlockPos centerForSlot(int slot) {
        return new BlockPos(slot * ARENA_SPACING, FLOOR_Y, 0);
    }

    /**
     * Both conditions are needed: the player must be in the arena dimension and also wear the full
     * kings set as KingsFullSetBonusHandler judges it.
     */
    public static boolean isLegionBattleMode(ServerPlayer player) {
        return player.m_9236_().m_46472_().equals(DIMENSION)
                && KingsFullSetBonusHandler.isWearingFullKingsSet(player);
    }
}
