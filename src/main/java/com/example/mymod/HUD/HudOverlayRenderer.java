/*
 * Draws an Avalon bar for the player in mc.f_91074_ once the hotbar overlay has been drawn. The
 * fill comes from AvalonPurificationMatrix.getPurificationLayers divided by
 * AvalonEffectHandler.maximumLayers, on an 84-pixel track. It is cyan above three layers; at three
 * or fewer it is red with a pulsing alpha.
 */
package com.example.mymod.HUD;

import com.example.mymod.Avalon.AvalonEffectHandler;
import com.example.mymod.Avalon.AvalonPurificationMatrix;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class HudOverlayRenderer {

    @SubscribeEvent
    public static void onRenderHud(RenderGuiOverlayEvent.Post event) {
        if (event.getOverlay() != VanillaGuiOverlay.HOTBAR.type()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_) return;

        // 阿瓦隆净化层数
        int level = AvalonPurificationMatrix.getPurificationLayers(mc.f_91074_);
        if (level <= 0) return;

        GuiGraphics gui = event.getGuiGraphics();
        int w = mc.m_91268_().m_85445_();
        int h = mc.m_91268_().m_85446_();

        // The block starts 100 pixels left of the right edge, so the full 84-pixel bar ends 16
        // pixels short of it. It sits 20 pixels below the vertical centre.
        int x = w - 100;
        int y = h / 2 + 20;

        // 标题
        gui.m_280056_(mc.f_91062_, "✧ AVALON ✧", x, y, 0xAAFFFF, true);

        // 进度条背景
        gui.m_280509_(x, y + 12, x + 84, y + 16, 0x44000000);

        // 进度条
        int max = AvalonEffectHandler.maximumLayers(mc.f_91074_);
        // The fill width is computed in float and truncated when drawn; for example, 6 of 12
        // layers gives 42 pixels.
        float progress = (float) level / max * 84;

        int baseColor = 0xDD55FFFF;
        int color = (level > 3) ? baseColor : 0xDDFF5555;

        if (level <= 3) {
            // 模拟红色闪烁：基于系统时间和正弦函数
            float alpha = (float)Math.abs(Math.sin(System.currentTimeMillis() / 200.0)); // 控制闪烁频率
            // The top alpha byte is replaced by |sin(t / 200)| × 255, so it cycles every π × 200 ≈
            // 628 ms. A sine of 0.5 gives alpha 127.
            color = (color & 0x00FFFFFF) | (int)(alpha * 255) << 24;
        }

        gui.m_280509_(x, y + 12, x + (int) progress, y + 16, color);
    }
}
