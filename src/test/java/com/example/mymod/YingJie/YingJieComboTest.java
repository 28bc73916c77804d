/*
 * Checks the four-step Ying Jie combo. The first test clicks through the client, so each step goes
 * out as a YingJieAttackPacket and comes back as a YingJieComboVisualPacket. It compares the
 * target's value against multiples of the player's attack attribute: 0.3, 0.3, 0.5 and 1.5 per
 * step, or 0.3, 0.6, 1.1 and 2.6 in total. The second test calls YingJieComboHandler directly. It
 * shows that a click inside the lockout is dropped, that a pause over 30 ticks restarts at the
 * first arc, and that an off-hand Ying Jie does not attack.
 */
package com.example.mymod.YingJie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Game;
import com.example.mymod.networking.YingJieAttackPacket;
import com.example.mymod.networking.YingJieComboVisualPacket;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.Test;

/** J55: the Ying Jie 4-step combo: each attack click sends YingJieAttackPacket and the server resolves the step. */
class YingJieComboTest {
    /**
     * Mouse button 0 is pressed and released between ticks, so it counts as one attack click.
     */
    private static void click() {
        Minecraft.m_91087_().pressMouse(0);
        Minecraft.m_91087_().releaseMouse(0);
        Game.tick(2); // the client sends the attack on its tick; the server handles it on its next one
    }

    @Test
    void fourClicksRunArcArcLungeAndHeavenGate() {
        ServerPlayer player = Game.player();
        ItemStack previous = player.m_21205_();
        player.m_6034_(940.0, 80.0, 0.0);
        YingJieSetup.holdYingJie(player, 0);
        Skeleton target = YingJieSetup.skeletonAhead(player, 3.0);
        Game.tick(1);
        // The attack attribute is read after one tick and is the base of every expected value
        // below.
        float attack = (float) player.m_21133_(Attributes.f_22281_);
        SimpleChannel channel = Game.channel();
        channel.clearDeliveries();

        click();
        assertEquals(20.0F - 0.3F * attack, target.m_21223_(), 1.0E-3F);
        Game.tick(8);
        click();
        assertEquals(20.0F - 0.6F * attack, target.m_21223_(), 1.0E-3F);
        Game.tick(8);
        click();
        // The third step, the lunge, adds 0.5. It slows the target, puts the player past it on z
        // and leaves a Gefa window open.
        assertEquals(20.0F - 1.1F * attack, target.m_21223_(), 1.0E-3F);
        assertTrue(target.m_21023_(MobEffects.f_19597_));
        assertTrue(player.m_20189_() > target.m_20189_());
        assertTrue(player.getPersistentData().m_128454_(YingJie.GEFA_ACTIVE_KEY) >= player.m_284548_().m_46467_());
        Game.tick(8);
        // Facing 180 turns back toward the target the lunge passed. Two extra ticks let the
        // finisher resolve, and the expected value is floored at 0.
        player.m_146922_(180.0F);
        click();
        Game.tick(2);
        assertEquals(Math.max(0.0F, 20.0F - 2.6F * attack), target.m_21223_(), 1.0E-3F);

        // Four clicks give four attack packets and four visual packets, none of them failed.
        assertEquals(4, channel.deliveries().stream().filter(d -> d.type() == YingJieAttackPacket.class && d.failure() == null).count());
        assertEquals(4, channel.deliveries().stream().filter(d -> d.type() == YingJieComboVisualPacket.class && d.failure() == null).count());
        target.m_146870_();
        player.m_146922_(0.0F);
        player.m_21008_(InteractionHand.MAIN_HAND, previous);
        player.getPersistentData().m_128473_(YingJie.GEFA_ACTIVE_KEY);
    }

    @Test
    void lockoutDropsEarlyInputsAndAPauseRestartsTheCombo() {
        ServerPlayer player = Game.newPlayer("combo_rules");
        player.m_6034_(960.0, 80.0, 0.0);
        Skeleton target = YingJieSetup.skeletonAhead(player, 3.0);
        ItemStack yingJie = YingJieSetup.holdYingJie(player, 0);
        Game.tick(1);
        float attack = (float) player.m_21133_(Attributes.f_22281_);

        // The second call arrives inside the lockout and is dropped, so only 0.3 lands. Six ticks
        // later the next call is accepted as step two.
        YingJieComboHandler.executeComboAttack(player);
        YingJieComboHandler.executeComboAttack(player);
        assertEquals(20.0F - 0.3F * attack, target.m_21223_(), 1.0E-3F);
        Game.tick(6);
        YingJieComboHandler.executeComboAttack(player);
        assertEquals(20.0F - 0.6F * attack, target.m_21223_(), 1.0E-3F);

        // after 30 quiet ticks the next click is the first arc again, not the lunge
        Game.tick(31);
        YingJieComboHandler.executeComboAttack(player);
        assertEquals(20.0F - 0.9F * attack, target.m_21223_(), 1.0E-3F);
        assertEquals(0.0, player.m_20189_(), 1.0E-6);

        // only a Ying Jie in the main hand attacks
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        player.m_21008_(InteractionHand.OFF_HAND, yingJie);
        Game.tick(10);
        YingJieComboHandler.executeComboAttack(player);
        assertEquals(20.0F - 0.9F * attack, target.m_21223_(), 1.0E-3F);
        target.m_146870_();
    }
}
