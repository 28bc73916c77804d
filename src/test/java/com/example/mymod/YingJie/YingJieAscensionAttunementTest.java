/*
 * Tests abilities unlocked by ascension and attunement. The helpers find embedded Xuan Du spears
 * near the player and throw five of them around a circle, each charged for 10 ticks. One test
 * presses the Daluo key on the client and expects a handled action packet that does not start
 * Daluo for an unattuned player. The others build Three Flowers through its Qi, Spirit and Essence
 * conditions and run Daluo across five spears until it ends. They also check that five spears form
 * a domain whose damage cap applies only inside it.
 */
package com.example.mymod.YingJie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Game;
import com.example.mymod.YingJie.ascension.XuanDuSpearEntity;
import com.example.mymod.YingJie.ascension.YingJieAscensionManager;
import net.minecraft.server.level.ServerPlayer;
import com.example.mymod.MyMod;
import com.example.mymod.client.MyModClient;
import com.example.mymod.networking.YingJieAscensionActionPacket;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.Test;

/** J57: ascension attunements: three flowers, Xuan Du spears, the Five-Qi domain and its damage cap, Daluo (key X). */
class YingJieAscensionAttunementTest {
    /**
     * Only spears for which isEmbedded holds are counted, searched in the player's box grown by
     * 150 on each side.
     */
    private static List<XuanDuSpearEntity> spearsAround(ServerPlayer player) {
        return player.m_284548_().m_6443_(XuanDuSpearEntity.class, player.m_20191_().m_82400_(150.0), XuanDuSpearEntity::isEmbedded);
    }

    private static void throwFiveSpears(ServerPlayer player) {
        for (int i = 0; i < 5; i++) {
            // Yaw steps of 72 degrees (0 to 288) spread the five throws around a full circle at
            // level pitch. The final 20 ticks let the last spear land before callers count them.
            player.m_146922_(i * 72.0F);
            player.m_146926_(0.0F);
            YingJieAscensionManager.beginXuanDuCharge(player);
            Game.tick(10);
            YingJieAscensionManager.releaseXuanDuCharge(player);
        }
        Game.tick(20);
    }

    @Test
    void keyXSendsTheCastDaluoActionThatNeedsTheAttunement() {
        ServerPlayer player = Game.player();
        ItemStack previous = player.m_21205_();
        YingJieSetup.holdYingJie(player, 0);
        Game.tick(1);
        SimpleChannel channel = Game.channel();
        channel.clearDeliveries();
        // Press and release arrive before the same tick. The action packet is handled, but without
        // the attunement Daluo stays off.
        Minecraft.m_91087_().pressKey(MyModClient.ModKeyBindings.YING_JIE_DALUO_KEY);
        Minecraft.m_91087_().releaseKey(MyModClient.ModKeyBindings.YING_JIE_DALUO_KEY);
        Game.tick(1);
        var actions = channel.deliveries().stream().filter(d -> d.type() == YingJieAscensionActionPacket.class).toList();
        assertEquals(1, actions.size());
        assertTrue(actions.get(0).handled());
        assertNull(actions.get(0).failure());
        assertFalse(YingJieAscensionManager.isDaluoActive(player));
        player.m_21008_(InteractionHand.MAIN_HAND, previous);
    }

    @Test
    void threeFlowersAndTheDomainLetDaluoTraverseTheSpearsAndReturn() {
        ServerPlayer player = Game.newPlayer("daluo");
        player.m_6034_(-900.0, 100.0, 0.0);
        YingJieSetup.ascend(player);
        // Sets attunement levels 2, 3, 4 and 6 on the Ying Jie entry, on top of ascension.
        YingJieSetup.attune(player, "fantasyweapons:ying_jie", 2, 3, 4, 6);
        ItemStack yingJie = YingJieSetup.holdYingJie(player, 10);
        YingJie item = (YingJie) MyMod.YING_JIE.get();
        // Qi: all three projectiles of one volley hit; Spirit: a hit parried in its Gefa window
        Skeleton first = YingJieSetup.skeletonAhead(player, 3.0);
        // Ten layers allow the cast. After 8 ticks the volley has hit the skeleton 3 ahead, and
        // the 2-damage hit that follows falls in the Gefa window. Qi and Spirit alone still leave
        // Three Flowers off.
        item.serverExecuteLuoZhaoXing(player.m_284548_(), player, yingJie, Vec3.f_82478_);
        Game.tick(8);
        player.m_6469_(player.m_269291_().m_269333_(first), 2.0F);
        first.m_146870_();
        assertFalse(YingJieAscensionManager.isThreeFlowersActive(player));
        // Essence: the combo's Heaven Gate finisher lands
        Game.tick(30);
        Skeleton second = YingJieSetup.skeletonAhead(player, 3.0);
        // Four steps 10 ticks apart. Turning to 180 on the last step matches the combo test, where
        // the lunge carries the player past the target before the Heaven Gate finisher.
        for (int step = 0; step < 4; step++) {
            player.m_146922_(step == 3 ? 180.0F : 0.0F);
            YingJieComboHandler.executeComboAttack(player);
            Game.tick(10);
        }
        second.m_146870_();
        assertTrue(YingJieAscensionManager.isThreeFlowersActive(player));
        // The player's ability field f_35936_ is true while Three Flowers lasts, and Daluo's end
        // clears it again.
        assertTrue(player.m_150110_().f_35936_);

        throwFiveSpears(player);
        assertEquals(5, spearsAround(player).size());
        // Daluo starts once five embedded spears exist, and the player is invulnerable at its
        // start.
        YingJieAscensionManager.tryActivateDaluo(player);
        assertTrue(YingJieAscensionManager.isDaluoActive(player));
        assertTrue(YingJieAscensionManager.isDaluoInvulnerable(player));
        // 320 ticks outlast Daluo. Its end also drops Three Flowers and the ability field.
        Game.tick(320);
        assertFalse(YingJieAscensionManager.isDaluoActive(player));
        assertFalse(YingJieAscensionManager.isThreeFlowersActive(player));
        assertFalse(player.m_150110_().f_35936_);
        // the spears were uprooted on the way; one returns, planted where Daluo ends
        List<XuanDuSpearEntity> left = spearsAround(player);
        assertEquals(1, left.size());
        left.forEach(s -> s.m_146870_());
    }
    @Test
    void fiveEmbeddedSpearsFormTheDomainWhoseDamageCapHoldsOnlyInside() {
        ServerPlayer player = Game.newPlayer("five_qi");
        player.m_6034_(-600.0, 100.0, 0.0);
        YingJieSetup.ascend(player);
        // Attunements 3 and 4 only, without the levels needed for Daluo. Each of the five spears
        // must carry a Qi colour of at least 0.
        YingJieSetup.attune(player, "fantasyweapons:ying_jie", 3, 4);
        YingJieSetup.holdYingJie(player, 5);
        throwFiveSpears(player);
        var spears = spearsAround(player);
        assertEquals(5, spears.size());
        assertTrue(spears.stream().allMatch(s -> s.getQiColor() >= 0));

        player.f_19802_ = 0;
        // A hit of 12 inside the domain leaves 15, so the cap holds a hit to 5.
        player.m_6469_(player.m_269291_().m_269264_(), 12.0F);
        assertEquals(15.0F, player.m_21223_(), 1.0E-3F);

        player.m_21153_(20.0F);
        // 300 along z is outside the domain, so 12 takes 20 down to 8 in full.
        player.m_6034_(-600.0, 100.0, 300.0);
        player.f_19802_ = 0;
        player.m_6469_(player.m_269291_().m_269264_(), 12.0F);
        assertEquals(8.0F, player.m_21223_(), 1.0E-3F);
        spears.forEach(s -> s.m_146870_());
    }
}
