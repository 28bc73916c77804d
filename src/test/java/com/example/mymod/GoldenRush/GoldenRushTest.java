/*
 * Drives the Golden Rush spear first through a fresh server player and then through the shared
 * client player with keys. The first test throws at a skeleton 9 blocks ahead and waits for the
 * hit to tag the spear with the target's id. It then uses the spear again to pursue and kill the
 * target, checking the cooldown, the radiance and the cleared tag. The second test reads the
 * channel's deliveries to see that the dash key and a held key go out as PerformDashPacket and
 * SyncHymnStatePacket, and that radiance both gates and pays for the dash. That test moves and
 * rearms the shared player, so its finally block puts back the target, held item, position, yaw
 * and motion.
 */
package com.example.mymod.GoldenRush;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Game;
import com.example.mymod.MyMod;
import com.example.mymod.client.MyModClient;
import com.example.mymod.networking.PerformDashPacket;
import com.example.mymod.networking.SyncHymnStatePacket;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.Test;

/** J47: Golden Rush: spear throw and signpost, pursuit, hymn (SyncHymnStatePacket), dash (key V -> PerformDashPacket), radiance. */
class GoldenRushTest {

    @Test
    void spearMarksSignpostAndPursuitStrikesIt() {
        ServerPlayer p = Game.newPlayer("golden-rush");
        ServerLevel level = p.m_284548_();
        // With x at 5000.5, the skeleton at 5009.5 stands 9 blocks along +x, the way a yaw of −90
        // with pitch 0 faces.
        p.m_6034_(5000.5, 100, 0.5);
        p.m_146922_(-90.0F);
        p.m_146926_(0.0F);
        ItemStack spear = new ItemStack(MyMod.GOLDEN_RUSH.get());
        p.m_21008_(InteractionHand.MAIN_HAND, spear);
        Skeleton target = Game.skeleton(level, 5009.5, 100, 0.5);

        // The first use throws the spear; the same call is made again below once the spear carries
        // a signpost target.
        spear.m_41720_().m_7203_(level, p, InteractionHand.MAIN_HAND);
        assertTrue(p.m_36335_().m_41519_(spear.m_41720_()), "throwing starts the cooldown");
        // Polls for at most 10 ticks for the hit to write SIGNPOST_TARGET_KEY; if the hit never
        // comes, the next assertion fails on the missing id.
        for (int i = 0; i < 10 && !spear.m_41783_().m_128403_(GoldenRushItem.SIGNPOST_TARGET_KEY); i++) Game.tick(1);
        assertEquals(target.m_20148_(), spear.m_41783_().m_128342_(GoldenRushItem.SIGNPOST_TARGET_KEY));
        assertFalse(p.m_36335_().m_41519_(spear.m_41720_()), "a hit clears the cooldown");

        // A second use while the tag is set pursues instead of throwing: the player ends within 3
        // blocks, the target dies, radiance stands at 30, the tag is removed and the cooldown runs
        // again.
        spear.m_41720_().m_7203_(level, p, InteractionHand.MAIN_HAND);
        assertTrue(p.m_20270_(target) < 3.0F, "pursuit teleports beside the target");
        assertFalse(target.m_6084_(), "pursuit strikes for 20");
        assertEquals(30, RadianceHelper.getRadiance(spear));
        assertFalse(spear.m_41783_().m_128441_(GoldenRushItem.SIGNPOST_TARGET_KEY));
        assertTrue(p.m_36335_().m_41519_(spear.m_41720_()));
        // Removes the player through the server's player list.
        Game.server().m_6846_().m_11286_(p);
    }

    @Test
    void dashKeyAndHymnGoThroughTheirPackets() {
        SimpleChannel channel = Game.channel();
        Minecraft mc = Minecraft.m_91087_();
        ServerPlayer p = Game.player();
        ServerLevel level = p.m_284548_();
        // The shared client player is reused, so its position and yaw are saved here for the
        // finally block.
        double x0 = p.m_20185_(), y0 = p.m_20186_(), z0 = p.m_20189_();
        float yRot = p.m_146908_();
        p.m_6034_(-5000.5, 100, 0.5);
        p.m_146922_(-90.0F);
        p.m_146926_(0.0F);
        ItemStack spear = new ItemStack(MyMod.GOLDEN_RUSH.get());
        RadianceHelper.setRadiance(spear, 50);
        ItemStack held = p.m_21205_();
        p.m_21008_(InteractionHand.MAIN_HAND, spear);
        // The skeleton stands 2.5 blocks along +x from the player at −5000.5.
        Skeleton target = Game.skeleton(level, -4998.0, 100, 0.5);
        // Deliveries are cleared before any key press, so only this test's packets are read.
        channel.clearDeliveries();
        try {
            RadianceHelper.setRadiance(spear, 19);
            Game.tick(1);
            mc.pressKey(MyModClient.ModKeyBindings.GOLDEN_RUSH_KEY);
            mc.releaseKey(MyModClient.ModKeyBindings.GOLDEN_RUSH_KEY);
            // At 19 radiance the key press delivers no PerformDashPacket at all.
            assertTrue(channel.deliveries().stream().noneMatch(d -> d.type() == PerformDashPacket.class), "no dash below 20 radiance");
            RadianceHelper.setRadiance(spear, 50);
            Game.tick(1);
            mc.pressKey(MyModClient.ModKeyBindings.GOLDEN_RUSH_KEY);
            mc.releaseKey(MyModClient.ModKeyBindings.GOLDEN_RUSH_KEY);
            Game.tick(1);
            // Since the 19-radiance press delivered none, the first PerformDashPacket found
            // belongs to the 50-radiance press, and its failure must be null.
            var dash = channel.deliveries().stream().filter(d -> d.type() == PerformDashPacket.class).findFirst().orElseThrow();
            assertNull(dash.failure());
            // 50 − 20 = 30.
            assertEquals(30, RadianceHelper.getRadiance(spear), "a dash costs 20 radiance");
            // With yaw −90 and pitch 0 the look is +x, so the whole 2.0 of the dash lands in x.
            assertEquals(2.0, p.m_20184_().f_82479_, 1.0E-6, "dashing along the look");
            Game.tick(20);

            // The first skeleton is removed, and a new one is placed 2 blocks along x from
            // wherever the dash left the player.
            target.m_146870_();
            target = Game.skeleton(level, p.m_20185_() + 2.0, p.m_20186_(), p.m_20189_());
            float health = target.m_21223_();
            int radiance = RadianceHelper.getRadiance(spear);
            // The key stays held for 12 ticks, and the hymn check expects one packet from the
            // press and one from the release.
            mc.pressKey(mc.f_91066_.f_92096_);
            Game.tick(12);
            mc.releaseKey(mc.f_91066_.f_92096_);
            Game.tick(1);
            var hymn = channel.deliveries().stream().filter(d -> d.type() == SyncHymnStatePacket.class).toList();
            // Exactly two means no other hymn packet was sent since the clear; the earlier dash
            // packets are filtered out by type.
            assertEquals(2, hymn.size(), "hymn on, hymn off");
            hymn.forEach(d -> assertNull(d.failure()));
            assertTrue(target.m_21223_() < health, "the hymn sweep hurts the target in front");
            assertTrue(RadianceHelper.getRadiance(spear) > radiance, "hits charge radiance");
        } finally {
            // Runs even when an assertion fails, and ends with one tick so the restored state is
            // applied.
            target.m_146870_();
            p.m_21008_(InteractionHand.MAIN_HAND, held);
            p.m_6034_(x0, y0, z0);
            p.m_146922_(yRot);
            p.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
            Game.tick(1);
        }
    }
}
