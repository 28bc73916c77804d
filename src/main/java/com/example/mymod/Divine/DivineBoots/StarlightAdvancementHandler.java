/*
 * At the end of each server-side player tick, this checks whether the player wears both
 * DivineBoots and the azure chest plate and is flying. The first time all three hold, it grants
 * the advancement and then stores a persistent flag so the player is never checked again. The flag
 * lives in the player's persistent data, so it stays across ticks and sessions.
 */
package com.example.mymod.Divine.DivineBoots;

import com.example.mymod.MyMod;

import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 处理星光相关的成就。
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class StarlightAdvancementHandler {

    private static void award(ServerPlayer player, String id) {
        // 使用自定义命名空间 fantasyweapons
        Advancement adv = player.m_20194_().m_129889_().m_136041_(new ResourceLocation("fantasyweapons", "legendary/" + id));
        if (adv != null) {
            // Awarding the single criterion named "impossible" completes the advancement.
            player.m_8960_().m_135988_(adv, "impossible");
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // This check stops client-side ticks, which is what makes the ServerPlayer cast below
        // valid.
        if (event.player.m_20193_().m_5776_()) return;

        ServerPlayer player = (ServerPlayer) event.player;

        // 检测装备
        boolean hasDivineBoots = player.m_6844_(EquipmentSlot.FEET).m_41720_() == MyMod.DIVINE_BOOTS.get();
        // Both checks compare the exact registered item, so only those two items count, not
        // subclasses.
        boolean hasAzureChestplate = player.m_6844_(EquipmentSlot.CHEST).m_41720_() == MyMod.AZURE_COMMAND_CHESTPLATE.get();

        // 检测是否处于飞行状态
        boolean isFlying = player.m_150110_().f_35935_;

        // 成就 1: 星之降临 (Star Appearance) -> fantasyweapons:legendary/star_appearance
        if (hasDivineBoots && hasAzureChestplate && isFlying) {
            // A missing key reads as false, so the first qualifying tick passes. The flag is set
            // even when award found no advancement.
            if (!player.getPersistentData().m_128471_("StarAppearanceAchieved")) {
                award(player, "star_appearance");
                player.getPersistentData().m_128379_("StarAppearanceAchieved", true);
            }
        }
    }
}
