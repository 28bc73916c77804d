/*
 * Checks the Avalon Purification Matrix. Using it while it is inactive turns it on, clears a
 * harmful effect the holder already has, and gives it purification layers. Each later harmful
 * effect it blocks spends one layer, and layers grow back over time. The helpers give a player the
 * matrix, use it, read the last chat key and try an effect. The second test covers the last layer,
 * which either starts the cooldown or, when the player is attuned, opens paradise.
 */
package com.example.mymod.Avalon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Game;
import com.example.mymod.MyMod;
import com.example.mymod.playerdata.PlayerDataAccess;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** J37: Avalon Purification Matrix: activate, purify, depletion. */
class AvalonPurificationMatrixTest {
    /**
     * Builds a fresh player from Game with the matrix in the main hand. The x argument goes to
     * m_6034_ and differs per test, so the players in the two tests never share a spot.
     */
    private static ServerPlayer holder(String name, double x) {
        ServerPlayer player = Game.newPlayer(name);
        player.m_6034_(x, 64, 0);
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(MyMod.AVALON_PURIFICATION_MATRIX.get()));
        return player;
    }

    /**
     * Runs m_41682_ on the main-hand stack and unwraps its InteractionResult with m_19089_, so the
     * tests can compare the result directly with CONSUME or FAIL.
     */
    private static InteractionResult use(ServerPlayer player) {
        return player.m_21205_().m_41682_(player.m_9236_(), player, InteractionHand.MAIN_HAND).m_19089_();
    }

    /**
     * Reads the newest received message and casts its content to TranslatableContents to get the
     * key. An empty message list makes get(-1) throw, and a message without a translation key
     * makes the cast throw.
     */
    private static String lastMessageKey(ServerPlayer player) {
        var messages = player.getReceivedMessages();
        return ((TranslatableContents) messages.get(messages.size() - 1).m_214077_()).m_237508_();
    }

    /**
     * Tries a 200-tick, amplifier-0 effect and reports whether the player has it afterwards, so
     * false means the matrix refused it.
     */
    private static boolean gets(ServerPlayer player, MobEffect effect) {
        player.m_7292_(new MobEffectInstance(effect, 200, 0));
        return player.m_21023_(effect);
    }

    @Test
    void activatedMatrixPurifiesHarmfulEffectsLayerByLayer() {
        ServerPlayer player = holder("avalon", 42700);
        player.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 200, 0));
        // The first use on an inactive matrix returns CONSUME and starts it at 13 layers; the
        // checks below expect 13 and then 12 after one block.
        assertEquals(InteractionResult.CONSUME, use(player));
        assertEquals("message.fantasyweapons.avalon.activated", lastMessageKey(player));
        assertFalse(player.m_21023_(MobEffects.f_19614_)); // the poison it was carrying is cleansed
        assertEquals(13, AvalonPurificationMatrix.getPurificationLayers(player));

        // A harmful effect refused while active spends exactly one layer: 13 becomes 12.
        assertFalse(gets(player, MobEffects.f_19613_));
        assertEquals(12, AvalonPurificationMatrix.getPurificationLayers(player));
        assertFalse(gets(player, MobEffects.f_19613_)); // immune to it for a while: no layer spent
        assertEquals(12, AvalonPurificationMatrix.getPurificationLayers(player));
        assertTrue(gets(player, MobEffects.f_19596_)); // beneficial effects pass
        assertEquals(12, AvalonPurificationMatrix.getPurificationLayers(player));

        // Using the matrix again while it is active fails with the already_active key, and the
        // layer count stays the same.
        assertEquals(InteractionResult.FAIL, use(player));
        assertEquals("message.fantasyweapons.avalon.already_active", lastMessageKey(player));
        // After 1600 ticks the count rises from 12 back to 13.
        Game.tick(1600);
        assertEquals(13, AvalonPurificationMatrix.getPurificationLayers(player)); // a layer grows back
    }

    @Test
    void lastLayerStartsTheCooldownOrParadiseWhenAttuned() {
        ServerPlayer player = holder("avalon_depleted", 42800);
        // The activation result is not checked. The layer count is then forced to 1, so the next
        // harmful effect takes the last layer.
        use(player);
        PlayerDataAccess.update(player, d -> d.setPurificationLayers(1), false);
        // Spending the final layer leaves 0 layers, sets the handler's cooldown to 12000 ticks and
        // puts the item on cooldown, so the next harmful effect gets through.
        assertFalse(gets(player, MobEffects.f_19597_));
        assertEquals(0, AvalonPurificationMatrix.getPurificationLayers(player));
        assertEquals(12000, AvalonEffectHandler.remainingCooldownTicks(player));
        assertTrue(player.m_36335_().m_41519_(MyMod.AVALON_PURIFICATION_MATRIX.get()));
        assertTrue(gets(player, MobEffects.f_19610_)); // unprotected now
        assertEquals(InteractionResult.FAIL, use(player));
        assertEquals("message.fantasyweapons.avalon.cooldown", lastMessageKey(player));

        ServerPlayer attuned = holder("avalon_paradise", 42900);
        // The attunement level is set before activation, so the attuned player starts with 18
        // layers instead of 13.
        PlayerDataAccess.update(attuned, d -> d.setConceptAttunementLevel("fantasyweapons:avalon_purification_matrix", 6), false);
        use(attuned);
        assertEquals(18, AvalonPurificationMatrix.getPurificationLayers(attuned)); // attunement 4
        PlayerDataAccess.update(attuned, d -> d.setPurificationLayers(1), false);
        assertFalse(gets(attuned, MobEffects.f_19597_)); // the last layer opens paradise
        assertFalse(gets(attuned, MobEffects.f_19610_));
        // An 8-damage hit from the m_269425_ source costs only 4 health during paradise: 20 drops
        // to 16.
        attuned.m_6469_(attuned.m_269291_().m_269425_(), 8f);
        assertEquals(20f - 4f, attuned.m_21223_(), 1e-5);
        // After 200 more ticks the attuned player is expected to have 3 layers and a 9000-tick
        // cooldown, not the 0 layers and 12000 ticks of the plain depletion above.
        Game.tick(200);
        assertEquals(3, AvalonPurificationMatrix.getPurificationLayers(attuned));
        assertEquals(9000, AvalonEffectHandler.remainingCooldownTicks(attuned));
    }
}
