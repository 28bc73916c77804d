/*
 * When a godified server player dies, grants the advancement legendary/final_line_of_code once per
 * player. A boolean in the player's persistent data records the grant so that later deaths skip
 * it.
 */
package com.example.mymod.Divine;

import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class GodformDeathAdvancementHandler {

    /**
     * Looks the advancement up on the player's server by id. If it does not exist nothing is
     * granted, and the criterion awarded is always "impossible".
     */
    private static void award(ServerPlayer player, String id) {
        Advancement adv = player.m_20194_().m_129889_()
                .m_136041_(new ResourceLocation("fantasyweapons", "legendary/" + id));
        if (adv != null) {
            player.m_8960_().m_135988_(adv, "impossible");
        }
    }

    @SubscribeEvent
    public static void onGodifiedDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!GodformHandler.isGodified(player)) return; // フラグ早期リターン

        if (!player.getPersistentData().m_128471_("FinalLineAchieved")) {
            award(player, "final_line_of_code");
            // The flag is set even when award found no advancement, so a missing advancement is
            // never retried.
            player.getPersistentData().m_128379_("FinalLineAchieved", true);
        }
    }
}
