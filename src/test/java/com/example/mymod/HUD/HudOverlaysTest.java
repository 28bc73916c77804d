/*
 * Checks what the client's HUD draws in one rendered frame, given state the server sends.
 * withState applies a change to the shared player's data with sync, runs one client tick so the
 * client takes the sync, then runs the check. Whatever happens, it then rolls back the data, the
 * feet item and the DOT display, and ticks the client again. Checks count the exact text strings
 * and the texture locations, built with tex, that the frame recorded. The first test sets every
 * overlay's state and checks that each draws; the second checks the caps, thresholds, HUD hiding
 * and the time limit on Mama's bag.
 */
package com.example.mymod.HUD;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.example.mymod.Game;
import com.example.mymod.MyMod;
import com.example.mymod.SavedPlayerData;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.SyncDotToClientPacket;
import com.example.mymod.networking.TriggerMamasBagPacket;
import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** J19: the HUD overlays (Avalon layers, journey layers, Mama's bag, Ochokochi DOT, Paladin shields) draw from the client's state in a frame. */
class HudOverlaysTest {
    /** Renders one frame; returns what it drew. */
    private static GuiGraphics frame() {
        return Minecraft.m_91087_().renderFrame(0);
    }

    /**
     * Counts the entries equal to what, so a string matches only as the whole drawn text and a
     * texture only as the full location.
     */
    private static long count(List<?> drawn, Object what) {
        return drawn.stream().filter(what::equals).count();
    }

    /**
     * Builds the location under the fantasyweapons namespace: tex("journey_layer") gives
     * textures/gui/journey_layer.png.
     */
    private static ResourceLocation tex(String path) {
        return new ResourceLocation("fantasyweapons", "textures/gui/" + path + ".png");
    }

    private static void withState(Consumer<PlayerData> change, Runnable check) {
        ServerPlayer p = Game.player();
        SavedPlayerData saved = SavedPlayerData.of(p);
        // The feet item is copied before the change, so boots that a check puts on are replaced by
        // the earlier item in finally.
        ItemStack feet = p.m_6844_(EquipmentSlot.FEET).m_41777_();
        try {
            PlayerDataAccess.update(p, change, true);
            Minecraft.m_91087_().runTick(); // the client takes the sync
            check.run();
        } finally {
            saved.close();
            p.m_8061_(EquipmentSlot.FEET, feet);
            // A zero DOT packet followed by a client tick clears the DOT state the client shows,
            // even when the check failed.
            ModMessages.sendToPlayer(new SyncDotToClientPacket(0, 0, 0.0F), p);
            Minecraft.m_91087_().runTick();
        }
    }

    @Test
    void eachOverlayDrawsFromTheClientState() {
        withState(d -> {
            d.setPurificationLayers(5);
            // Three paladin shields, with Long.MAX_VALUE as the second value.
            d.setPaladinShield(3, Long.MAX_VALUE);
        }, () -> {
            ServerPlayer p = Game.player();
            ItemStack boots = new ItemStack(MyMod.TRAVELER_BOOTS.get());
            // JourneyLayers 4 in the boots' tag expects exactly 4 journey_layer textures.
            boots.m_41784_().m_128405_("JourneyLayers", 4);
            p.m_8061_(EquipmentSlot.FEET, boots);
            Minecraft.m_91087_().runTick(); // the client sees the boots
            // DOT 30 is shown as "30.0", which is above the skull's start at 25; the 2 with 0.25
            // gives the " (-25%)" text.
            ModMessages.sendToPlayer(new SyncDotToClientPacket(30, 2, 0.25F), p);
            ModMessages.sendToPlayer(new TriggerMamasBagPacket(), p);
            Minecraft.m_91087_().runTick();

            GuiGraphics g = frame();
            // The AVALON label is drawn once even with 5 layers.
            assertEquals(1, count(g.drawnText(), "✧ AVALON ✧"));
            assertEquals(4L, count(g.drawnTextures(), tex("journey_layer")));
            assertEquals(1, count(g.drawnTextures(), tex("mamas_dry_food")));
            assertEquals(1, count(g.drawnText(), "DOT: "));
            assertEquals(1, count(g.drawnText(), "30.0"));
            assertEquals(1, count(g.drawnText(), " (-25%)"));
            assertEquals(1, count(g.drawnTextures(), tex("ochokochi_skull")));
            // Three shields draw m1 to m3 once each, and no m4.
            for (int i = 1; i <= 3; i++) assertEquals(1, count(g.drawnTextures(), tex("paladin_shields/m" + i)));
            assertEquals(0, count(g.drawnTextures(), tex("paladin_shields/m4")));
        });
    }

    @Test
    void overlaysFollowTheirThresholdsAndLimits() {
        withState(d -> d.setPaladinShield(30, Long.MAX_VALUE), () -> {
            ServerPlayer p = Game.player();
            Minecraft mc = Minecraft.m_91087_();
            // A 0 in the second place with 0.5 shows no reduction text, and 24 is one below the
            // skull's 25.
            ModMessages.sendToPlayer(new SyncDotToClientPacket(24, 0, 0.5F), p);
            ModMessages.sendToPlayer(new TriggerMamasBagPacket(), p);
            mc.runTick();
            GuiGraphics g = frame();
            // Setting 30 is capped at 24, so m1, the first position of a ring, is drawn once in
            // each of the two rings.
            assertEquals(2L, count(g.drawnTextures(), tex("paladin_shields/m1")), "24 shields at most: two rings of 12");
            assertEquals(0, count(g.drawnTextures(), tex("ochokochi_skull")), "the skull shows from 25");
            assertEquals(1, count(g.drawnText(), "24.0"));
            assertFalse(g.drawnText().stream().anyMatch(t -> t.startsWith(" (-")), "no reduction text without rage stacks");
            assertFalse(g.drawnText().contains("✧ AVALON ✧"), "no Avalon layers");
            assertEquals(0, count(g.drawnTextures(), tex("journey_layer")));

            // Layers are set to 2 only now, so the HUD-hidden check has Avalon state that would
            // otherwise draw.
            PlayerDataAccess.update(p, d -> d.setPurificationLayers(2), true);
            mc.runTick();
            // f_92062_ is set for this one frame only and is cleared in finally, so later frames
            // are drawn normally.
            mc.f_91066_.f_92062_ = true;
            try {
                assertFalse(frame().drawnText().contains("✧ AVALON ✧"), "hidden with the HUD");
            } finally {
                mc.f_91066_.f_92062_ = false;
            }
            // Busy-waits 1600 ms of wall-clock time with no tick in between, just past the bag's
            // 1.5 s.
            for (long until = System.currentTimeMillis() + 1600; System.currentTimeMillis() < until; ) Thread.onSpinWait();
            assertEquals(0, count(frame().drawnTextures(), tex("mamas_dry_food")), "Mama's bag shows for 1.5 s");
        });
    }
}
