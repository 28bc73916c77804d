/*
 * Draws a client-side overlay around the crosshair while the YING_JIE item is in either of the
 * player's two hand stacks. onRenderHud is the entry point. It draws a ring of dao icons from the
 * stack's layer count and the client flags, then a flower and ascension status line from the
 * synced ascension state. Last it draws a fading blocked-damage number. That number is shared
 * static state: showBlockedDamage sets it, and each render ages it until it is cleared.
 */
package com.example.mymod.YingJie;

import com.example.mymod.MyMod;
import com.example.mymod.YingJie.ascension.client.ClientYingJieAscensionState;
import com.example.mymod.codex.concept.ConceptDeconstructionService;
import com.example.mymod.networking.SyncYingJieAscensionPacket;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Subscribes the static handlers to the Forge bus on the client only, so onRenderHud is invoked
 * for each overlay render event.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class YingJieHudRenderer {

    /**
     * Index i holds the texture for icon i + 1, so index 0 maps to dao1.png, and each of the three
     * arrays differs only by file suffix.
     */
    private static final ResourceLocation[] DAO_ACTIVE_TEXTURES = new ResourceLocation[5];
    private static final ResourceLocation[] DAO_INACTIVE_TEXTURES = new ResourceLocation[5];
    private static final ResourceLocation[] DAO_ASCENDED_TEXTURES = new ResourceLocation[5];

    static {
        for (int i = 0; i < 5; i++) {
            DAO_ACTIVE_TEXTURES[i] = new ResourceLocation("fantasyweapons", "textures/gui/dao" + (i + 1) + ".png");
            DAO_INACTIVE_TEXTURES[i] = new ResourceLocation("fantasyweapons", "textures/gui/dao" + (i + 1) + "_end.png");
            DAO_ASCENDED_TEXTURES[i] = new ResourceLocation("fantasyweapons", "textures/gui/dao" + (i + 1) + "_ascended.png");
        }
    }

    /**
     * Age counts render passes of onRenderHud, not game ticks, so a display lives for 40 drawn
     * frames in which the item is held.
     */
    private static class DamageDisplayInfo {
        float damage;
        int age;
        final int maxAge = 40;
        DamageDisplayInfo(float damage) { this.damage = damage; this.age = 0; }
        void tick() { this.age++; }
        boolean isExpired() { return this.age >= maxAge; }
    }

    /**
     * Only one blocked-damage number exists at a time; null means nothing to draw.
     */
    private static DamageDisplayInfo currentDisplay = null;

    /**
     * Replaces any number still on screen and restarts its age at 0, so rapid blocks show only the
     * latest value.
     */
    public static void showBlockedDamage(float damage) {
        currentDisplay = new DamageDisplayInfo(damage);
    }

    @SubscribeEvent
    public static void onRenderHud(RenderGuiOverlayEvent.Post event) {
        // The Post event fires for every overlay, so filtering on the crosshair makes the whole
        // HUD, and the display's aging, happen once per frame.
        if (event.getOverlay() != VanillaGuiOverlay.CROSSHAIR.type()) return;
        Minecraft minecraft = Minecraft.m_91087_();
        Player player = minecraft.f_91074_;
        if (player == null || minecraft.f_91073_ == null) return;
        Item yingJieItem = MyMod.YING_JIE.get();
        if (!player.m_21205_().m_150930_(yingJieItem) && !player.m_21206_().m_150930_(yingJieItem)) return;
        // When both stacks match, the one from m_21205_ wins and its layer count is used.
        ItemStack yingJieStack = player.m_21205_().m_150930_(yingJieItem) ? player.m_21205_() : player.m_21206_();
        boolean hasMengZhao = ClientSideYingJieData.hasMengZhao();
        int currentLayers = YingJieHelper.getDaoBodyLayers(yingJieStack);
        boolean isAscended = ClientSideYingJieData.isAscended();
        final int maxDaoId = isAscended ? 10 : 5;
        GuiGraphics guiGraphics = event.getGuiGraphics();
        int screenWidth = minecraft.m_91268_().m_85445_();
        int screenHeight = minecraft.m_91268_().m_85446_();
        int centerX = screenWidth / 2;
        int centerY = screenHeight / 2;
        // Ascended mode draws ten icons with the ascended textures; otherwise five with active or
        // ending textures.
        if (isAscended) {
            drawDaoIcons(guiGraphics, centerX, centerY, currentLayers, 10, true, hasMengZhao);
        } else {
            drawDaoIcons(guiGraphics, centerX, centerY, currentLayers, 5, false, hasMengZhao);
        }

        // Synced ascension state takes precedence. The grey placeholder slots appear only when no
        // state exists, the player is ascended, and the deconstruction check for this item at
        // level 2 passes.
        Optional<SyncYingJieAscensionPacket> ascensionState = ClientYingJieAscensionState.get(player.m_20148_());
        if (ascensionState.isPresent()) {
            renderAscensionStatus(guiGraphics, minecraft, centerX, centerY, ascensionState.orElseThrow());
        } else if (isAscended && ConceptDeconstructionService.active(player, "fantasyweapons:ying_jie", 2)) {
            renderEmptyFlowerSlots(guiGraphics, minecraft, centerX, centerY);
        }

        // Rendering happens before tick, so the first frame shows age 0 and the last visible frame
        // is age 39; at 40 the display is cleared.
        if (currentDisplay != null) {
            renderBlockedDamage(event.getGuiGraphics(), currentDisplay);
            currentDisplay.tick();
            if (currentDisplay.isExpired()) currentDisplay = null;
        }
    }

    private static void renderAscensionStatus(GuiGraphics graphics, Minecraft minecraft,
                                              int centerX, int centerY, SyncYingJieAscensionPacket state) {
        int firstLineY = centerY + 50;
        // Status lines are exclusive by priority: sealed, then a nonzero daluo phase, then the
        // flower row.
        if (state.sealed()) {
            graphics.m_280653_(minecraft.f_91062_,
                    Component.m_237115_("hud.fantasyweapons.ying_jie.sealed"),
                    centerX, firstLineY, 0xFFFF6B6B);
            return;
        }
        if (state.daluoPhase() > 0) {
            // The phase number becomes part of the translation key, so phase 2 looks up
            // "hud.fantasyweapons.ying_jie.daluo.2".
            graphics.m_280653_(minecraft.f_91062_,
                    Component.m_237115_("hud.fantasyweapons.ying_jie.daluo." + state.daluoPhase()),
                    centerX, firstLineY, 0xFFE8FFF4);
            return;
        }
        // Three flowers active lights up all three slots
        int mask = state.threeFlowers() ? 7 : state.flowerMask();
        // Bit 1 lights essence, bit 2 qi and bit 4 spirit; a mask of 5 lights essence and spirit
        // and leaves qi grey.
        renderFlower(graphics, minecraft, centerX - 25, firstLineY, "hud.fantasyweapons.ying_jie.flower.essence",
                (mask & 1) != 0, 0xFFFFC96B);
        renderFlower(graphics, minecraft, centerX, firstLineY, "hud.fantasyweapons.ying_jie.flower.qi",
                (mask & 2) != 0, 0xFF78E8D0);
        renderFlower(graphics, minecraft, centerX + 25, firstLineY, "hud.fantasyweapons.ying_jie.flower.spirit",
                (mask & 4) != 0, 0xFFC8A8FF);
        // Extra lines start 11 pixels below the flowers, and the five-qi line moves down 10 more
        // when the three-flowers line is present.
        int statusY = firstLineY + 11;
        if (state.threeFlowers()) {
            graphics.m_280653_(minecraft.f_91062_,
                    Component.m_237115_("hud.fantasyweapons.ying_jie.three_flowers"),
                    centerX, statusY, 0xFFFFF1B8);
            statusY += 10;
        }
        if (state.fiveQiDomain()) {
            graphics.m_280653_(minecraft.f_91062_,
                    Component.m_237115_("hud.fantasyweapons.ying_jie.five_qi"),
                    centerX, statusY, 0xFFB8FFE8);
        }
    }

    private static void renderFlower(GuiGraphics graphics, Minecraft minecraft,
                                     int centerX, int y, String key, boolean active, int activeColor) {
        // Inactive flowers are drawn in a translucent grey
        graphics.m_280653_(minecraft.f_91062_, Component.m_237115_(key),
                centerX, y, active ? activeColor : 0x667E8587);
    }

    private static void renderEmptyFlowerSlots(GuiGraphics graphics, Minecraft minecraft,
                                               int centerX, int centerY) {
        int y = centerY + 50;
        // Each flower is passed as inactive, so the 0 active colour is never used.
        renderFlower(graphics, minecraft, centerX - 25, y, "hud.fantasyweapons.ying_jie.flower.essence", false, 0);
        renderFlower(graphics, minecraft, centerX, y, "hud.fantasyweapons.ying_jie.flower.qi", false, 0);
        renderFlower(graphics, minecraft, centerX + 25, y, "hud.fantasyweapons.ying_jie.flower.spirit", false, 0);
    }

    private static void renderBlockedDamage(GuiGraphics guiGraphics, DamageDisplayInfo displayInfo) {
        Minecraft minecraft = Minecraft.m_91087_();
        PoseStack poseStack = guiGraphics.m_280168_();
        int screenWidth = minecraft.m_91268_().m_85445_();
        int screenHeight = minecraft.m_91268_().m_85446_();
        String text = String.format("%.1f", displayInfo.damage);
        // Progress runs from 0 at age 0 to 0.975 at age 39.
        float progress = (float) displayInfo.age / displayInfo.maxAge;
        // Large blocked hits pulse in size
        float scale = displayInfo.damage >= 10.0f ? 1.0f + 0.8f * Mth.m_14031_((float) Math.PI * progress) : 1.0f;
        float alpha = 1.0f;
        // Alpha stays at 1 through progress 0.7 (age 28), then falls linearly; at age 34 progress
        // is 0.85 and alpha is 1 - 0.15 / 0.3 = 0.5.
        if (progress > 0.7f) alpha = 1.0f - ((progress - 0.7f) / 0.3f);
        alpha = Mth.m_14036_(alpha, 0.0f, 1.0f);
        // Alpha 0.5 gives 127 in the top byte, combined with the fixed yellow 0xFFFF55 in the low
        // 24 bits.
        int colorWithAlpha = ((int) (alpha * 255) << 24) | 0xFFFF55;
        poseStack.m_85836_();
        int centerX = screenWidth / 2, centerY = screenHeight / 2;
        poseStack.m_252880_(centerX, centerY + 15, 0.0F);
        poseStack.m_85841_(scale, scale, 1.0f);
        int textWidth = minecraft.f_91062_.m_92895_(text);
        // Drawing at x = -textWidth / 2 centres the string on the point given to the pose stack,
        // 15 pixels below screen centre, so scaling grows it around that point.
        guiGraphics.m_280056_(minecraft.f_91062_, text, -textWidth / 2, 0, colorWithAlpha, true);
        poseStack.m_85849_();
    }

    private static void drawDaoIcons(GuiGraphics guiGraphics, int centerX, int centerY, int activeCount, int totalCount, boolean isAscended, boolean hasMengZhao) {
        final float RADIUS = 40.0f;
        final int ICON_SIZE = 16;
        // Without the MengZhao tint, the shader colour is white at alpha 0.03; with it, a red tint
        // at alpha 0.15.
        float r = 1.0f, g = 1.0f, b = 1.0f; float alpha = 0.03f;
        if (hasMengZhao) { r = 1.0f; g = 0.2f; b = 0.2f; alpha = 0.15f; }
        RenderSystem.setShaderColor(r, g, b, alpha);
        RenderSystem.enableBlend();
        // Icons are laid out on a circle starting at the top
        for (int i = 0; i < totalCount; i++) {
            // The angle starts at PI / 2 and steps clockwise. With 5 icons, i = 0 sits 40 pixels
            // above centre, and i = 1 at 18 degrees gives offsets of about 38 right and 12 up
            // before the 8-pixel half-icon shift.
            double angle = (Math.PI / 2) - (2 * Math.PI * i / totalCount);
            int x = centerX + (int)(RADIUS * Math.cos(angle)) - ICON_SIZE / 2;
            int y = centerY - (int)(RADIUS * Math.sin(angle)) - ICON_SIZE / 2;
            // With ten icons, indices 5 to 9 reuse textures 0 to 4.
            int textureIndex = i % 5; ResourceLocation texture;
            // MengZhao lights every icon regardless of the layer count; otherwise icons below
            // activeCount are lit.
            if (hasMengZhao || i < activeCount) {
                texture = isAscended ? DAO_ASCENDED_TEXTURES[textureIndex] : DAO_ACTIVE_TEXTURES[textureIndex];
            } else {
                texture = DAO_INACTIVE_TEXTURES[textureIndex];
            }
            guiGraphics.m_280163_(texture, x, y, 0.0F, 0.0F, ICON_SIZE, ICON_SIZE, ICON_SIZE, ICON_SIZE);
        }
        // The shader colour and blend state are global, so they are reset here to keep later HUD
        // drawing untinted.
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
        RenderSystem.disableBlend();
    }
}
