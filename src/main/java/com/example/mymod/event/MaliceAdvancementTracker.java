/*
 * Raises a world-wide malice level kept by WorldMaliceHandler when a player earns one of the three
 * legendary fantasyweapons advancements in MALICE_ADVANCEMENTS. The event must come from a server
 * player on a server where m_7035_ is true. It then queues a TickTask one tick ahead, which counts
 * how many of starlight_full, new_king and ascendancy each online player holds and takes the
 * highest count. The level only rises here: it is set, and announced in dark red bold chat, only
 * when that maximum exceeds the current value.
 */
package com.example.mymod.event;

import com.example.mymod.YingJie.AdvancementHelper;

import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.Advancement;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.AdvancementEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 监听玩家特定成就的获取。
 * 当 malice 相关成就获得时，统计所有玩家中获得 malice 成就最多的数量，并更新世界级 Malice Level。
 * 检查延迟一个 Server Tick 执行。
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class MaliceAdvancementTracker {

    // 定义所有 Malice 相关联的成就路径
    private static final Set<String> MALICE_ADVANCEMENTS = Set.of(
            "legendary/starlight_full",
            "legendary/new_king",
            "legendary/ascendancy"
    );
    @SubscribeEvent
    public static void onAdvancementEarned(AdvancementEvent.AdvancementEarnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        // 获取服务器实例
        MinecraftServer server = player.m_20194_();
        if (server == null || !server.m_7035_()) {
            return;
        }

        Advancement advancement = event.getAdvancement();
        ResourceLocation advId = advancement.m_138327_();
        String fullAdvId = advId.m_135827_() + ":" + advId.m_135815_();
        String advPath = advId.m_135815_();

        // 确保是本模组的成就
        if (!"fantasyweapons".equals(advId.m_135827_())) {
            return;
        }

        // 检查是否是 Malice 等级成就
        if (!MALICE_ADVANCEMENTS.contains(advPath)) {
            return;
        }

        // --- 延迟一个 Server Tick 再检查 ---

        // 步骤 1: 将检查任务推送到服务器主线程的下一个时间点
        // server.m_129921_() 返回当前 Tick，+1 确保任务在下一个 Tick 执行。
        server.m_6937_(new TickTask(server.m_129921_() + 1, () -> {

            // 步骤 2: 在下一个 Tick 执行查找和更新逻辑

            int maxLevelFound = 0;

            // 遍历服务器上所有玩家，找出已获得 Malice 成就数量最多的玩家
            for (ServerPlayer p : server.m_6846_().m_11314_()) {
                int playerLevel = 0;

                // 每获得一个 Malice 成就，等级 +1
                if (AdvancementHelper.hasAdvancement(p, "starlight_full")) {
                    playerLevel++;
                }
                if (AdvancementHelper.hasAdvancement(p, "new_king")) {
                    playerLevel++;
                }
                if (AdvancementHelper.hasAdvancement(p, "ascendancy")) {
                    playerLevel++;
                }

                // Keeps the maximum across players, not a sum: players at 1 and 2 give 2, and with
                // nobody online it stays 0.
                if (playerLevel > maxLevelFound) {
                    maxLevelFound = playerLevel;
                }
            }

            // 步骤 3: 获取当前世界的 Malice 等级
            int oldMaliceLevel = WorldMaliceHandler.getCurrentMaliceLevel();

            // 步骤 4: 如果找到的最高等级大于当前的世界等级，则进行更新和播报
            if (maxLevelFound > oldMaliceLevel) {

                // Only reached when the maximum is greater; an old level of 2 with a maximum of 1
                // or 2 changes nothing, so the level is never lowered here.
                WorldMaliceHandler.setCurrentMaliceLevel(maxLevelFound);

                // 广播提示信息
                Component message = Component.m_237110_("chat.fantasyweapons.malice_level_increase", maxLevelFound)
                        .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD);

                // The component carries the new level as its argument and is broadcast to every
                // player in the player list.
                server.m_6846_().m_240416_(message, false);
            }
        }));
    }
}
