/*
 * Tests the Victory weapon: an attack-key sweep sent as VictoryAttackPacket that hurts a target in
 * front but not one behind, energy kept on the stack as half points that grow from hits under a
 * server-side swing cooldown, and an ultimate that needs a full 200 half points, empties the gauge
 * and strikes after a charge. The first test moves and re-equips the shared player and restores
 * its position, yaw and held item in finally. The second uses a new player facing +x toward a
 * target 10 blocks ahead.
 */
package com.example.mymod.victory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Game;
import com.example.mymod.MyMod;
import com.example.mymod.networking.VictoryAttackPacket;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.Test;

/** J48: Victory: sweep (attack -> VictoryAttackPacket), energy from hits, the ultimate on a full gauge. */
class VictoryTest {

    @Test
    void attackKeySweepsAndChargesEnergy() {
        SimpleChannel channel = Game.channel();
        Minecraft mc = Minecraft.m_91087_();
        ServerPlayer p = Game.player();
        // Saves the shared player's position and yaw so the finally block can put them back.
        double x0 = p.m_20185_(), y0 = p.m_20186_(), z0 = p.m_20189_();
        float yRot = p.m_146908_();
        p.m_6034_(-6000.5, 100, 0.5);
        // Yaw -90 faces +x, so the skeleton at x + 3 stands in front and the one at x - 3 stands
        // behind.
        p.m_146922_(-90.0F);
        p.m_146926_(0.0F);
        ItemStack victory = new ItemStack(MyMod.VICTORY.get());
        ItemStack held = p.m_21205_();
        p.m_21008_(InteractionHand.MAIN_HAND, victory);
        Skeleton front = Game.skeleton(p.m_284548_(), -5997.5, 100, 0.5);
        Skeleton behind = Game.skeleton(p.m_284548_(), -6003.5, 100, 0.5);
        // 200 health keeps the front skeleton alive through every sweep, so its damage stays
        // measurable.
        front.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22276_).m_22100_(200.0);
        front.m_21153_(200.0F);
        channel.clearDeliveries();
        try {
            Game.tick(1);
            // A tick between press and release lets the client see the key held, and one more tick
            // lets the packet arrive and be handled.
            mc.pressKey(mc.f_91066_.f_92096_);
            Game.tick(1);
            mc.releaseKey(mc.f_91066_.f_92096_);
            Game.tick(1);
            var attacks = channel.deliveries().stream().filter(d -> d.type() == VictoryAttackPacket.class).toList();
            assertEquals(1, attacks.size());
            assertNull(attacks.get(0).failure());
            assertTrue(front.m_21223_() < front.m_21233_(), "the sweep hits in front");
            assertEquals(behind.m_21233_(), behind.m_21223_(), "not behind");
            assertEquals(6, VictoryResourceHelper.getHalfPoints(victory), "a hit gives 20 thirds of a half point");

            Game.tick(11); // the client lets a swing through every 10 ticks, the server only every 20
            mc.pressKey(mc.f_91066_.f_92096_);
            Game.tick(1);
            mc.releaseKey(mc.f_91066_.f_92096_);
            Game.tick(1);
            // The second swing is still sent, so the client's gate let it through, yet the half
            // points stay at 6.
            assertEquals(2, channel.deliveries().stream().filter(d -> d.type() == VictoryAttackPacket.class).count());
            assertEquals(6, VictoryResourceHelper.getHalfPoints(victory), "still on the server's cooldown");
            // Ten more ticks, 22 since the first swing, clear the server's 20-tick gate, so the
            // third swing adds its hit.
            Game.tick(10);
            mc.pressKey(mc.f_91066_.f_92096_);
            Game.tick(1);
            mc.releaseKey(mc.f_91066_.f_92096_);
            Game.tick(1);
            assertEquals(13, VictoryResourceHelper.getHalfPoints(victory), "two hits: 40 thirds make 13 half points");
        } finally {
            front.m_146870_();
            behind.m_146870_();
            p.m_21008_(InteractionHand.MAIN_HAND, held);
            p.m_6034_(x0, y0, z0);
            p.m_146922_(yRot);
            Game.tick(1);
        }
    }

    @Test
    void ultimateNeedsAFullGaugeAndStrikesAlongTheLine() {
        ServerPlayer p = Game.newPlayer("victory-ult");
        ServerLevel level = p.m_284548_();
        p.m_6034_(6000.5, 100, 0.5);
        p.m_146922_(-90.0F);
        p.m_146926_(0.0F);
        ItemStack victory = new ItemStack(MyMod.VICTORY.get());
        p.m_21008_(InteractionHand.MAIN_HAND, victory);
        Skeleton target = Game.skeleton(level, 6010.5, 100, 0.5);

        // 199 half points is 99.5 energy, one short of the 200 needed, so using the weapon must
        // fail and take nothing.
        VictoryResourceHelper.setHalfPoints(victory, 199);
        victory.m_41720_().m_7203_(level, p, InteractionHand.MAIN_HAND);
        assertFalse(VictoryCombatHandler.isUltimateActive(p), "not on 99.5 energy");
        assertEquals(199, VictoryResourceHelper.getHalfPoints(victory));

        // At 200 the ultimate starts and spends the whole gauge.
        VictoryResourceHelper.setHalfPoints(victory, 200);
        victory.m_41720_().m_7203_(level, p, InteractionHand.MAIN_HAND);
        assertTrue(VictoryCombatHandler.isUltimateActive(p));
        assertEquals(0, VictoryResourceHelper.getHalfPoints(victory));
        // The target 10 blocks ahead is still untouched after 29 ticks and must be hit by tick 31;
        // by tick 46 the ultimate must have ended.
        Game.tick(29);
        assertEquals(target.m_21233_(), target.m_21223_(), "still charging");
        Game.tick(2);
        assertTrue(target.m_21223_() < target.m_21233_() || !target.m_6084_(), "the slash lands after the charge");
        Game.tick(15);
        assertFalse(VictoryCombatHandler.isUltimateActive(p));
        target.m_146870_();
        Game.server().m_6846_().m_11286_(p);
    }
}
