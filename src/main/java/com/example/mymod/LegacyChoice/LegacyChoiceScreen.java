/*
 * Shows a full-screen picker where the player chooses one of six fixed items, then sends that
 * choice to the server. Each frame, the render method eases the background tint, the star
 * particles, the icon scales and the detail panel's fade toward targets set by the current
 * selection, so animation speed follows the frame rate. A left click on an icon sets
 * selectedIndex, and later frames turn it into a detail panel built from the item's tooltip, plus
 * an enabled confirm button. Pressing confirm starts a white fade; once its counter passes 1.8,
 * the item's registry key goes to the server and the screen closes.
 */
package com.example.mymod.LegacyChoice;

import com.example.mymod.MyMod;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.PlayerChoseLegacyPacket;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * 选择传承物品的界面。
 */
public class LegacyChoiceScreen extends Screen {

    /**
     * Order here fixes each icon's slot from left to right and the index stored in selectedIndex;
     * currentScales is sized from this list, so the two stay in step.
     */
    private final List<Item> legacyItems = List.of(
            MyMod.PALADIN.get(),
            MyMod.STASIS_CROWN.get(),
            MyMod.THE_SILENCE.get(),
            MyMod.Ochokochi.get(),
            MyMod.SUPER_LIGHT.get(),
            MyMod.YING_JIE.get()
    );

    /**
     * -1 means nothing is picked; render and the confirm handler both test for it before indexing
     * legacyItems.
     */
    private int selectedIndex = -1;
    private Button confirmButton;
    /**
     * One eased scale per icon, indexed like legacyItems, kept between frames so size changes
     * glide instead of jumping.
     */
    private final float[] currentScales;

    // 粒子 & 动画
    private final List<StarParticle> stars = new ArrayList<>();
    private final Random random = new Random();

    // UI 状态
    private int previousSelectedIndex = -1;
    /**
     * Detail panel opacity, reset to 0 whenever the selection changes and eased back toward 1.
     */
    private float panelAlpha = 0.0f;

    // 背景动态
    private float currentBgR = (float) 5 / 255;
    private float currentBgG = (float) 5 / 255;
    private float currentBgB = (float) 21 / 255;

    // 确认特效状态
    private boolean isConfirming = false;
    /**
     * Rises by 0.02 per frame once confirming starts; values above 1 keep the overlay fully white
     * while the counter runs on to the 1.8 send point, about 40 frames later.
     */
    private float whiteoutProgress = 0.0f;

    public LegacyChoiceScreen() {
        super(Component.m_237113_(""));
        this.currentScales = new float[legacyItems.size()];
        for(int i = 0; i < currentScales.length; i++) currentScales[i] = 1.0f;

        // Each star takes its starting spread from the client window size, not from this screen's
        // width and height fields.
        for(int i = 0; i < 80; i++) stars.add(new StarParticle());
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        int btnWidth = 140;
        int btnHeight = 24;

        // The handler only starts the white fade and the packet is sent later from render; a
        // second press during the fade does nothing because isConfirming is already true.
        this.confirmButton = Button.m_253074_(Component.m_237113_("§l✦ 承載此份天命 ✦"), button -> {
            if (selectedIndex != -1 && !isConfirming) {
                isConfirming = true;
                Minecraft.m_91087_().f_91074_.m_5496_(SoundEvents.f_12563_, 0.8f, 0.5f);
                Minecraft.m_91087_().f_91074_.m_5496_(SoundEvents.f_12496_, 1.0f, 0.8f);
            }
        }).m_252987_(this.f_96543_ / 2 - btnWidth / 2, this.f_96544_ - 45, btnWidth, btnHeight).m_253136_();

        // Inactive and hidden until a choice exists; render turns it active on selection and
        // visible once the panel has mostly faded in. Neither flag is cleared again in this class.
        this.confirmButton.f_93623_ = false;
        this.confirmButton.f_93624_ = false;

        this.m_142416_(confirmButton);
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        long time = System.currentTimeMillis();

        // --- 1. 背景颜色变化 ---
        float targetR = (float) 5 / 255;
        float targetG = (float) 5 / 255;
        float targetB = (float) 21 / 255;

        // Only some items have their own tint; any other selection keeps the default target.
        if (selectedIndex != -1) {
            Item selectedItem = legacyItems.get(selectedIndex);
            if (selectedItem == MyMod.PALADIN.get()) {
                targetR = (float) 50 / 255; targetG = (float) 40 / 255; targetB = 0;
            } else if (selectedItem == MyMod.WATCHER_HELMET.get()) {
                targetR = (float) 30 / 255; targetG = 0; targetB = (float) 40 / 255;
            } else if (selectedItem == MyMod.AVALON_PURIFICATION_MATRIX.get()) {
                targetR = 0; targetG = (float) 40 / 255; targetB = (float) 40 / 255;
            } else if (selectedItem == MyMod.THE_SILENCE.get()) {
                targetR = 0; targetG = (float) 40 / 255; targetB = (float) 40 / 255;
            } else if (selectedItem == MyMod.Ochokochi.get()) {
                targetR = 50 / 255f; targetG = 0; targetB = 0;
            } else if (selectedItem == MyMod.YING_JIE.get()) {
                targetR = 0; targetG = 50/255f; targetB = 20/255f;
            }
        }

        // Each frame closes 5% of the remaining gap, so a change from 0 to 50/255 is about 64%
        // done after 20 frames (1 - 0.95^20).
        this.currentBgR = Mth.m_14179_(0.05f, this.currentBgR, targetR);
        this.currentBgG = Mth.m_14179_(0.05f, this.currentBgG, targetG);
        this.currentBgB = Mth.m_14179_(0.05f, this.currentBgB, targetB);

        int bgColor = 0xFF000000 |
                ((int)(currentBgR * 255) << 16) |
                ((int)(currentBgG * 255) << 8) |
                ((int)(currentBgB * 255));

        guiGraphics.m_280024_(0, 0, this.f_96543_, this.f_96544_, bgColor, 0xFF000000);

        // --- 2. 绘制粒子 ---
        for (StarParticle star : stars) {
            star.tick(this.f_96543_, this.f_96544_);
            // Star alpha, held within 0.1 to 0.6, becomes the top byte, so star opacity ranges
            // from about 25 to 153 out of 255.
            int starColor = ((int)(star.alpha * 255) << 24) | 0xFFFFFF;
            guiGraphics.m_280509_((int)star.x, (int)star.y, (int)star.x + star.size, (int)star.y + star.size, starColor);
        }

        // --- 3. 渲染标题与图标 ---
        String title = "§6§l=== 抉 擇 你 的 宿 命 ===";
        guiGraphics.m_280364_(this.f_96547_, Component.m_237113_(title).m_7532_(), this.f_96543_ / 2, 25, 0xFFFFFF);

        int iconSize = 24;
        int gap = 20;
        // With six icons this gives 6 * 24 + 5 * 20 = 244 px; on a 480 px wide screen startX is
        // 118 and icon i starts at 118 + 44i. The click handler repeats this geometry and must
        // match it.
        int totalW = legacyItems.size() * iconSize + (legacyItems.size() - 1) * gap;
        int startX = (this.f_96543_ - totalW) / 2;
        int startY = 70;

        for (int i = 0; i < legacyItems.size(); i++) {
            int x = startX + i * (iconSize + gap);
            ItemStack stack = new ItemStack(legacyItems.get(i));

            // The hit box extends 5 px past each side of the icon's resting position and ignores
            // the float offset and scale.
            boolean isHovered = mouseX >= x - 5 && mouseX <= x + iconSize + 5 &&
                    mouseY >= startY - 5 && mouseY <= startY + iconSize + 5;
            boolean isSelected = (i == selectedIndex);

            // Eased 20% per frame toward 1.8 when selected, 1.4 when hovered, and 1.0 otherwise.
            float targetScale = isSelected ? 1.8f : (isHovered ? 1.4f : 1.0f);
            currentScales[i] = Mth.m_14179_(0.2f, currentScales[i], targetScale);

            // Each icon is 500 ms out of phase with the next and bobs ±4 px over about 3.8 s; the
            // selected one bobs ±2 px at twice that speed.
            float floatOffset = (float) Math.sin((time + i * 500) / 600.0) * 4;
            if (isSelected) floatOffset = (float) Math.sin(time / 300.0) * 2;

            int renderX = x;
            int renderY = (int) (startY + floatOffset);

            if (isSelected) {
                guiGraphics.m_280024_(renderX - 10, renderY - 10, renderX + iconSize + 10, this.f_96544_,
                        0x44FFD700, 0x00FFD700);
                guiGraphics.m_280509_(renderX - 4, renderY - 4, renderX + iconSize + 4, renderY + iconSize + 4, 0x33FFFFFF);
            } else if (isHovered) {
                guiGraphics.m_280509_(renderX - 2, renderY - 2, renderX + iconSize + 2, renderY + iconSize + 2, 0x22FFFFFF);
            }

            // Translating to the icon centre, scaling, then translating back makes the item grow
            // around its centre; the push and pop keep the scale off later drawing.
            guiGraphics.m_280168_().m_85836_();
            guiGraphics.m_280168_().m_252880_(renderX + iconSize / 2.0f, renderY + iconSize / 2.0f, 0);
            guiGraphics.m_280168_().m_85841_(currentScales[i], currentScales[i], 1.0f);
            guiGraphics.m_280168_().m_252880_(-(renderX + iconSize / 2.0f), -(renderY + iconSize / 2.0f), 0);
            // The 16 px item sits 4 px inside the 24 px slot, which centres it.
            guiGraphics.m_280480_(stack, renderX + 4, renderY + 4);
            guiGraphics.m_280168_().m_85849_();
        }

        // --- 4. 渲染详情面板 ---
        if (selectedIndex != -1) {
            // Comparing with previousSelectedIndex restarts the fade only when a different icon is
            // chosen.
            if (selectedIndex != previousSelectedIndex) {
                panelAlpha = 0.0f; // 重置动画
                previousSelectedIndex = selectedIndex;
            }
            // 平滑过渡 alpha
            panelAlpha = Mth.m_14179_(0.1f, panelAlpha, 1.0f);

            RenderSystem.enableBlend();
            // The shader color alpha fades everything the panel draws; it is reset to 1 right
            // after so the button and later drawing are not faded.
            RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, panelAlpha); // 整体透明度

            ItemStack selectedStack = new ItemStack(legacyItems.get(selectedIndex));
            drawInfoPanel(guiGraphics, selectedStack);

            RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
            // Starting from 0 and closing 10% per frame, panelAlpha passes 0.8 after 16 frames (1
            // - 0.9^16 ≈ 0.815), which is when the button becomes visible.
            this.confirmButton.f_93623_ = true;
            // 按钮只有动画基本结束后才显示
            if(panelAlpha > 0.8f) this.confirmButton.f_93624_ = true;
        }

        // Widgets, including the confirm button, draw after the panel so they sit on top of it,
        // and before the white overlay so the overlay covers them.
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);

        // 确认过渡
        if (isConfirming) {
            whiteoutProgress += 0.02f;
            int alpha = (int)(Mth.m_14036_(whiteoutProgress, 0.0f, 1.0f) * 255);
            int whiteColor = (alpha << 24) | 0xFFFFFF;
            guiGraphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, whiteColor);

            // About 90 frames after confirming, the chosen item's registry key is sent and the
            // screen is cleared by passing null.
            if (whiteoutProgress >= 1.8f) {
                Item selectedItem = legacyItems.get(selectedIndex);
                ModMessages.sendToServer(new PlayerChoseLegacyPacket(ForgeRegistries.ITEMS.getKey(selectedItem)));
                this.f_96541_.m_91152_(null);
            }
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only button 0 selects; other buttons, and clicks outside every icon, fall through to the
        // base handler.
        if (button == 0) {
            int iconSize = 24;
            int gap = 20;
            int totalW = legacyItems.size() * iconSize + (legacyItems.size() - 1) * gap;
            int startX = (this.f_96543_ - totalW) / 2;
            int startY = 70;

            for (int i = 0; i < legacyItems.size(); i++) {
                int x = startX + i * (iconSize + gap);
                if (mouseX >= x - 5 && mouseX <= x + iconSize + 5 &&
                        mouseY >= startY - 5 && mouseY <= startY + iconSize + 5) {

                    // Clicking the icon that is already selected still consumes the click but
                    // plays no sound.
                    if (selectedIndex != i) {
                        selectedIndex = i;
                        Minecraft.m_91087_().f_91074_.m_5496_(SoundEvents.f_12490_.get(), 0.8f, 1.5f);
                        Minecraft.m_91087_().f_91074_.m_5496_(SoundEvents.f_12275_, 0.3f, 0.5f);
                    }
                    return true;
                }
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    private void drawInfoPanel(GuiGraphics guiGraphics, ItemStack stack) {
        int infoPanelWidth = 440;
        int padding = 16;
        int textWidth = infoPanelWidth - (padding * 2);

        int x = (this.f_96543_ - infoPanelWidth) / 2;

        // The tooltip's first entry is the item name, which is drawn separately as the panel
        // heading.
        List<Component> originalTooltip = stack.m_41651_(this.f_96541_.f_91074_, TooltipFlag.Default.f_256752_);
        List<FormattedCharSequence> wrappedLines = new ArrayList<>();

        // 跳过第一行（物品名称），名称单独绘制
        for (int i = 1; i < originalTooltip.size(); i++) {
            String rawString = originalTooltip.get(i).getString().replace("\n", "");
            // Blank tooltip lines become one empty line so their spacing survives; other lines are
            // word-wrapped to 408 px (440 minus two 16 px paddings).
            if (rawString.trim().isEmpty()) {
                wrappedLines.add(FormattedCharSequence.f_13691_);
            } else {
                wrappedLines.addAll(this.f_96547_.m_92923_(originalTooltip.get(i), textWidth));
            }
        }

        int lineHeight = this.f_96547_.f_92710_ + 4;
        int totalTextHeight = wrappedLines.size() * lineHeight;
        // The 45 px covers the heading and divider, and padding is added at the bottom; with a 9
        // px font, 10 wrapped lines give 45 + 130 + 16 = 191.
        int contentHeight = 45 + totalTextHeight + padding;

        int y = 120;
        // The panel starts at y 120 but is pushed up so its bottom ends 40 px above the screen
        // bottom; for a 300 px tall screen and 191 px of content, y becomes 69.
        if (y + contentHeight > this.f_96544_ - 40) {
            y = this.f_96544_ - 40 - contentHeight;
        }

        guiGraphics.m_280024_(x, y, x + infoPanelWidth, y + contentHeight, 0xE605050A, 0xF2000000);
        guiGraphics.m_280637_(x - 1, y - 1, infoPanelWidth + 2, contentHeight + 2, 0xFF442200);
        guiGraphics.m_280637_(x, y, infoPanelWidth, contentHeight, 0xFFBBAA00);

        guiGraphics.m_280653_(this.f_96547_, stack.m_41786_(), this.f_96543_ / 2, y + padding, 0xFFFF55);

        int lineY = y + 30;
        // The divider runs 30 px below the panel top and is dimmer in its two outer 60 px segments
        // than in the middle.
        guiGraphics.m_280509_(x + 20, lineY, x + 80, lineY + 1, 0x44FFAA00);
        guiGraphics.m_280509_(x + 80, lineY, x + infoPanelWidth - 80, lineY + 1, 0xAAFFAA00);
        guiGraphics.m_280509_(x + infoPanelWidth - 80, lineY, x + infoPanelWidth - 20, lineY + 1, 0x44FFAA00);

        int currentY = y + 40;
        for (FormattedCharSequence seq : wrappedLines) {
            guiGraphics.m_280649_(this.f_96547_, seq, x + padding, currentY, 0xDDDDDD, true);
            currentY += lineHeight;
        }
    }

    @Override
    public boolean m_7043_() { return false; }

    /**
     * Inner rather than static because it draws from the screen's shared random.
     */
    private class StarParticle {
        float x, y, speed, alpha;
        int size;

        StarParticle() {
            reset(Minecraft.m_91087_().m_91268_().m_85445_(), Minecraft.m_91087_().m_91268_().m_85446_(), true);
        }

        /**
         * Initial stars scatter over the whole height, while respawned ones start 5 px below the
         * bottom. Width and height must be positive, since Random.nextInt rejects a bound of zero
         * or less.
         */
        void reset(int width, int height, boolean isInitial) {
            this.x = random.nextInt(width);
            this.y = isInitial ? random.nextInt(height) : height + 5;
            this.speed = 0.1f + random.nextFloat() * 0.4f;
            this.alpha = 0.1f + random.nextFloat() * 0.5f;
            this.size = random.nextBoolean() ? 1 : 2;
        }

        void tick(int width, int height) {
            // Stars drift upward 0.1 to 0.5 px per frame and respawn once they are above the top
            // edge.
            this.y -= speed;
            if (this.y < -5) reset(width, height, false);
            // Alpha takes a random step of up to ±0.025 per frame and is clamped to 0.1..0.6,
            // which makes the stars twinkle.
            this.alpha += (random.nextFloat() - 0.5f) * 0.05f;
            this.alpha = Mth.m_14036_(this.alpha, 0.1f, 0.6f);
        }
    }
}
