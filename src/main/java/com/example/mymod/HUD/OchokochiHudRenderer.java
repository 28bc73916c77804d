/*
 * Shows a centred damage-over-time readout above the hotbar from values pushed in through
 * setClientHudData. The three static fields keep the last pushed values, and the render handler
 * reads them each frame. It draws nothing while the value is zero or less, and clears the fields
 * when m_6084_ is false for the player. The line runs left to right: a skull from 25 upward, the
 * label, the value in a colour that steps at 10 and 25, and a green percentage when rage stacks
 * are positive. The total width is measured before anything is drawn so the whole line can be
 * centred.
 */
package com.example.mymod.HUD;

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
public class OchokochiHudRenderer {

    // DOT图片
    private static final ResourceLocation SKULL_ICON = new ResourceLocation("fantasyweapons", "textures/gui/ochokochi_skull.png");

    // 客户端侧缓存的数据
    private static int clientSideDotValue = 0;
    private static int clientSideRageStacks = 0;
    private static float clientSideRageReduction = 0.0f;

    /**
     * 更新客户端的显示数据。
     */
    public static void setClientHudData(int dotValue, int rageStacks, float rageReduction) {
        clientSideDotValue = dotValue;
        clientSideRageStacks = rageStacks;
        // The reduction is clamped to 0–1 so the displayed percentage stays within 0–100; for
        // example, 1.3 is stored as 1.0.
        clientSideRageReduction = Math.max(0.0f, Math.min(1.0f, rageReduction));
    }

    @SubscribeEvent
    public static void onRenderHud(RenderGuiOverlayEvent.Post event) {
        if (event.getOverlay() != VanillaGuiOverlay.HOTBAR.type()) return;
        Minecraft minecraft = Minecraft.m_91087_();
        Player player = minecraft.f_91074_;

        // 检查点1：玩家是否存在
        if (player == null) {
            return;
        }

        // 检查点2：玩家是否存活
        if (!player.m_6084_()) {
            // 如果玩家死亡，立即清空数据，确保HUD不显示
            if (clientSideDotValue > 0) {
                // The fields are cleared only when the value is positive, which avoids rewriting
                // zeros every frame. The readout then stays hidden until new data is pushed.
                setClientHudData(0, 0, 0.0f);
            }
            return;
        }

        // 如果没有累积伤害，则不渲染
        if (clientSideDotValue <= 0) {
            return;
        }

        GuiGraphics guiGraphics = event.getGuiGraphics();
        int screenWidth = minecraft.m_91268_().m_85445_();
        int screenHeight = minecraft.m_91268_().m_85446_();

        // --- 文本内容 ---
        String dotText = "DOT: ";
        // The value is an int converted to float, so "%.1f" always ends in .0; 12 shows as "12.0".
        String statsText = String.format("%.1f", (float) clientSideDotValue);
        float reductionPercent = clientSideRageReduction * 100;
        // A stored reduction of 0.375 becomes 37.5, which produces " (-37.5%)".
        String reductionText = " (-" + formatPercent(reductionPercent) + "%)";

        // --- 尺寸与颜色计算 ---
        int dotTextWidth = minecraft.f_91062_.m_92895_(dotText);
        int statsTextWidth = minecraft.f_91062_.m_92895_(statsText);
        int reductionTextWidth = minecraft.f_91062_.m_92895_(reductionText);

        int iconSize = 12;
        int padding = 5;

        int totalWidth = dotTextWidth + statsTextWidth + reductionTextWidth;
        // The icon width and its 5-pixel gap are added under the same ≥ 25 test that later draws
        // the skull, so the measured width matches what is drawn.
        if (clientSideDotValue >= 25) {
            totalWidth += iconSize + padding;
        }

        // Worked example: a 400-pixel screen with a 120-pixel line starts at 140. The line sits 55
        // pixels above the bottom edge, and the skull is raised 2 pixels above it.
        int startX = (screenWidth - totalWidth) / 2;
        int currentX = startX;
        int yPos = screenHeight - 55;

        guiGraphics.m_280168_().m_85836_();

        // 1. 渲染DOT的骷髅头
        if (clientSideDotValue >= 25) {
            int skullY = yPos - 2;
            guiGraphics.m_280163_(SKULL_ICON, currentX, skullY, 0.0F, 0.0F, iconSize, iconSize, iconSize, iconSize);
            currentX += iconSize + padding;
        }

        // 2. 渲染DOT文本
        guiGraphics.m_280056_(minecraft.f_91062_, dotText, currentX, yPos, 0xFFFFFF, true);
        currentX += dotTextWidth;

        // 3. 渲染累积伤害数值 (颜色动态变化)
        int damageColor;
        // Values up to 9 are white, 10 to 24 yellow and 25 or more red, using the same 25
        // threshold as the skull.
        if (clientSideDotValue < 10) {
            damageColor = 0xFFFFFF; // 白色
        } else if (clientSideDotValue < 25) {
            damageColor = 0xFFFF55; // 金黄色
        } else {
            damageColor = 0xFF5555; // 亮红色
        }
        guiGraphics.m_280056_(minecraft.f_91062_, statsText, currentX, yPos, damageColor, true);
        currentX += statsTextWidth;

        // 4. 渲染伤害减免效果文本
        if (clientSideRageStacks > 0) {
            // The percentage depends only on rage stacks being positive, not on the reduction
            // being non-zero.
            int reductionColor = 0x55FF55;
            guiGraphics.m_280056_(minecraft.f_91062_, reductionText, currentX, yPos, reductionColor, true);
        }

        guiGraphics.m_280168_().m_85849_();
    }

    /**
     * Picks the fewest decimals (0, 1 or 2) that show percent within 0.001, which absorbs float
     * error from the ×100 scaling. Examples: 50.0 gives "50", 37.5 gives "37.5" and 12.34 gives
     * "12.34". Anything finer is rounded by %.2f.
     */
    private static String formatPercent(float percent) {
        if (Math.abs(percent - Math.round(percent)) < 0.001f) {
            return String.format("%.0f", percent);
        } else if (Math.abs(percent * 10 - Math.round(percent * 10)) < 0.001f) {
            return String.format("%.1f", percent);
        } else {
            return String.format("%.2f", percent);
        }
    }
}
