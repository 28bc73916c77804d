/*
 * Watches deaths and grants the lost_flame advancement to a player with an entry in
 * PaladinHandler.traitorTriggeredTime when the death comes within 60 seconds of the stored time.
 * Entries are keyed by UUID and hold System.currentTimeMillis values, and that player's next death
 * removes the entry either way. A static helper grants an_epic_rewritten the same way.
 */
package com.example.mymod.Paladin;

import java.util.UUID;

import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class PaladinAdvancementHandler {

    private static final ResourceLocation AN_EPIC_REWRITTEN =
            new ResourceLocation("fantasyweapons", "legendary/an_epic_rewritten");

    /** Grant **lost_flame** if the player dies within 60 seconds of the traitor trigger */
    @SubscribeEvent
    public static void onPlayerDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer dead)) return;

        UUID id = dead.m_20148_();
        if (!PaladinHandler.traitorTriggeredTime.containsKey(id)) return;

        long triggeredTime = PaladinHandler.traitorTriggeredTime.get(id);
        long nowMillis     = System.currentTimeMillis();

        // The window is inclusive: a stored 1,000 and a death at 61,000 give 60,000 and qualify,
        // while 61,001 does not.
        if (nowMillis - triggeredTime <= 60_000L) {
            Advancement adv = dead.m_20194_().m_129889_()
                    .m_136041_(new ResourceLocation("fantasyweapons", "legendary/lost_flame"));
            if (adv != null) dead.m_8960_().m_135988_(adv, "impossible");
        }
        // Removal runs whether or not the window was met, so each recorded trigger is checked
        // against one death at most.
        PaladinHandler.traitorTriggeredTime.remove(id);
    }

    /** Helper to award **an_epic_rewritten** */
    public static void awardAnEpicRewritten(ServerPlayer player) {
        Advancement adv = player.m_20194_().m_129889_().m_136041_(AN_EPIC_REWRITTEN);
        if (adv != null) player.m_8960_().m_135988_(adv, "impossible");
    }
}
