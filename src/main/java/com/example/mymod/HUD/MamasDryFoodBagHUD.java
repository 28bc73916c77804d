/*
 * Flashes an icon for a short time after trigger is called for a player. trigger stores the
 * current wall-clock time under the player's m_20148_ key in a static map. The hotbar-overlay
 * handler looks up the current player's key and draws the 16×16 texture while no more than
 * DISPLAY_DURATION milliseconds have passed.
 */
package com.example.mymod.HUD;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class MamasDryFoodBagHUD {

    private static final ResourceLocation HUD_TEXTURE =
            new ResourceLocation("fantasyweapons", "textures/gui/mamas_dry_food.png");

    private static final int DISPLAY_DURATION = 1500; // 毫秒
    private static final int ICON_WIDTH = 16;
    private static final int ICON_HEIGHT = 16;

    /**
     * Holds one timestamp per key. A later trigger replaces it and restarts the display window,
     * and an old entry simply stops drawing once it is past the duration.
     */
    private static final Map<UUID, Long> triggerTimes = new HashMap<>();

    /**
     * 为指定玩家触发 HUD 显示
     */
    public static void trigger(Player player) {
        triggerTimes.put(player.m_20148_(), System.currentTimeMillis());
    }

    @SubscribeEvent
    public static void onRenderGuiOverlay(RenderGuiOverlayEvent.Post event) {
        if (event.getOverlay() != VanillaGuiOverlay.HOTBAR.type()) return;
        Minecraft mc = Minecraft.m_91087_();
        Player player = mc.f_91074_;
        if (player == null) return;

        Long triggerTime = triggerTimes.get(player.m_20148_());
        if (triggerTime == null) return; // 没有触发
        // The check is strictly greater-than, so a trigger at time t still shows at t + 1500 and
        // stops at t + 1501.
        if (System.currentTimeMillis() - triggerTime > DISPLAY_DURATION) return; // HUD过期

        GuiGraphics guiGraphics = event.getGuiGraphics();
        int screenWidth = mc.m_91268_().m_85445_();
        int screenHeight = mc.m_91268_().m_85446_();

        // 居中显示图标
        int x = (screenWidth - ICON_WIDTH) / 2;
        // (screenWidth − 16) / 2 centres the icon horizontally; a 427-pixel screen gives 205. It
        // sits 50 pixels above the bottom edge.
        int y = screenHeight - 50;

        // 渲染图标（透明背景 PNG）
        RenderSystem.enableBlend();
        // Blending is switched on only around this blit and switched off right after it, so the
        // PNG's transparent pixels blend rather than draw opaque.
        guiGraphics.m_280163_(HUD_TEXTURE, x, y, 0.0F, 0.0F, ICON_WIDTH, ICON_HEIGHT, ICON_WIDTH, ICON_HEIGHT);
        RenderSystem.disableBlend();
    }
}
