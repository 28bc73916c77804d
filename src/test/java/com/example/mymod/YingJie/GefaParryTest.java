/*
 * Checks the Gefa parry window. The first test opens it with a Luo Zhao Xing cast and expects the
 * skeleton's hit to be fully parried, with one feedback packet and exactly one of three rewards,
 * then a second hit to land in full. The second test writes the window's end straight into
 * GEFA_ACTIVE_KEY for an ascended player, whose window keeps parrying. It checks the Liang Jie
 * heal on a lethal hit and that hits land again once the window has passed.
 */
package com.example.mymod.YingJie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Game;
import com.example.mymod.MyMod;
import com.example.mymod.networking.GefaFeedbackPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.Test;

/** J54: Gefa: the window Luo Zhao Xing opens parries a hit and grants one random reward. */
class GefaParryTest {
    /**
     * Counts GefaFeedbackPacket deliveries to this player, which the tests read as the number of
     * rewarded parries so far.
     */
    private static long feedbackTo(ServerPlayer player) {
        SimpleChannel channel = Game.channel();
        return channel.deliveries().stream().filter(d -> d.type() == GefaFeedbackPacket.class && d.player() == player).count();
    }

    @Test
    void castWindowParriesOneHitAndGrantsAReward() {
        ServerPlayer player = Game.newPlayer("gefa");
        player.m_6034_(880.0, 80.0, 0.0);
        Skeleton attacker = YingJieSetup.skeletonAhead(player, 1.5);
        ItemStack yingJie = YingJieSetup.holdYingJie(player, 4);
        ((YingJie) MyMod.YING_JIE.get()).serverExecuteLuoZhaoXing(player.m_284548_(), player, yingJie, Vec3.f_82478_);
        int layersAfterCast = YingJieHelper.getDaoBodyLayers(yingJie);

        player.m_6469_(player.m_269291_().m_269333_(attacker), 6.0F);
        assertEquals(20.0F, player.m_21223_(), 1.0E-3F);
        assertEquals(1, feedbackTo(player));
        // Each reward is found by its trace: more dao layers than right after the cast, an effect
        // on the player together with damage on the attacker, or MENG_ZHAO_KEY in persistent data.
        // The sum must be exactly 1.
        boolean lunZhuan = YingJieHelper.getDaoBodyLayers(yingJie) > layersAfterCast;
        boolean wuShuang = player.m_21023_(MobEffects.f_19617_) && attacker.m_21223_() < 20.0F;
        boolean mengZhao = player.getPersistentData().m_128441_(YingJie.MENG_ZHAO_KEY);
        assertEquals(1, (lunZhuan ? 1 : 0) + (wuShuang ? 1 : 0) + (mengZhao ? 1 : 0));

        // not ascended: one parry closes the window (Wu Shuang's absorption, if granted, takes its share)
        float before = player.m_21223_() + player.m_6103_();
        player.f_19802_ = 0;
        player.m_6469_(player.m_269291_().m_269333_(attacker), 6.0F);
        assertEquals(before - 6.0F, player.m_21223_() + player.m_6103_(), 1.0E-3F);
        attacker.m_146870_();
    }

    @Test
    void ascendedWindowParriesAgainWithOneRewardLethalHitHealsAndExpiryLetsHitsThrough() {
        ServerPlayer player = Game.newPlayer("gefa_ascended");
        player.m_6034_(900.0, 80.0, 40.0);
        YingJieSetup.ascend(player);
        player.m_21153_(8.0F);
        long now = player.m_284548_().m_46467_();
        // The window ends 27 ticks from now, so the tick(28) further down moves past it.
        player.getPersistentData().m_128356_(YingJie.GEFA_ACTIVE_KEY, now + 27L);

        // a lethal hit parried below half health: Liang Jie heals 42% of the missing health
        player.m_6469_(player.m_269291_().m_269264_(), 10.0F);
        // At 8 of 20, the missing 12 times 0.42 is 5.04, so the parried hit of 10 ends at 13.04.
        assertEquals(8.0F + 12.0F * 0.42F, player.m_21223_(), 1.0E-3F);
        assertEquals(1, feedbackTo(player));

        // A second hit inside the ascended window is parried too, with no new feedback packet and
        // no change in value.
        player.f_19802_ = 0;
        player.m_6469_(player.m_269291_().m_269264_(), 10.0F);
        assertEquals(8.0F + 12.0F * 0.42F, player.m_21223_(), 1.0E-3F);
        assertEquals(1, feedbackTo(player));

        // 28 ticks move past the 27-tick window, so a hit of 3 now lands in full.
        Game.tick(28);
        float before = player.m_21223_();
        player.f_19802_ = 0;
        player.m_6469_(player.m_269291_().m_269264_(), 3.0F);
        assertEquals(before - 3.0F, player.m_21223_(), 1.0E-3F);
    }
}
