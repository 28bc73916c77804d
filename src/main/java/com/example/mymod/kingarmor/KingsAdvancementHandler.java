/*
 * Grants four one-time advancements under fantasyweapons:legendary/, each tied to wearing the
 * complete king armor. They fire on first being seen in the armor, on also carrying the Lilith
 * telescope item, on dying in it, and on taking lethal damage from a thunder trident while wearing
 * it. Each grant is guarded by its own boolean in the player's persistent data, set right after
 * the award so later checks skip it. Player ticks drive the first two checks every 20th tick;
 * death and damage events drive the others.
 */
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

    /**
     * Armor slot 3 must hold the crown, slot 2 the chestplate, slot 1 the leggings and slot 0 the
     * boots, compared by exact item identity.
     */
    private static boolean hasFullSet(Player player) {
        NonNullList<ItemStack> armor = player.m_150109_().f_35975_;
        return armor.get(3).m_41720_() == MyMod.KINGS_CROWN.get() &&
               armor.get(2).m_41720_() == MyMod.KINGS_CHESTPLATE.get() &&
               armor.get(1).m_41720_() == MyMod.KINGS_LEGGINGS.get() &&
               armor.get(0).m_41720_() == MyMod.KINGS_BOOTS.get();
    }

    private static void award(ServerPlayer player, String id) {
        // Looks up legendary/<id> in the fantasyweapons namespace. A missing advancement is
        // skipped; otherwise its criterion named impossible is granted.
        Advancement adv = player.m_20194_().m_129889_().m_136041_(new ResourceLocation("fantasyweapons", "legendary/" + id));
        if (adv != null) {
            player.m_8960_().m_135988_(adv, "impossible");
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent evt) {
        // Runs in the END phase, on levels whose m_5776_ is false, when f_19797_ is a multiple of
        // 20, such as 0, 20 or 40. The ServerPlayer cast relies on that side check.
        if (evt.phase == TickEvent.Phase.END && !evt.player.m_20193_().m_5776_() && evt.player.f_19797_ % 20 == 0) {
            ServerPlayer player = (ServerPlayer) evt.player;

            // 玩家穿上王的整套皇冠盔甲时触发
            if (!player.getPersistentData().m_128471_("NewKing") && hasFullSet(player)) {
                award(player, "new_king");
                // The flag is set right after the award, so the grant and the weather change each
                // happen only once per player.
                player.getPersistentData().m_128379_("NewKing", true);
                // 顺带设置一段晴天
                ((ServerLevel) player.m_20193_()).m_8606_(2000, 0, false, false);
            }

            // 【血与罪】：王的整套皇冠盔甲，且背包里带着莉莉丝望远镜
            if (!player.getPersistentData().m_128471_("BloodAndSin") && hasFullSet(player)) {
                // 检查背包主栏里有没有莉莉丝望远镜
                if (player.m_150109_().f_35974_.stream().anyMatch(s -> !s.m_41619_() && s.m_41720_() == MyMod.LILITH_TELESCOPE.get())) {
                    award(player, "blood_and_sin");
                    // The flag is set only when the telescope is found, so the check repeats every
                    // 20 ticks until then.
                    player.getPersistentData().m_128379_("BloodAndSin", true);
                }
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerDeath(LivingDeathEvent evt) {
        if (evt.getEntity() instanceof ServerPlayer player) {
            // 【我的工作】：穿着王的整套皇冠盔甲死亡
            if (!player.getPersistentData().m_128471_("MyWork") && hasFullSet(player)) {
                // Checked when the death event fires, using the armor still worn at that moment.
                award(player, "my_work");
                player.getPersistentData().m_128379_("MyWork", true);
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerDamage(LivingDamageEvent evt) {
        if (evt.getEntity() instanceof ServerPlayer player) {
            // 【逆天而行】：王的整套皇冠盔甲，被雷霆三叉戟击中且伤害足以致死
            if (!player.getPersistentData().m_128471_("DefyHeaven") && hasFullSet(player)) {
                // Matches on the direct source entity, so only a hit from the trident entity
                // itself counts.
                if (evt.getSource().m_7640_() instanceof ThunderTridentEntity) {
                    float finalDamage = evt.getAmount(); // damage after armor
                    float health = player.m_21223_();
                    
                    // Health is read before this damage is applied, so damage equal to health
                    // already counts as lethal; 6 or 6.5 damage against 6 health both award it.
                    if (finalDamage >= health) {
                        award(player, "defy_heaven");
                        player.getPersistentData().m_128379_("DefyHeaven", true);
                    }
                }
            }
        }
    }
}
