package com.example.mymod.kingarmor;

import com.example.mymod.MyMod;
import com.example.mymod.trident.ThunderTridentEntity;

import net.minecraft.advancements.Advancement;
import net.minecraft.core.NonNullList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class KingsAdvancementHandler {

    private static boolean hasFullSet(Player player) {
        NonNullList<ItemStack> armor = player.getInventory().armor;
        return armor.get(3).getItem() == MyMod.KINGS_CROWN.get() &&
               armor.get(2).getItem() == MyMod.KINGS_CHESTPLATE.get() &&
               armor.get(1).getItem() == MyMod.KINGS_LEGGINGS.get() &&
               armor.get(0).getItem() == MyMod.KINGS_BOOTS.get();
    }

    private static void award(ServerPlayer player, String id) {
        Advancement adv = player.getServer().getAdvancements().getAdvancement(new ResourceLocation("fantasyweapons", "legendary/" + id));
        if (adv != null) {
            player.getAdvancements().award(adv, "impossible");
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent evt) {
        if (evt.phase == TickEvent.Phase.END && !evt.player.getCommandSenderWorld().isClientSide() && evt.player.tickCount % 20 == 0) {
            ServerPlayer player = (ServerPlayer) evt.player;

            // 玩家穿上王的整套皇冠盔甲时触发
            if (!player.getPersistentData().getBoolean("NewKing") && hasFullSet(player)) {
                award(player, "new_king");
                player.getPersistentData().putBoolean("NewKing", true);
                // 顺带设置一段晴天
                ((ServerLevel) player.getCommandSenderWorld()).setWeatherParameters(2000, 0, false, false);
            }

            // 【血与罪】：王的整套皇冠盔甲，且背包里带着莉莉丝望远镜
            if (!player.getPersistentData().getBoolean("BloodAndSin") && hasFullSet(player)) {
                // 检查背包主栏里有没有莉莉丝望远镜
                if (player.getInventory().items.stream().anyMatch(s -> !s.isEmpty() && s.getItem() == MyMod.LILITH_TELESCOPE.get())) {
                    award(player, "blood_and_sin");
                    player.getPersistentData().putBoolean("BloodAndSin", true);
                }
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerDeath(LivingDeathEvent evt) {
        if (evt.getEntity() instanceof ServerPlayer player) {
            // 【我的工作】：穿着王的整套皇冠盔甲死亡
            if (!player.getPersistentData().getBoolean("MyWork") && hasFullSet(player)) {
                award(player, "my_work");
                player.getPersistentData().putBoolean("MyWork", true);
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerDamage(LivingDamageEvent evt) {
        if (evt.getEntity() instanceof ServerPlayer player) {
            // 【逆天而行】：王的整套皇冠盔甲，被雷霆三叉戟击中且伤害足以致死
            if (!player.getPersistentData().getBoolean("DefyHeaven") && hasFullSet(player)) {
                if (evt.getSource().getDirectEntity() instanceof ThunderTridentEntity) {
                    float finalDamage = evt.getAmount(); // damage after armor
                    float health = player.getHealth();
                    
                    if (finalDamage >= health) {
                        award(player, "defy_heaven");
                        player.getPersistentData().putBoolean("DefyHeaven", true);
                    }
                }
            }
        }
    }
}
