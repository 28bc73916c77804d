/*
 * Grants a one-time advancement to a server player who dies while wearing White Ash leggings and
 * is not in godform. A boolean in the player's persistent data records the grant so that later
 * deaths skip it.
 */
package com.example.mymod.Divine.WhiteAsh;

import com.example.mymod.Divine.GodformHandler;

import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class ImperfectImmortalityHandler {

    /**
     * Looks up the fantasyweapons advancement at legendary/<id> through the server's advancement
     * list and completes its "impossible" criterion; if no such advancement is loaded the lookup
     * gives null and nothing is granted.
     */
    private static void award(ServerPlayer player, String id) {
        Advancement adv = player.m_20194_().m_129889_().m_136041_(new ResourceLocation("fantasyweapons", "legendary/" + id));
        if (adv != null) {
            player.m_8960_().m_135988_(adv, "impossible");
        }
    }
    @SubscribeEvent
    public static void onPlayerDeath(LivingDeathEvent event) {
        // Only server players carry an advancement tracker, so deaths seen for any other entity or
        // side are ignored.
        if (event.getEntity() instanceof ServerPlayer) {
            ServerPlayer player = (ServerPlayer) event.getEntity();
            ItemStack legSlot = player.m_6844_(EquipmentSlot.LEGS);
            Item item = legSlot.m_41720_();

            // 未神格化时穿着白灰死亡，只授予一次成就，记录在持久化数据中
            if (item instanceof WhiteAsh && !GodformHandler.isGodified(player)) {
                if (!player.getPersistentData().m_128471_("ImperfectImmortalityAchieved")) {
                    award(player, "imperfect_immortality");
                    player.getPersistentData().m_128379_("ImperfectImmortalityAchieved", true);
                }
            }
        }
    }
}
