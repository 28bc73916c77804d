/*
 * Draws the iron cavalry charge bar and label after the PLAYER_HEALTH overlay while
 * ClientIronCavalryState is active, unless f_92062_ is set. The bar is centred 88 above the bottom
 * of the screen and is 110 to 184 wide. Example: screen width 200 gives 144 wide at left 28; width
 * 300 gives 184 at left 58.
 */
package com.example.mymod.kingarmor.relic.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class IronCavalryHud {
    private IronCavalryHud() {}

    @SubscribeEvent
    public static void onRenderHud(RenderGuiOverlayEvent.Post event) {
        if (event.getOverlay() != VanillaGuiOverlay.PLAYER_HEALTH.type()
                || !ClientIronCavalryState.isActive()) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91066_.f_92062_) {
            return;
        }

        GuiGraphics graphics = event.getGuiGraphics();
        Font font = minecraft.f_91062_;
        int screenWidth = minecraft.m_91268_().m_85445_();
        int screenHeight = minecraft.m_91268_().m_85446_();
        int width = Math.min(184, Math.max(110, screenWidth - 56));
        int left = (screenWidth - width) / 2;
        int top = screenHeight - 88;
        float progress = ClientIronCavalryState.chargeProgress();

        graphics.m_280509_(left, top, left + width, top + 13, 0xB8181715);
        graphics.m_280509_(left + 1, top + 1, left + width - 1, top + 12, 0xB02D2C29);
        // The fill spans the inner width minus 4; width 184 at progress 0.5 gives m_14143_(90.0),
        // a fill of 90.
        int fill = Mth.m_14143_((width - 4) * progress);
        graphics.m_280509_(left + 2, top + 9, left + 2 + fill, top + 11,
                progress >= 1.0F ? 0xFFFFCF68 : 0xFF9D8660);

        // Winding up takes priority over the ready and charge labels; ready and the brighter
        // colours appear only at full progress.
        Component label = Component.m_237115_(ClientIronCavalryState.isWindingUp()
                ? "hud.fantasyweapons.iron_cavalry.striking"
                : progress >= 1.0F ? "hud.fantasyweapons.iron_cavalry.ready" : "hud.fantasyweapons.iron_cavalry.charge");
        graphics.m_280653_(font, label, screenWidth / 2, top + 1,
                progress >= 1.0F ? 0xFFFFE3A1 : 0xFFD0C8B8);
    }
}
