/*
 * Grants the fantasyweapons advancement legendary/past_blade when a server player holding the
 * Rebirth Sword lands one hit whose LivingDamageEvent amount exceeds 60.
 */
package com.example.mymod.RebirthSword;

import com.example.mymod.MyMod;

import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class PastBladeAchievementHandler {
    @SubscribeEvent
    public static void onPastBladeAchieve(LivingDamageEvent evt) {
        if (!(evt.getSource().m_7639_() instanceof Player player) || !(player instanceof ServerPlayer serverPlayer)) {
            return;
        }
        // The threshold is strict, so a hit of exactly 60.0 does not qualify.
        if (player.m_21205_().m_41720_() != MyMod.REBIRTH_SWORD.get() || evt.getAmount() <= 60.0f) {
            return;
        }
        ResourceLocation advId = new ResourceLocation("fantasyweapons", "legendary/past_blade");
        Advancement adv = serverPlayer.m_20194_().m_129889_().m_136041_(advId);
        // If the advancement is not loaded, the lookup yields null and nothing is awarded;
        // otherwise the criterion named "impossible" is granted directly.
        if (adv != null) {
            serverPlayer.m_8960_().m_135988_(adv, "impossible");
        }
    }
}
