package com.example.mymod.event;

import com.example.mymod.Divine.GodformHandler;
import com.example.mymod.MyMod;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.SyncStepHeightPacket;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class StepHeightHandler {

    // 用于记录上次同步的步高，避免每tick重复发包
    private static final Map<UUID, Float> lastSyncedStepHeight = new HashMap<>();
    // A map for temporary overrides that take priority over equipment
    private static final Map<UUID, Float> forcedStepHeight = new HashMap<>();

    /**
     * Forces a player's step height to a specific value, overriding all other items.
     * Use clear to remove the override.
     * @param player The player to force the step height for.
     * @param height The step height to apply.
     */
    public static void forceStepHeight(Player player, float height) {
        forcedStepHeight.put(player.m_20148_(), height);
    }

    /**
     * Removes any forced step height override for the player.
     * @param player The player to restore normal effects to.
     */
    public static void clearForcedStepHeight(Player player) {
        forcedStepHeight.remove(player.m_20148_());
    }

    /**
     * Called when a player logs out to prevent the map from growing indefinitely.
     * @param playerUUID The UUID of the player to clear data for.
     */
    public static void clearRuntimeData(UUID playerUUID) {
        // A forced override does not survive logout, so callers must set it again after the player
        // rejoins.
        forcedStepHeight.remove(playerUUID);
        lastSyncedStepHeight.remove(playerUUID);
    }


    // 监听每个tick，更新玩家步高
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // 仅在 END 阶段且在服务端执行
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().m_5776_()) {
            return;
        }

        ServerPlayer player = (ServerPlayer) event.player;
        UUID playerUUID = player.m_20148_();

        float finalStepHeight;

        // --- Step Height Priority Logic ---

        // 1. Check for a forced override first
        if (forcedStepHeight.containsKey(playerUUID)) {
            finalStepHeight = forcedStepHeight.get(playerUUID);
        }

        // 2. If no override, check for specific equipped items
        else if (player.m_6844_(EquipmentSlot.FEET).m_150930_(MyMod.DIVINE_BOOTS.get())) {
            if (!GodformHandler.isGodified(player)) {
                finalStepHeight = 10.0F; // 神化隐藏步高（轻松一跳10格）
            } else {
                finalStepHeight = 1.0F;  // 神化后还原行为
            }
        }
        else if (player.m_6844_(EquipmentSlot.FEET).m_150930_(MyMod.TRAVELER_BOOTS.get())) {
            int layers = player.m_6844_(EquipmentSlot.FEET).m_41784_().m_128451_("JourneyLayers");
            // 如果行者之靴满层就改到1，否则0.6
            if (layers >= 6) {
                finalStepHeight = 1.0F;
            } else {
                finalStepHeight = 0.6F;
            }
        }

        // 3. Fallback to the default
        else {
            finalStepHeight = 0.6F;
        }


        // Sneaking caps the height at 0.6 even when a forced override or boots set it higher.
        if (player.m_6144_()) {
            finalStepHeight = Math.min(finalStepHeight, 0.6F);
        }


        // The -1 default never equals a real height, so the first tick after login or respawn
        // always applies and sends the value.
        float lastSynced = lastSyncedStepHeight.getOrDefault(playerUUID, -1.0F);

        // Exact float comparison is enough here because every height comes from a fixed constant
        // or a stored value, never from arithmetic.
        if (lastSynced != finalStepHeight) {
            // 修改实际步高属性
            player.m_274367_(finalStepHeight);

            // 同步给客户端
            ModMessages.sendToPlayer(new SyncStepHeightPacket(finalStepHeight), player);

            lastSyncedStepHeight.put(playerUUID, finalStepHeight);
        }
    }

    // 玩家重生后实体是新的，需要重新应用并同步步高
    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // Dropping the cached value makes the next tick re-apply and resend the height to the new
        // player entity.
        lastSyncedStepHeight.remove(event.getEntity().m_20148_());
    }

    // 当玩家登出时，清除跟踪数据
    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        clearRuntimeData(event.getEntity().m_20148_());
    }
}
