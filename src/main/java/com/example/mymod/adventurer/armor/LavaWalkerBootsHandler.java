/*
 * When a player wearing the lava walker boots stands over a block whose fluid is in
 * FluidTags.f_13132_, that block becomes Blocks.f_50080_, and a short MobEffects.f_19607_ effect
 * is kept topped up. Each conversion is stored in ACTIVE_CONVERSIONS, and a task scheduled 100
 * ticks later writes the original state back. While a conversion is tracked, breaking that block
 * is cancelled. On server stop every tracked block is restored and the map is cleared.
 */
package com.example.mymod.adventurer.armor;

import com.example.mymod.MyMod;
import com.example.mymod.server.DelayedTaskScheduler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LavaWalkerBootsHandler {
    /**
     * Delay before a converted block reverts; 100 ticks is five seconds at the standard 20 ticks
     * per second.
     */
    private static final int REVERT_DELAY_TICKS = 100;
    private static final int FIRE_RESISTANCE_DURATION_TICKS = 25;
    /**
     * Shared by the tick handler, the scheduled restores, the break handler and the stop handler;
     * keyed by dimension and the long from m_121878_, so there is one entry per block.
     */
    private static final Map<ConversionKey, LavaConversion> ACTIVE_CONVERSIONS = new HashMap<>();

    private LavaWalkerBootsHandler() {}

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Acts only at the END phase, on a ServerLevel, with the boots in the feet slot.
        if (event.phase != TickEvent.Phase.END
                || !(event.player.m_9236_() instanceof ServerLevel level)
                || !event.player.m_6844_(EquipmentSlot.FEET).m_150930_(MyMod.LAVA_WALKER_BOOTS.get())) {
            return;
        }
        refreshFireResistance(event.player);
        transformLavaBelow(event.player, level);
    }

    private static void refreshFireResistance(Player player) {
        MobEffectInstance current = player.m_21124_(MobEffects.f_19607_);
        // Leaves an existing effect alone when its m_19564_ is nonzero or its m_19557_ is above 5.
        // A fresh 25-tick effect is added only when there is none or the current level-0 one has 5
        // ticks or fewer left.
        if (current != null && (current.m_19564_() != 0 || current.m_19557_() > 5)) {
            return;
        }
        player.m_7292_(new MobEffectInstance(
                MobEffects.f_19607_,
                FIRE_RESISTANCE_DURATION_TICKS,
                0,
                true,
                false,
                true
        ));
    }

    private static void transformLavaBelow(Player player, ServerLevel level) {
        // Targets the block just under the feet: 0.05 below f_82289_ of m_20191_.
        BlockPos pos = BlockPos.m_274561_(
                player.m_20185_(),
                player.m_20191_().f_82289_ - 0.05D,
                player.m_20189_()
        );
        BlockState originalState = level.m_8055_(pos);
        if (!originalState.m_60819_().m_205070_(FluidTags.f_13132_)) {
            return;
        }

        // The key and record are built before the swap but stored only if m_7731_ returns true, so
        // a refused change leaves nothing to restore.
        ConversionKey key = new ConversionKey(level.m_46472_(), pos.m_121878_());
        LavaConversion conversion = new LavaConversion(level, pos.m_7949_(), originalState);
        if (!level.m_7731_(pos, Blocks.f_50080_.m_49966_(), 3)) {
            return;
        }
        // put replaces any earlier entry for this block, which turns that entry's pending task
        // into a no-op.
        ACTIVE_CONVERSIONS.put(key, conversion);
        DelayedTaskScheduler.scheduleTask(REVERT_DELAY_TICKS, () -> restore(key, conversion));
    }

    private static void restore(ConversionKey key, LavaConversion conversion) {
        // Identity check: the task acts only while the map still holds this exact record, and does
        // nothing after a replacement or clear.
        if (ACTIVE_CONVERSIONS.get(key) != conversion) {
            return;
        }
        ACTIVE_CONVERSIONS.remove(key);
        restoreBlock(conversion);
    }

    private static void restoreBlock(LavaConversion conversion) {
        // Writes the original state back only if the block is still f_50080_, so anything placed
        // there since is left alone.
        if (conversion.level().m_8055_(conversion.pos()).m_60713_(Blocks.f_50080_)) {
            conversion.level().m_7731_(conversion.pos(), conversion.originalState(), 3);
        }
    }

    /**
     * HIGHEST priority runs this before default-priority handlers see the break.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        ConversionKey key = new ConversionKey(level.m_46472_(), event.getPos().m_121878_());
        // Cancels only while the position is tracked and still holds f_50080_.
        if (ACTIVE_CONVERSIONS.containsKey(key)
                && level.m_8055_(event.getPos()).m_60713_(Blocks.f_50080_)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Iterates a copy of the values, then clears the map so that restore tasks firing later
        // find no entry.
        for (LavaConversion conversion : List.copyOf(ACTIVE_CONVERSIONS.values())) {
            restoreBlock(conversion);
        }
        ACTIVE_CONVERSIONS.clear();
    }

    private record ConversionKey(ResourceKey<Level> dimension, long position) {}

    private record LavaConversion(
            ServerLevel level,
            BlockPos pos,
            BlockState originalState
    ) {}
}
