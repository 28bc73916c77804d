/*
 * Queues floating damage-number feedback and draws it on the HUD. Callers add entries through
 * triggerFeedback, and each entry is an age counter plus a formatted damage string and an optional
 * icon. The client tick handler removes expired entries and ages the rest, while the overlay
 * handler redraws every live entry each frame from its age. Both handlers and the trigger share
 * the one static list.
 */
package com.example.mymod.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 客户端 GEFA 反馈
 * 
 * 职责：
 * 1. 监听 HUD 渲染事件。
 * 2. 在屏幕上渲染伤害数值浮动动画和奖励图标。
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class GefaFeedbackRenderer {

    /**
     * One popup: damage formatted to one decimal place, and an icon chosen by reward type.
     */
    private static class FeedbackInstance {
        private final String damageText;
        private final ResourceLocation rewardIcon;
        private int age = 0;
        private final int maxAge = 40; // 动画总时长 (游戏刻)

        FeedbackInstance(float damage, int rewardType) {
            this.damageText = String.format("%.1f", damage);
            this.rewardIcon = getIconForReward(rewardType);
        }

        /**
         * Types 0 to 2 map to textures; any other value yields null, so the icon is skipped.
         */
        private static ResourceLocation getIconForReward(int type) {
            return switch (type) {
                case 0 -> new ResourceLocation("fantasyweapons", "textures/gui/reward_lunzhuan.png"); // 轮转
                case 1 -> new ResourceLocation("fantasyweapons", "textures/gui/reward_wushuang.png"); // 无双
                case 2 -> new ResourceLocation("fantasyweapons", "textures/gui/reward_liangjie.png"); // 两界
                default -> null;
            };
        }

        void tick() {
            age++;
        }

        boolean isDead() {
            // The check is strictly greater-than, so an entry lives until age 41 and is removed on
            // the tick after that.
            return age > maxAge;
        }
    }

    private static final List<FeedbackInstance> activeFeedbacks = new ArrayList<>();

    public static void triggerFeedback(float damage, int rewardType) {
        activeFeedbacks.add(new FeedbackInstance(damage, rewardType));
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase == TickEvent.Phase.END) {
            // Removal runs before ageing, so an entry that has just reached 41 is still drawn for
            // one more frame.
            activeFeedbacks.removeIf(FeedbackInstance::isDead);
            activeFeedbacks.forEach(FeedbackInstance::tick);
        }
    }

    @SubscribeEvent
    public static void onRenderHud(RenderGuiOverlayEvent.Post event) {
        // Drawing only after the hotbar overlay means the popups are painted on top of it, once
        // per frame.
        if (event.getOverlay() != VanillaGuiOverlay.HOTBAR.type()) return;
        if (activeFeedbacks.isEmpty()) return;

        Minecraft mc = Minecraft.m_91087_();
        GuiGraphics guiGraphics = event.getGuiGraphics();
        int screenWidth = mc.m_91268_().m_85445_();
        int screenHeight = mc.m_91268_().m_85446_();

        for (FeedbackInstance feedback : activeFeedbacks) {
            // Progress runs from 0 at creation to about 1 at maxAge. For example, age 20 gives
            // 0.5.
            float progress = (float) feedback.age / feedback.maxAge;
            
            // --- 动画效果计算 ---
            // 1. Y轴偏移 (先向上飘再回落)
            float yOffset = Mth.m_14031_(progress * 3.1415927F) * -15;
            // 2. 透明度 (从不透明到全透明)
            float alpha = 1.0f - progress;
            // The alpha is packed into the top byte over an RGB of 0xFFFF00. At progress 0.5,
            // alpha 127 gives 0x7FFFFF00.
            int color = (int) (alpha * 255.0f) << 24 | 0xFFFF00; // 金色

            // --- 渲染伤害数值 ---
            Component text = Component.m_237113_(feedback.damageText).m_130940_(ChatFormatting.BOLD);
            int textWidth = mc.f_91062_.m_92852_(text);
            // The text is centred horizontally; its x is also the anchor for the icon.
            int x = (screenWidth - textWidth) / 2;
            int y = screenHeight - 65 + (int) yOffset; // 位于经验条上方

            guiGraphics.m_280168_().m_85836_();
            // 缩放效果
            float scale = 1.0f + Mth.m_14031_(progress * 3.1415927F) * 0.5f;
            // Translate, scale, then translate back, so the text grows about its own centre point
            // (x + width/2, y + 4) and not about the screen origin.
            guiGraphics.m_280168_().m_252880_(x + textWidth / 2f, y + 4, 0);
            guiGraphics.m_280168_().m_85841_(scale, scale, 1.0f);
            guiGraphics.m_280168_().m_252880_(-(x + textWidth / 2f), -(y + 4), 0);

            guiGraphics.m_280614_(mc.f_91062_, text, x, y, color, true);

            // --- 渲染奖励图标 ---
            if (feedback.rewardIcon != null) {
                int iconSize = 16;
                // The icon sits 5 px right of the text and 4 px higher, and inherits the same
                // scaling.
                int iconX = x + textWidth + 5;
                int iconY = y - 4;

                // 设置透明度
                guiGraphics.m_280246_(1.0f, 1.0f, 1.0f, alpha);
                
                // 注意：这里需要确保这些 reward_*.png 纹理存在
                // 如果纹理不存在，这里会显示“缺失”贴图，但不会崩溃
                guiGraphics.m_280163_(feedback.rewardIcon, iconX, iconY, 0.0F, 0.0F, iconSize, iconSize, iconSize, iconSize);
                
                // The colour is reset so the alpha does not tint later HUD drawing.
                guiGraphics.m_280246_(1.0f, 1.0f, 1.0f, 1.0f); // 恢复颜色
            }

            // This restores the transform saved before scaling, so one entry's scale does not
            // carry over to the next.
            guiGraphics.m_280168_().m_85849_();
        }
    }
}
