/*
 * Tests the Super Light bow. An arrow hit marks the first skeleton in line, and the next full shot
 * strikes the marked target and chains on to the next one. A 2-tick release soon after a hit moves
 * the archer to the hit point, and a later shot cannot do so again. Holding the left mouse button
 * gains a lock every 10 ticks, and releasing it sends exactly one lock packet and one volley
 * packet, both handled without failure.
 */
package com.example.mymod.Superlight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Game;
import com.example.mymod.MyMod;
import com.example.mymod.networking.SuperlightFireVolleyPacket;
import com.example.mymod.networking.SuperlightLockPacket;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.Test;

/** J49: Superlight bow: an arrow hit marks the target, the next shot chains from it, a quick release warps to the hit, lock-on volley. */
class SuperLightBowTest {

    /**
     * Puts a fresh player at height 100 with yaw -90, facing +x, with the bow in the main hand and
     * 16 arrows in inventory slot 9.
     */
    static ServerPlayer archer(String name, double x) {
        ServerPlayer p = Game.newPlayer(name);
        p.m_6034_(x, 100, 0.5);
        p.m_146922_(-90.0F);
        p.m_146926_(0.0F);
        p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(MyMod.SUPER_LIGHT.get()));
        p.m_150109_().f_35974_.set(9, new ItemStack(Items.f_42412_, 16));
        return p;
    }

    /**
     * Starts using the bow directly, waits the given number of ticks, then releases.
     */
    static void shoot(ServerPlayer p, int chargeTicks) {
        ItemStack bow = p.m_21205_();
        bow.m_41720_().m_7203_(p.m_9236_(), p, InteractionHand.MAIN_HAND);
        Game.tick(chargeTicks);
        p.m_21253_();
    }

    @Test
    void arrowHitMarksAndTheNextShotChains() {
        ServerPlayer p = archer("superlight-chain", 7000.5);
        ServerLevel level = p.m_284548_();
        // The skeletons stand 12 and 14 blocks ahead on the archer's line of fire, just under the
        // archer's feet.
        Skeleton first = Game.skeleton(level, 7012.5, 99.8, 0.5);
        Skeleton second = Game.skeleton(level, 7014.5, 99.8, 0.5);
        shoot(p, 20);
        // Polls one tick at a time for up to 10 ticks until a mark appears.
        for (int i = 0; i < 10 && SuperlightBowHandler.getMarkedTarget(p) == null; i++) Game.tick(1);
        assertSame(first, SuperlightBowHandler.getMarkedTarget(p));
        assertTrue(first.m_21223_() < first.m_21233_());
        assertEquals(15, p.m_150109_().f_35974_.get(9).m_41613_(), "the arrow is used up");

        float firstHealth = first.m_21223_();
        shoot(p, 20);
        assertTrue(first.m_21223_() < firstHealth || !first.m_6084_(), "the marked target is struck at once");
        assertTrue(second.m_21223_() < second.m_21233_(), "and the strike chains to the next enemy");
        first.m_146870_();
        second.m_146870_();
        Game.server().m_6846_().m_11286_(p);
    }

    @Test
    void quickReleaseAfterAHitWarpsThere() {
        ServerPlayer p = archer("superlight-warp", 7100.5);
        Skeleton target = Game.skeleton(p.m_284548_(), 7112.5, 99.8, 0.5);
        shoot(p, 20);
        for (int i = 0; i < 10 && SuperlightBowHandler.getMarkedTarget(p) == null; i++) Game.tick(1);
        // 12 more ticks let the skeleton be hurt again while staying inside the 40-tick window for
        // warping.
        Game.tick(12); // past the arrow hit's invulnerability, inside the 40-tick warp window
        float health = target.m_21223_();
        // A 2-tick charge counts as the quick release that triggers the warp.
        shoot(p, 2);
        assertTrue(Math.abs(p.m_20185_() - 7112.5) < 2.0, "warped to the hit: " + p.m_20185_());
        assertTrue(target.m_21223_() < health);
        assertTrue(target.m_21023_(MobEffects.f_19597_));
        // The flag is cleared after the warp, so a second quick release would not warp again.
        assertFalse(p.getPersistentData().m_128471_("mymod:can_teleport"), "one warp per hit");
        target.m_146870_();
        Game.server().m_6846_().m_11286_(p);
    }

    /**
     * Uses the shared Game.player() because mouse input goes through the client. The finally block
     * restores its position, yaw and held item and releases the mouse even if an assertion fails.
     */
    @Test
    void holdingLeftClickLocksOnAndReleasingFiresTheVolley() {
        SimpleChannel channel = Game.channel();
        Minecraft mc = Minecraft.m_91087_();
        ServerPlayer p = Game.player();
        double x0 = p.m_20185_(), y0 = p.m_20186_(), z0 = p.m_20189_();
        float yRot = p.m_146908_();
        p.m_6034_(-7000.5, 100, 0.5);
        p.m_146922_(-90.0F);
        p.m_146926_(0.0F);
        ItemStack held = p.m_21205_();
        p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(MyMod.SUPER_LIGHT.get()));
        Skeleton target = Game.skeleton(p.m_284548_(), -6990.5, 99.8, 0.5);
        // Clears recorded deliveries so the counts below only see packets from this test.
        channel.clearDeliveries();
        try {
            Game.tick(1);
            mc.pressMouse(0);
            Game.tick(25);
            // 25 ticks of holding give two locks, at 10 and 20 ticks.
            assertEquals(2, SuperlightClientInputHandler.lockedTargets.getOrDefault(target.m_19879_(), 0), "a lock every 10 ticks");
            mc.releaseMouse(0);
            // Polls up to 100 ticks until the target loses health.
            for (int i = 0; i < 100 && target.m_21223_() == target.m_21233_(); i++) Game.tick(1);
            var lock = channel.deliveries().stream().filter(d -> d.type() == SuperlightLockPacket.class).toList();
            var volley = channel.deliveries().stream().filter(d -> d.type() == SuperlightFireVolleyPacket.class).toList();
            assertEquals(1, lock.size());
            assertEquals(1, volley.size());
            assertNull(lock.get(0).failure());
            assertNull(volley.get(0).failure());
            assertTrue(target.m_21223_() < target.m_21233_() || !target.m_6084_(), "the light arrows strike the locked target");
        } finally {
            mc.releaseMouse(0);
            target.m_146870_();
            p.m_21008_(InteractionHand.MAIN_HAND, held);
            p.m_6034_(x0, y0, z0);
            p.m_146922_(yRot);
            Game.tick(1);
        }
    }
}
