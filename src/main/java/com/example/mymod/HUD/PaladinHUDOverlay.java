/*
 * Draws shield-layer icons in up to two rings around the screen centre, after the hotbar overlay.
 * The count from PaladinHandler.getShieldLayer is capped at 24. The first 12 go on a 40-pixel ring
 * and the rest on a 60-pixel ring. Each ring has 12 fixed slots 30° apart, and the slot number
 * also selects texture m1 to m12.
 */
package com.example.mymod.HUD;

import com.example.mymod.Paladin.PaladinHandler;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 圣骑士效果环绕 HUD 渲染
 * 使用 paladin_shields 纹理表现
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class PaladinHUDOverlay {

    // 单个效果的显示大小 (像素)
    private static final int ICON_SIZE = 16;
    // 效果环绕固定半径
    private static final int INNER_RADIUS = 40;
    private static final int OUTER_RADIUS = 60;

    // 圣骑士效果最大数量
    private static final int MAX_SHIELD_LAYERS = 24;

    @SubscribeEvent
    public static void onRenderOverlay(RenderGuiOverlayEvent.Post event) {
        if (event.getOverlay() != VanillaGuiOverlay.HOTBAR.type()) return;
        Minecraft mc = Minecraft.m_91087_();
        Player player = mc.f_91074_;
        if (player == null) return;

        // 读取圣骑士数据
        int shield = PaladinHandler.getShieldLayer(player);
        if (shield <= 0) return; // 没有效果则不显示

        // 限制最大数量
        shield = Math.min(shield, MAX_SHIELD_LAYERS);

        GuiGraphics graphics = event.getGuiGraphics();
        int centerX = mc.m_91268_().m_85445_() / 2;
        int centerY = mc.m_91268_().m_85446_() / 2;

        // 启用透明度，避免出现黑色背景
        RenderSystem.enableBlend();

        // 绘制效果
        for (int i = 0; i < shield; i++) {
            // 每环12个效果，超过12个的放在外圈
            int ringIndex = i % 12;
            // With i = 12 the slot index wraps back to 0 on the outer ring. Outer icons therefore
            // line up radially with inner ones and reuse the same textures in the same order.
            int radius = (i < 12) ? INNER_RADIUS : OUTER_RADIUS;

            // 均匀分布在圆周上
            double angle = Math.toRadians(30 * ringIndex - 90); // 从正上方开始

            // The angle is 30 × slot − 90°, and screen y grows downward, so slot 0 gives sin(−90°)
            // × 40 = −40, straight above the centre. Subtracting 8 centres the 16-pixel icon on
            // its ring point; slot 3 on the inner ring lands at x = centerX + 40 − 8.
            int x = centerX + (int)(Math.cos(angle) * radius) - ICON_SIZE/2;
            int y = centerY + (int)(Math.sin(angle) * radius) - ICON_SIZE/2;

            // 选择纹理
            ResourceLocation tex = new ResourceLocation(
                    "fantasyweapons",
                    "textures/gui/paladin_shields/m" + (ringIndex + 1) + ".png"
            );

            // 渲染纹理
            graphics.m_280163_(tex, x, y, 0.0F, 0.0F, ICON_SIZE, ICON_SIZE, ICON_SIZE, ICON_SIZE);
        }

        RenderSystem.disableBlend();
    }
}
