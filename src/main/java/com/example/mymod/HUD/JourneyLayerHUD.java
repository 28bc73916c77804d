/*
 * Shows one 16-pixel icon per journey layer in a centred row at the top of the screen, after the
 * hotbar overlay. The count is the integer "JourneyLayers" tag on the stack at index 0 of
 * m_36052_. The row is drawn only when that stack is MyMod.TRAVELER_BOOTS and the count is
 * positive.
 */
package com.example.mymod.HUD;

import com.example.mymod.MyMod;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class JourneyLayerHUD {

    private static final ResourceLocation JOURNEY_ICON =
            new ResourceLocation("fantasyweapons", "textures/gui/journey_layer.png");

    @SubscribeEvent
    public static void onRenderGuiOverlay(RenderGuiOverlayEvent.Post event) {
        if (event.getOverlay() != VanillaGuiOverlay.HOTBAR.type()) return;
        Minecraft mc = Minecraft.m_91087_();
        Player player = mc.f_91074_;
        if (player == null) return;

        // 获取靴子
        ItemStack boots = player.m_150109_().m_36052_(0);
        // m_41619_ is checked first, so a stack that fails that test never reaches the item
        // comparison.
        if (boots.m_41619_() || boots.m_41720_() != MyMod.TRAVELER_BOOTS.get()) return;

        int journeyLayers = boots.m_41784_().m_128451_("JourneyLayers");
        if (journeyLayers <= 0) return;

        GuiGraphics guiGraphics = event.getGuiGraphics();

        int iconSize = 16;
        int screenWidth = mc.m_91268_().m_85445_();
        // Multiplication comes before division, so half the row width is subtracted exactly. Five
        // layers on a 400-pixel screen give 200 − 40 = 160, so the icons span 160 to 240.
        int startX = screenWidth / 2 - journeyLayers * iconSize / 2; // 水平居中
        int startY = 0; // 顶部

        // The count is not capped, so the row grows by 16 pixels for each extra layer.
        for (int i = 0; i < journeyLayers; i++) {
            guiGraphics.m_280163_(JOURNEY_ICON, startX + i * iconSize, startY, 0.0F, 0.0F, iconSize, iconSize, iconSize, iconSize);
        }
    }
}
