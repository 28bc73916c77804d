/*
 * Checks two server-side rules against the running game: the step height a player gets from worn
 * boots, sneaking and forced values, and the one-time choice of an apotheosis path when the first
 * apotheosis item is picked up. Each step changes some state and then ticks the game so the
 * handlers run before the assertion reads the result. The first test borrows the shared player
 * from Game and puts its boots back and closes its saved data in a finally block, so later tests
 * find that player unchanged. The other two tests make fresh named players.
 */
package com.example.mymod.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Game;
import com.example.mymod.MyMod;
import com.example.mymod.SavedPlayerData;
import com.example.mymod.YingJie.AdvancementHelper;
import com.example.mymod.networking.SyncApotheosisPathPacket;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** J17: step height follows the boots (Traveler's journey layers, Divine Boots), sneaking and forced overrides, synced to the client; the first apotheosis item fixes the apotheosis path. */
class StepHeightAndApotheosisTest {
    /**
     * Builds Traveler's Boots whose tag holds the given JourneyLayers count; the tests use 6 and 5
     * to sit on either side of the point where the asserted height moves from 0.6 to 1.0.
     */
    private static ItemStack travelerBoots(int layers) {
        ItemStack boots = new ItemStack(MyMod.TRAVELER_BOOTS.get());
        boots.m_41784_().m_128405_("JourneyLayers", layers);
        return boots;
    }

    @Test
    void fullJourneyLayersRaiseTheStepHeightOnServerAndClient() {
        ServerPlayer p = Game.player();
        // The stack kept here is the one the finally block puts back, whatever the test does to
        // the feet slot meanwhile.
        ItemStack oldFeet = p.m_6844_(EquipmentSlot.FEET).m_41777_();
        SavedPlayerData saved = SavedPlayerData.of(p);
        try {
            Game.tick(1); // the client has been in the level for a tick
            p.m_8061_(EquipmentSlot.FEET, travelerBoots(6));
            // This tick lets the handler apply the new height and send it; the client-side
            // assertion depends on it having passed.
            Game.tick(1);
            assertEquals(1.0F, p.m_274421_());
            assertEquals(1.0F, Minecraft.m_91087_().f_91074_.m_274421_(), "synced to the client");
        } finally {
            p.m_8061_(EquipmentSlot.FEET, oldFeet);
            Game.tick(1);
            saved.close();
        }
    }

    @Test
    void stepHeightRules() {
        ServerPlayer p = Game.newPlayer("stepper");
        p.m_8061_(EquipmentSlot.FEET, travelerBoots(5));
        Game.tick(1);
        assertEquals(0.6F, p.m_274421_(), "fewer than six layers");
        p.m_8061_(EquipmentSlot.FEET, new ItemStack(MyMod.DIVINE_BOOTS.get()));
        Game.tick(1);
        assertEquals(10.0F, p.m_274421_(), "Divine Boots before godhood");
        // Sneaking is switched on with the Divine Boots still worn, so the 0.6 that follows comes
        // from the sneak rule and not from the boots.
        p.m_20260_(true);
        Game.tick(1);
        assertEquals(0.6F, p.m_274421_(), "sneaking caps it");
        p.m_20260_(false);
        // Sneaking is turned off first, so only the override can account for the 2.5.
        StepHeightHandler.forceStepHeight(p, 2.5F);
        Game.tick(1);
        assertEquals(2.5F, p.m_274421_(), "a forced height wins over the boots");
        // Clearing the override with the Divine Boots still on must bring back their 10.0.
        StepHeightHandler.clearForcedStepHeight(p);
        Game.tick(1);
        assertEquals(10.0F, p.m_274421_());
        ServerPlayer respawned = Game.server().m_6846_().m_11236_(p, true); // back from the End: a new body, the boots kept
        Game.tick(1);
        // The height is read on the returned player, not on p, because the respawn gives a new
        // player object.
        assertEquals(10.0F, respawned.m_274421_(), "the new body gets it again");
        Game.server().m_6846_().m_11286_(respawned);
    }

    /** The stack dropped at the player's feet, for the game's ticks to pick up. */
    private static void pickUp(ServerPlayer p, ItemStack stack) {
        // The item entity is spawned at the player's exact position; the two ticks give the game
        // time to pick it up and run the pickup handlers.
        p.m_9236_().m_7967_(new ItemEntity(p.m_9236_(), p.m_20185_(), p.m_20186_(), p.m_20189_(), stack));
        Game.tick(2);
    }

    @Test
    void theFirstApotheosisItemChoosesThePathAndLaterOnesDoNot() {
        ServerPlayer p = Game.newPlayer("apotheosis");
        p.m_6034_(-3100.5, 100, 0.5);
        var channel = Game.channel();
        // Earlier deliveries are cleared so the count at the end covers only packets sent during
        // this test.
        channel.clearDeliveries();
        AdvancementHelper.awardAdvancement(p, "lilith_watch");
        // Baseline: lilith_watch alone does not set the watcher path before any item is picked up.
        assertFalse(AdvancementHelper.hasAdvancement(p, "apotheosis_path_watcher"));
        pickUp(p, new ItemStack(MyMod.AZURE_COMMAND_CHESTPLATE.get()));
        assertTrue(AdvancementHelper.hasAdvancement(p, "azure_command"));
        assertTrue(AdvancementHelper.hasAdvancement(p, "apotheosis_path_azure"));
        // A second apotheosis item of another kind still earns its own advancement but must not
        // add a second path.
        pickUp(p, new ItemStack(MyMod.WATCHER_HELMET.get()));
        assertTrue(AdvancementHelper.hasAdvancement(p, "watcher_helmet"));
        assertFalse(AdvancementHelper.hasAdvancement(p, "apotheosis_path_watcher"), "the path is chosen once");
        // Exactly one path-sync packet reaches this player, the one from the first pickup.
        assertEquals(1, channel.deliveries().stream().filter(d -> d.type() == SyncApotheosisPathPacket.class && d.player() == p).count());
        Game.server().m_6846_().m_11286_(p);
    }
}
