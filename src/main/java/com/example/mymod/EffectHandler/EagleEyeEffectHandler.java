/*
 * Tracks how long a player wearing the Eagle Eye Helmet keeps drawing a bow, and after two seconds
 * of drawing sets a per-player ready flag. Other code takes that flag once through
 * consumePrecisionShot. onPlayerTick is the only writer of counts and flags, while logout and
 * server stop clear the server-side state.
 */
package com.example.mymod.EffectHandler;

import com.example.mymod.MyMod;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BowItem;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class EagleEyeEffectHandler {
    /**
     * Server and client players count in separate UUID-keyed maps so both logical sides in one
     * process never add to one counter; drawTicksFor picks the map.
     */
    private static final Map<UUID, Integer> bowDrawTicks = new HashMap<>();
    private static final Map<UUID, Integer> clientBowDrawTicks = new HashMap<>();

    private static Map<UUID, Integer> drawTicksFor(Player player) {
        return player instanceof ServerPlayer ? bowDrawTicks : clientBowDrawTicks;
    }
    public static final Map<UUID, Boolean> precisionShotReady = new HashMap<>();
    private static final int REQUIRED_DRAW_TICKS = 20 * 2;

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // The event fires in two phases per tick; counting only START adds one per tick, so 40
        // ticks is 2 seconds at 20 ticks per second.
        if (event.phase != TickEvent.Phase.START) return;

        Player player = event.player;

        // 检查是否戴上Eagle Eye Helmet
        if (player.m_150109_().m_36052_(3).m_41619_() || player.m_150109_().m_36052_(3).m_41720_() != MyMod.EAGLE_EYE_HELMET.get()) {
            // Taking off the helmet drops both the count and any earned flag.
            drawTicksFor(player).remove(player.m_20148_());
            precisionShotReady.remove(player.m_20148_());
            return;
        }

        // 检查弓是否正在拉
        if (player.m_6117_() && player.m_21211_().m_41720_() instanceof BowItem) {
            int ticks = drawTicksFor(player).getOrDefault(player.m_20148_(), 0);
            ticks++;
            drawTicksFor(player).put(player.m_20148_(), ticks);

            // 达到2秒（40 ticks）→ 准备精准射击
            if (ticks >= REQUIRED_DRAW_TICKS ) {
                precisionShotReady.put(player.m_20148_(), true);
            }
        } else {
            // 松开弓 → 重置
            drawTicksFor(player).remove(player.m_20148_());
        }
    }

    public static int getBowDrawTicks(Player player) {
        return drawTicksFor(player).getOrDefault(player.m_20148_(), 0);
    }
    public static boolean consumePrecisionShot(Player player) {
        if (precisionShotReady.getOrDefault(player.m_20148_(), false)) {
            precisionShotReady.remove(player.m_20148_()); // 准备状态用完
            return true;
        }
        return false;
    }
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID playerId = event.getEntity().m_20148_();
        bowDrawTicks.remove(playerId);
        precisionShotReady.remove(playerId);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        bowDrawTicks.clear();
        precisionShotReady.clear();
    }
}
