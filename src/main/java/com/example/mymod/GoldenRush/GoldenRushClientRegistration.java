/*
 * During client setup, links the golden spear entity type to GoldenSpearRenderer.
 */
package com.example.mymod.GoldenRush;

import com.example.mymod.GoldenRush.client.GoldenSpearRenderer;
import com.example.mymod.ModEntityTypes;

import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class GoldenRushClientRegistration {
    private GoldenRushClientRegistration() {
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork runs the registration on the main thread after the parallel setup phase.
        event.enqueueWork(() -> EntityRenderers.m_174036_(
                ModEntityTypes.GOLDEN_SPEAR.get(),
                GoldenSpearRenderer::new));
    }
}
