/*
 * Drives the Void Walker item through the Game harness. Each test builds a player holding the item
 * and triggers it, either by a direct use call or by simulated key presses on the client. It then
 * advances ticks and checks game mode, cooldown ticks, the last chat message key and persistent
 * data. The first test covers the manual phase, the refusal while on cooldown, the free landing
 * after the phase and the automatic phase on lethal damage. The second shows the return packet
 * only brings the player back once attunement level 2 is set, and it restores the shared
 * Game.player() in a finally block.
 */
package com.example.mymod.VoidWalker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Game;
import com.example.mymod.MyMod;
import com.example.mymod.networking.VoidWalkerReturnPacket;
import com.example.mymod.playerdata.PlayerDataAccess;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.Test;

/** J34: Void Walker: manual phase, auto escape on lethal damage, manual return packet, fall protection. */
class VoidWalkerTest {
    /**
     * Builds a fresh named player at the given x, with 64 and 0 for the other two coordinates,
     * holding a new Void Walker stack in the main hand. Each test uses its own x so two walkers
     * never share a spot.
     */
    private static ServerPlayer walker(String name, double x) {
        ServerPlayer player = Game.newPlayer(name);
        player.m_6034_(x, 64, 0);
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(MyMod.VOID_WALKER.get()));
        return player;
    }

    /**
     * Calls the main-hand stack's use hook with the player's level and unwraps the returned
     * holder, so callers can compare the InteractionResult (CONSUME or FAIL) directly.
     */
    private static InteractionResult use(ServerPlayer player) {
        return player.m_21205_().m_41682_(player.m_9236_(), player, InteractionHand.MAIN_HAND).m_19089_();
    }

    /**
     * Takes the newest received message and casts its contents to TranslatableContents to read the
     * translation key. An empty message list or a non-translatable message throws here rather than
     * returning null.
     */
    private static String lastMessageKey(ServerPlayer player) {
        var messages = player.getReceivedMessages();
        return ((TranslatableContents) messages.get(messages.size() - 1).m_214077_()).m_237508_();
    }

    @Test
    void phaseLastsSixSecondsThenCoolsDownAndBreaksTheNextFall() {
        ServerPlayer player = walker("void_walker", 42300);
        // A successful manual use returns CONSUME, switches the player to SPECTATOR and applies
        // the effect that marks the phase.
        assertEquals(InteractionResult.CONSUME, use(player));
        assertEquals(GameType.SPECTATOR, player.f_8941_.m_9290_());
        assertNotNull(player.m_21124_(MobEffects.f_19611_));
        // 120 ticks is the six-second phase at 20 ticks per second. After it the mode is SURVIVAL
        // again and the effect is gone.
        Game.tick(120);
        assertEquals(GameType.SURVIVAL, player.f_8941_.m_9290_());
        assertNull(player.m_21124_(MobEffects.f_19611_));
        // A manual phase leaves 600 ticks (30 seconds) of cooldown. A use during that time fails
        // and posts the cooldown message key.
        assertEquals(600, VoidWalkerStateHandler.remainingCooldownTicks(player));
        assertEquals(InteractionResult.FAIL, use(player));
        assertEquals("message.fantasyweapons.void_walker.cooldown", lastMessageKey(player));

        assertFalse(player.m_142535_(10f, 1f, player.m_269291_().m_268989_())); // the landing after the phase is free
        assertEquals(20f, player.m_21223_());
        assertTrue(player.m_142535_(10f, 1f, player.m_269291_().m_268989_())); // then falls take 30%
        // The same 10 at 30 percent is 3, so 20 becomes 17. The free landing was spent by the
        // first fall.
        assertEquals(20f - 3f, player.m_21223_());

        ServerPlayer other = walker("void_walker_auto", 42400); // lethal damage opens the void instead
        // A hit of 100 is far above 20, yet the value stays at 20 and the player enters SPECTATOR
        // instead. This automatic escape costs 6000 ticks of cooldown, ten times the manual one.
        other.m_6469_(other.m_269291_().m_269425_(), 100f);
        assertEquals(20f, other.m_21223_());
        assertEquals(GameType.SPECTATOR, other.f_8941_.m_9290_());
        assertEquals(6000, VoidWalkerStateHandler.remainingCooldownTicks(other));
    }

    @Test
    void useKeyInThePhaseSendsTheReturnPacketWhenAttuned() {
        // Uses the shared harness player, which has a client side, so the key press below reaches
        // it. The stack it held is kept so the finally block can put it back.
        ServerPlayer player = Game.player();
        ItemStack held = player.m_21205_();
        SimpleChannel channel = Game.channel();
        try {
            player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(MyMod.VOID_WALKER.get()));
            Game.tick(1);
            // At attunement 0, requestReturn refuses, so this phase has to run its full 120 ticks.
            use(player); // not attuned: no way back by hand
            assertFalse(VoidWalkerStateHandler.requestReturn(player));
            Game.tick(120);
            assertEquals(GameType.SURVIVAL, player.f_8941_.m_9290_());
            player.m_36335_().m_41527_(MyMod.VOID_WALKER.get());
            // Clearing the stored cooldown timer and setting attunement to 2 in one update lets
            // the next use succeed and enables the manual return.
            PlayerDataAccess.update(player, d -> {
                d.clearSkillTimer("void_walker_cooldown_until");
                d.setConceptAttunementLevel(VoidWalkerStateHandler.ENTRY_ID, 2);
            }, true);
            assertEquals(InteractionResult.CONSUME, use(player));
            assertEquals(GameType.SPECTATOR, player.f_8941_.m_9290_());

            Minecraft mc = Minecraft.m_91087_();
            mc.m_91152_(null);
            // Deliveries are cleared just before the key press, so the filter below counts only
            // packets caused by this press.
            channel.clearDeliveries();
            // Press and release fall on separate ticks. Exactly one return packet must go out and
            // be handled without failure, ending the phase early.
            mc.pressKey(mc.f_91066_.f_92095_);
            Game.tick(1);
            mc.releaseKey(mc.f_91066_.f_92095_);
            Game.tick(1);
            var sent = channel.deliveries().stream().filter(d -> d.type() == VoidWalkerReturnPacket.class).toList();
            assertEquals(1, sent.size());
            assertNull(sent.get(0).failure());
            assertEquals(GameType.SURVIVAL, player.f_8941_.m_9290_());
            // A manual return sets the VoidWalkerFallImmune flag in persistent data.
            assertTrue(player.getPersistentData().m_128471_("VoidWalkerFallImmune"));
        } finally {
            // Resets the cooldown, timer, attunement, fall flag and held stack even when an
            // assertion fails, because other tests reuse this shared player.
            player.m_36335_().m_41527_(MyMod.VOID_WALKER.get());
            PlayerDataAccess.update(player, d -> {
                d.clearSkillTimer("void_walker_cooldown_until");
                d.setConceptAttunementLevel(VoidWalkerStateHandler.ENTRY_ID, 0);
            }, true);
            player.getPersistentData().m_128473_("VoidWalkerFallImmune");
            player.m_21008_(InteractionHand.MAIN_HAND, held);
        }
    }
}
