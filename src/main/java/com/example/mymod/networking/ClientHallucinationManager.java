/*
 * Tracks, on the client, entities ordered to stare at the local player and brief visual glitches
 * at block positions. startStaring and triggerVisualGlitch add entries, and renderers read
 * glitches through activeGlitches. onClientTick ages both collections once per tick and turns each
 * staring entity toward the player's eyes.
 */
package com.example.mymod.networking;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

// 守望者头盔幻觉的客户端部分：让附近的生物盯着本地玩家，并记录短暂的视觉故障
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class ClientHallucinationManager {
    private static final int FLASH_TICKS = 10;
    private static final int DARKNESS_TICKS = 40;

    // 实体 id -> 剩余凝视刻数
    private static final Map<Integer, Integer> STARING = new HashMap<>();
    private static final List<ActiveGlitch> GLITCHES = new ArrayList<>();

    private ClientHallucinationManager() {
    }

    /**
     * Null ids and non-positive durations are skipped. Merging with max means a new order never
     * shortens a stare: with 15 ticks left, a new order of 10 leaves it at 15.
     */
    public static void startStaring(List<Integer> ids, int ticks) {
        if (ticks <= 0) return;
        for (Integer id : ids) {
            if (id != null) {
                STARING.merge(id, ticks, Math::max);
            }
        }
    }

    public static void triggerVisualGlitch(BlockPos pos, VisualGlitchPacket.GlitchType type) {
        int ticks = type == VisualGlitchPacket.GlitchType.LIGHTING_DARKNESS ? DARKNESS_TICKS : FLASH_TICKS;
        GLITCHES.add(new ActiveGlitch(pos, type, ticks));
    }

    // 当前仍在持续的视觉故障（供渲染代码读取）
    public static List<ActiveGlitch> activeGlitches() {
        // Renderers get an unmodifiable snapshot, so removals made during the tick cannot disturb
        // their iteration.
        return List.copyOf(GLITCHES);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // The event fires in both the start and end phases; handling only the end phase ages
        // everything once per tick.
        if (event.phase != TickEvent.Phase.END) return;

        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        Player player = minecraft.f_91074_;
        // Without a level or a player, stale entries are dropped so they do not carry into the
        // next world.
        if (level == null || player == null) {
            STARING.clear();
            GLITCHES.clear();
            return;
        }

        Iterator<Map.Entry<Integer, Integer>> iterator = STARING.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, Integer> entry = iterator.next();
            Entity entity = level.m_6815_(entry.getKey());
            // A stare of 3 turns the entity on three ticks, with 2, 1 and 0 left. It is removed on
            // the fourth tick, when the count reaches -1.
            int remaining = entry.getValue() - 1;
            if (entity == null || entity.m_213877_() || entity == player || remaining < 0) {
                iterator.remove();
                continue;
            }
            // 转身面向玩家的眼睛
            entity.m_7618_(EntityAnchorArgument.Anchor.EYES, player.m_146892_());
            if (entity instanceof LivingEntity living) {
                // Copies the yaw set by the look call into the head rotation, so the head turns as
                // well.
                living.m_5616_(living.m_146908_());
            }
            entry.setValue(remaining);
        }

        // Records are immutable, so each glitch is replaced by a copy one tick shorter. A 10-tick
        // flash is dropped on its tenth tick.
        GLITCHES.replaceAll(ActiveGlitch::tick);
        GLITCHES.removeIf(glitch -> glitch.remainingTicks() <= 0);
    }

    public record ActiveGlitch(BlockPos pos, VisualGlitchPacket.GlitchType type, int remainingTicks) {
        private ActiveGlitch tick() {
            return new ActiveGlitch(pos, type, remainingTicks - 1);
        }
    }
}
