/*
 * Assigns each player one apotheosis path the first time they earn one of four legendary
 * fantasyweapons advancements. For a server player, it returns if any advancement in
 * PATH_ADVANCEMENTS is already held. Otherwise it maps the earned path through APOTHEOSIS_PATH_MAP
 * to a path advancement to award, and through APOTHEOSIS_TYPE_ID_MAP to an integer sent in a
 * SyncApotheosisPathPacket. Both maps must share the same keys: a key missing from the second
 * would make the int unboxing throw.
 */
package com.example.mymod.event;

import com.example.mymod.YingJie.AdvancementHelper;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.SyncApotheosisPathPacket;

import java.util.List;
import java.util.Map;

import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.AdvancementEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class FirstApotheosisTracker {

    // 使用 Map.of() 创建不可变 Map，它支持最多 10 个键值对。
    private static final Map<String, String> APOTHEOSIS_PATH_MAP = Map.of(
            "legendary/watcher_helmet", "apotheosis_path_watcher",
            "legendary/azure_command", "apotheosis_path_azure",
            "legendary/this_world_rejects", "apotheosis_path_rejects",
            "legendary/divine_boots", "apotheosis_path_divine"
    );

    // 成就路径名称到整数 ID 的映射，用于网络同步
    private static final Map<String, Integer> APOTHEOSIS_TYPE_ID_MAP = Map.of(
            "legendary/watcher_helmet", 1,
            "legendary/azure_command", 2,
            "legendary/this_world_rejects", 3,
            "legendary/divine_boots", 4
    );


    /**
     * These are the values of APOTHEOSIS_PATH_MAP; holding any one of them ends processing, which
     * makes the first path earned final.
     */
    private static final List<String> PATH_ADVANCEMENTS = List.of(
            "apotheosis_path_watcher",
            "apotheosis_path_azure",
            "apotheosis_path_rejects",
            "apotheosis_path_divine"
    );

    @SubscribeEvent
    public static void onAdvancement(AdvancementEvent.AdvancementEarnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        // 1. 检查是否已经获得了任一神化路径成就。如果获得了，则不再处理。
        for (String pathAdvId : PATH_ADVANCEMENTS) {
            // Checked before anything else, so once a player holds one path, later legendary
            // advancements never award a second.
            if (AdvancementHelper.hasAdvancement(player, pathAdvId)) {
                return;
            }
        }

        Advancement advancement = event.getAdvancement();
        ResourceLocation advId = advancement.m_138327_();

        // 2. 确保是本模组的成就
        if (!"fantasyweapons".equals(advId.m_135827_())) {
            return;
        }

        // 3. 检查当前获得的成就是否为神化之器成就
        String advPath = advId.m_135815_();
        if (APOTHEOSIS_PATH_MAP.containsKey(advPath)) {

            // 4. 授予对应的路径成就
            String pathAdvToAward = APOTHEOSIS_PATH_MAP.get(advPath);
            // For example, fantasyweapons:legendary/azure_command awards apotheosis_path_azure and
            // then sends type id 2.
            AdvancementHelper.awardAdvancement(player, pathAdvToAward);

            // 5. 立即发送网络数据包给客户端，通知路径已确定
            int typeId = APOTHEOSIS_TYPE_ID_MAP.get(advPath);
            // Sent right after the award, so the client learns the path in the same event.
            ModMessages.sendToPlayer(new SyncApotheosisPathPacket(typeId), player);
        }
    }
}
