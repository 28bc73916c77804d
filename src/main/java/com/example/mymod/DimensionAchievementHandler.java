/*
 * Runs on the server whenever a player changes dimension, and when the destination is the End it
 * awards one of three legendary advancements by granting its "impossible" criterion. It first
 * returns if any of the three is already done. Otherwise it picks in priority order: the
 * ascendancy advancement wins, then any one of four divine-piece advancements, then the fallback.
 * Both helpers look the advancement up on the server and treat an unknown id as absent, so a
 * missing advancement definition means no grant rather than an error.
 */
package com.example.mymod;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class DimensionAchievementHandler {

    /**
     * The three rewards exclude each other: once any one is done, later End entries stop at step 1
     * and never add another.
     */
    private static final ResourceLocation HEAVEN_BEYOND_HEAVENS = new ResourceLocation("fantasyweapons", "legendary/heaven_beyond_heavens");
    private static final ResourceLocation TEARING_THE_VEIL = new ResourceLocation("fantasyweapons", "legendary/tearing_the_veil");
    private static final ResourceLocation ASCENDING_THE_AZURE_STAIRCASE = new ResourceLocation("fantasyweapons", "legendary/ascending_the_azure_staircase");

    // 用于决定奖励哪个成就的前置进度
    private static final ResourceLocation GODFORM_ACHIEVEMENT = new ResourceLocation("fantasyweapons", "legendary/ascendancy");
    /**
     * Any single one of these four is enough for case B, because they are joined with OR.
     */
    private static final ResourceLocation ANY_DIVINE_PIECE_ACHIEVEMENT_1 = new ResourceLocation("fantasyweapons", "legendary/azure_command");
    private static final ResourceLocation ANY_DIVINE_PIECE_ACHIEVEMENT_2 = new ResourceLocation("fantasyweapons", "legendary/watcher_helmet"); 
    private static final ResourceLocation ANY_DIVINE_PIECE_ACHIEVEMENT_3 = new ResourceLocation("fantasyweapons", "legendary/divine_boots");
    private static final ResourceLocation ANY_DIVINE_PIECE_ACHIEVEMENT_4 = new ResourceLocation("fantasyweapons", "legendary/this_world_rejects");

    @SubscribeEvent
    public static void onPlayerEnterEnd(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Advancement state lives on the server, so client-side firings stop here, and the
        // ServerPlayer cast below is only reached on the server side.
        if (event.getEntity().m_9236_().m_5776_()) return;

        // 检查是否是去往 The End
        if (!event.getTo().equals(Level.f_46430_)) {
            return;
        }

        ServerPlayer player = (ServerPlayer) event.getEntity();

        // 1. 已拥有其中任一成就则不再处理
        if (hasAchievement(player, HEAVEN_BEYOND_HEAVENS) ||
            hasAchievement(player, TEARING_THE_VEIL) ||
            hasAchievement(player, ASCENDING_THE_AZURE_STAIRCASE)) {
            return;
        }

        // 2. 决定给哪个“不可能”成就

        // 情况 A: 获取了神格 (最高优先级)
        if (hasAchievement(player, GODFORM_ACHIEVEMENT)) {
            grantImpossibleAchievement(player, ASCENDING_THE_AZURE_STAIRCASE); // 给 "登云梯" 成就
            return;
        }

        // 情况 B: 获取了任一神器部件 (中等优先级)
        boolean hasDivinePiece = hasAchievement(player, ANY_DIVINE_PIECE_ACHIEVEMENT_1) ||
                                 hasAchievement(player, ANY_DIVINE_PIECE_ACHIEVEMENT_2) ||
                                 hasAchievement(player, ANY_DIVINE_PIECE_ACHIEVEMENT_3) ||
                                 hasAchievement(player, ANY_DIVINE_PIECE_ACHIEVEMENT_4);
        // Example: a player with watcher_helmet but not ascendancy gets tearing_the_veil here. A
        // player with both already received ascending_the_azure_staircase above and never reaches
        // this check.
        if (hasDivinePiece) {
            grantImpossibleAchievement(player, TEARING_THE_VEIL); // 给 "撕裂帷幕" 成就
            return;
        }

        // 情况 C: 其余情况 (最低优先级)
        grantImpossibleAchievement(player, HEAVEN_BEYOND_HEAVENS); // 给 "天外有天" 成就
    }

    /**
     * 检查玩家是否已经拥有某个成就
     */
    private static boolean hasAchievement(ServerPlayer player, ResourceLocation achievementId) {
        // Resolves the id through the server's loaded advancements; null means no advancement with
        // that id exists, which counts as not owned.
        Advancement advancement = player.m_20194_().m_129889_().m_136041_(achievementId);
        if (advancement == null) {
            return false;
        }
        AdvancementProgress progress = player.m_8960_().m_135996_(advancement);
        // True only when the player's progress on that advancement reports completion; partial
        // progress counts as not owned.
        return progress.m_8193_();
    }

    /**
     * 给予玩家一个“不可能”成就
     */
    private static void grantImpossibleAchievement(ServerPlayer player, ResourceLocation achievementId) {
        Advancement advancement = player.m_20194_().m_129889_().m_136041_(achievementId);
        if (advancement != null) {
            // Awards only the criterion named "impossible", which completes the advancement only
            // if that is all it requires. An unknown id is silently skipped.
            player.m_8960_().m_135988_(advancement, "impossible");
        }
    }
}
