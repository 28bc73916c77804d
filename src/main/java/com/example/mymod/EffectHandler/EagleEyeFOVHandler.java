/*
 * On the client, narrows the field of view while the local player is drawing a bow, once
 * EagleEyeEffectHandler.getBowDrawTicks reports at least 40 ticks; the modifier is multiplied, so
 * it stacks on what earlier handlers set.
 */
package com.example.mymod.EffectHandler;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BowItem;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ComputeFovModifierEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public class EagleEyeFOVHandler {
    private static final float ZOOM_FACTOR = 0.8f; // 视野缩小20%
    /**
     * 20 ticks per second times 2 gives 40 ticks.
     */
    private static final int REQUIRED_DRAW_TICKS_FOR_ZOOM = 20 * 2; // 至少拉弓2秒后才变FOV

    @SubscribeEvent
    public static void onComputeFovModifier(ComputeFovModifierEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        Player player = mc.f_91074_;
        // No local player exists before a world is joined, so the event is left unchanged then.
        if (player == null) return;

        if (player.m_6117_() && player.m_21211_().m_41720_() instanceof BowItem) {
            int drawTicks = EagleEyeEffectHandler.getBowDrawTicks(player);
            if (drawTicks >= REQUIRED_DRAW_TICKS_FOR_ZOOM) {
                float baseFov = event.getFovModifier();
                // A base modifier of 1.0 becomes 0.8.
                event.setNewFovModifier(baseFov * ZOOM_FACTOR);
            }
        }
    }
}
