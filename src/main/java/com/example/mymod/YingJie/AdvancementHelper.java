package com.example.mymod.YingJie;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public class AdvancementHelper {
    /**
     * 检查玩家是否拥有传奇成就（自动添加 "legendary/" 前缀）
     * @param player 服务端玩家实体
     * @param advancementId 成就ID（不含 "legendary/" 前缀，完整ID为 fantasyweapons:legendary/{id}）
     * @return 如果玩家已拥有该成就则返回true
     */
    public static boolean hasAdvancement(ServerPlayer player, String advancementId) {
        return hasAdvancementPath(player, "legendary/" + advancementId);
    }
    
    /**
     * 检查玩家是否拥有成就（通用方法，支持任意路径）
     * @param player 服务端玩家实体
     * @param advancementPath 成就路径（例如 "legendary/xxx" 或 "gun/xxx"，完整ID为 fantasyweapons:{path}）
     * @return 如果玩家已拥有该成就则返回true
     */
    public static boolean hasAdvancementPath(ServerPlayer player, String advancementPath) {
        if (player == null || player.m_20194_() == null) {
            return false;
        }
        
        // 获取成就管理器
        net.minecraft.server.ServerAdvancementManager advancementManager = player.m_20194_().m_129889_();
        
        // 获取完整的成就ResourceLocation
        ResourceLocation apiId = new ResourceLocation("fantasyweapons", advancementPath);
        
        // 获取成就
        Advancement advancement = advancementManager.m_136041_(apiId);
        if (advancement == null) {
            return false;
        }
        
        // 检查玩家是否已完成该成就
        return player.m_8960_().m_135996_(advancement).m_8193_();
    }
    
    /**
     * 授予玩家传奇成就（自动添加 "legendary/" 前缀）
     * @param player 服务端玩家实体
     * @param advancementId 成就ID（不含 "legendary/" 前缀，完整ID为 fantasyweapons:legendary/{id}）
     */
    public static void awardAdvancement(ServerPlayer player, String advancementId) {
        awardAdvancementPath(player, "legendary/" + advancementId);
    }
    
    /**
     * 授予玩家成就（通用方法，支持任意路径）
     * @param player 服务端玩家实体
     * @param advancementPath 成就路径（例如 "legendary/xxx" 或 "gun/xxx"，完整ID为 fantasyweapons:{path}）
     */
    public static void awardAdvancementPath(ServerPlayer player, String advancementPath) {
        if (player == null || player.m_20194_() == null) {
            return;
        }
        
        // 获取成就管理器
        net.minecraft.server.ServerAdvancementManager advancementManager = player.m_20194_().m_129889_();
        
        // 获取完整的成就ResourceLocation
        ResourceLocation apiId = new ResourceLocation("fantasyweapons", advancementPath);
        
        // 获取成就
        Advancement advancement = advancementManager.m_136041_(apiId);
        if (advancement == null) {
            return;
        }
        
        // 授予成就（完成所有条件）
        AdvancementProgress progress = player.m_8960_().m_135996_(advancement);
        if (!progress.m_8193_()) {
            // 完成该成就的所有条件（criteria）
            for (String criterion : advancement.m_138325_().keySet()) {
                player.m_8960_().m_135988_(advancement, criterion);
            }
        }
    }
}
