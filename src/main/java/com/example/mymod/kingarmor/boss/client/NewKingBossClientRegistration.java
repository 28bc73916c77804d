/*
 * Registers renderer factories for the new king boss, the old kingdom legion and the expedition
 * legion during client setup, on the mod bus and only on the client side.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.ModEntityTypes;

import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class NewKingBossClientRegistration {
    private NewKingBossClientRegistration() {
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork runs these registrations on the main thread after the parallel setup stage,
        // not on the event's worker thread.
        event.enqueueWork(() -> {
            EntityRenderers.m_174036_(ModEntityTypes.NEW_KING_BOSS.get(), NewKingBossRenderer::new);
            EntityRenderers.m_174036_(ModEntityTypes.OLD_KINGDOM_LEGION.get(),
                    OldKingdomLegionRenderer::new);
            EntityRenderers.m_174036_(ModEntityTypes.EXPEDITION_LEGION.get(),
                    ExpeditionLegionRenderer::new);
        });
    }
}
