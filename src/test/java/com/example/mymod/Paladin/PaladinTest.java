/*
 * Drives the Paladin item through two players placed far apart on x. One test arms it, survives a
 * lethal hit at 1 health behind 12 shield layers, checks that a hit costs a layer instead of
 * health and that outgoing damage doubles, and lets it run out after 600 ticks into completion and
 * a 16000-tick cooldown. The other strips the layers to the last one, which ends the effect early
 * with a set of effects and the cooldown, after which a death awards an advancement.
 */
package com.example.mymod.Paladin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Game;
import com.example.mymod.MyMod;
import java.util.List;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** J35: Paladin: arm, revival shield, layers, traitor end, completion. */
class PaladinTest {
    /**
     * Places the player at the given x, puts the item in the main hand and uses it once, asserting
     * SUCCESS and the activation message. Callers therefore receive a player who is already armed.
     */
    private static ServerPlayer armed(String name, double x) {
        ServerPlayer player = Game.newPlayer(name);
        player.m_6034_(x, 64, 0);
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(MyMod.PALADIN.get()));
        assertEquals(InteractionResult.SUCCESS, use(player));
        assertEquals("message.fantasyweapons.paladin.activated", lastMessageKey(player));
        return player;
    }

    private static InteractionResult use(ServerPlayer player) {
        return player.m_21205_().m_41682_(player.m_9236_(), player, InteractionHand.MAIN_HAND).m_19089_();
    }

    /**
     * Returns the translation key of the newest received message. It throws if nothing has been
     * received or if that message's contents are not a TranslatableContents.
     */
    private static String lastMessageKey(ServerPlayer player) {
        var messages = player.getReceivedMessages();
        return ((TranslatableContents) messages.get(messages.size() - 1).m_214077_()).m_237508_();
    }

    /**
     * Zeroes f_19802_ before every hit. The loop of eleven 1-point hits below only strips one
     * layer per call because of this, with no ticks passing between the calls.
     */
    private static void hurt(ServerPlayer player, float amount) {
        player.f_19802_ = 0;
        player.m_6469_(player.m_269291_().m_269425_(), amount);
    }

    @Test
    void armedPaladinRevivesIntoAShieldThatDoublesHitsAndCompletes() {
        ServerPlayer player = armed("paladin", 42500);
        assertTrue(PaladinHandler.isSacrificeActive(player));
        // The player has 20 health, so a 100-point hit is lethal. The assertions show the player
        // left at exactly 1 health with 12 layers.
        hurt(player, 100f); // lethal: revived at 1 health behind 12 layers
        assertEquals(1f, player.m_21223_());
        assertEquals(12, PaladinHandler.getShieldLayer(player));
        assertTrue(player.m_21023_(MobEffects.f_19607_));
        hurt(player, 5f);
        assertEquals(1f, player.m_21223_());
        assertEquals(11, PaladinHandler.getShieldLayer(player));

        Skeleton skeleton = EntityType.f_20524_.m_20615_(player.m_9236_());
        // The 3-point attack arrives doubled, so the skeleton drops from 20 to 14.
        skeleton.m_6469_(player.m_269291_().m_269075_(player), 3f); // the shielded knight hits twice as hard
        assertEquals(20f - 6f, skeleton.m_21223_());

        assertEquals(InteractionResult.FAIL, use(player));
        assertEquals("message.fantasyweapons.paladin.already_active", lastMessageKey(player));
        // 600 ticks outlast the sacrifice: the layers reset to 0, the completion flag is set and
        // the cooldown reads 16000.
        Game.tick(600);
        assertFalse(PaladinHandler.isSacrificeActive(player));
        assertEquals(0, PaladinHandler.getShieldLayer(player));
        assertTrue(player.getPersistentData().m_128471_("PaladinSacrificeCompleted"));
        assertEquals(16000, PaladinHandler.remainingItemCooldownTicks(player));
        assertEquals(InteractionResult.FAIL, use(player));
        assertEquals("message.fantasyweapons.paladin.cooldown", lastMessageKey(player));
    }

    @Test
    void spentShieldTurnsTraitorAndDyingSoonAfterAwardsLostFlame() {
        ServerPlayer player = armed("paladin_traitor", 42600);
        hurt(player, 100f);
        // Starting from 12 layers, ten 1-point hits leave 2, and the assertion pins that count
        // before the decisive hit.
        for (int i = 0; i < 10; i++) hurt(player, 1f);
        assertEquals(2, PaladinHandler.getShieldLayer(player));
        hurt(player, 1f); // down to the last layer: Ganelon's betrayal
        assertFalse(PaladinHandler.isSacrificeActive(player));
        assertFalse(player.m_21023_(MobEffects.f_19607_));
        for (MobEffect effect : List.of(MobEffects.f_19597_, MobEffects.f_19613_, MobEffects.f_216964_, MobEffects.f_19610_, MyMod.MARK_OF_GANELON.get()))
            assertTrue(player.m_21023_(effect), effect.toString());
        assertTrue(PaladinHandler.isItemOnCooldown(player));

        // With the sacrifice ended, no revival happens, so the 100-point hit kills the player and
        // the death awards the advancement.
        hurt(player, 100f);
        assertTrue(player.m_21224_());
        var lostFlame = Game.server().m_129889_().m_136041_(new ResourceLocation("fantasyweapons", "legendary/lost_flame"));
        assertTrue(player.m_8960_().m_135996_(lostFlame).m_8193_());
    }
}
