/*
 * Covers Luo Zhao Xing and dao layer recovery. The first test releases a short charge on the
 * client and follows it through the channel: one client-to-server skill packet, one layer spent,
 * the item on cooldown and a Gefa window open. Three projectile effect packets, three fatigue
 * stacks and damage that grows with the stacks follow. The second test casts with zero layers to
 * show nothing happens. It then counts regrowth per 144 ticks up to the base capacity, and the
 * larger, faster recovery after ascension.
 */
package com.example.mymod.YingJie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Game;
import com.example.mymod.MyMod;
import com.example.mymod.networking.WorldEffectPacket;
import com.example.mymod.networking.YingJieSkillPacket;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.Test;

/** J52: Ying Jie dao layers and Luo Zhao Xing (YingJieSkillPacket, three projectiles, fatigue). */
class LuoZhaoXingTest {
    @Test
    void shortReleaseSendsTheSkillPacketAndThreeProjectilesFatigueTheTarget() {
        ServerPlayer player = Game.player();
        ItemStack previous = player.m_21205_();
        player.m_6034_(800.0, 80.0, 0.0);
        ItemStack yingJie = YingJieSetup.holdYingJie(player, 5);
        Skeleton target = YingJieSetup.skeletonAhead(player, 4.5);
        Game.tick(1);
        SimpleChannel channel = Game.channel();
        channel.clearDeliveries();

        // releasing the use key after 5 ticks of charge, on the client
        Minecraft mc = Minecraft.m_91087_();
        // 72000 minus 5 remaining ticks is a 5-tick charge, a short release that casts Luo Zhao
        // Xing rather than the domain.
        MyMod.YING_JIE.get().m_5551_(mc.f_91074_.m_21205_(), mc.f_91073_, mc.f_91074_, 72000 - 5);
        Game.tick(1);
        var skill = channel.deliveries().stream().filter(d -> d.type() == YingJieSkillPacket.class).toList();
        assertEquals(1, skill.size());
        assertEquals(NetworkDirection.PLAY_TO_SERVER, skill.get(0).direction());
        assertNull(skill.get(0).failure());
        // The stack held 5 layers, and the cast leaves 4.
        assertEquals(4, YingJieHelper.getDaoBodyLayers(yingJie));
        assertTrue(player.m_36335_().m_41519_(MyMod.YING_JIE.get()));
        assertTrue(player.getPersistentData().m_128454_(YingJie.GEFA_ACTIVE_KEY) > player.m_284548_().m_46467_());

        // 12 ticks give all three projectiles time to land.
        Game.tick(12);
        assertEquals(3, channel.deliveries().stream().filter(d -> d.type() == WorldEffectPacket.class).count());
        assertEquals(3, target.getPersistentData().m_128451_("mymod:fatigue_stacks"));
        // 5 per projectile, +5% per fatigue stack already on the target
        assertEquals(20.0F - 5.0F * (1.05F + 1.10F + 1.15F), target.m_21223_(), 1.0E-3F);

        target.m_146870_();
        player.m_21008_(InteractionHand.MAIN_HAND, previous);
        player.m_20256_(Vec3.f_82478_);
        // The shared harness player gets its held stack back and loses the three keys the cast can
        // set, so later tests start without them.
        for (String key : new String[] {YingJie.GEFA_ACTIVE_KEY, YingJie.CAN_GLIDE_KEY, YingJie.FALL_IMMUNITY_KEY}) {
            player.getPersistentData().m_128473_(key);
        }
    }

    @Test
    void daoLayersRecoverToTheirCapacityAndNoLayerMeansNoCast() {
        ServerPlayer player = Game.newPlayer("dao_layers");
        player.m_6034_(820.0, 80.0, 0.0);
        YingJie item = (YingJie) MyMod.YING_JIE.get();
        ItemStack yingJie = YingJieSetup.holdYingJie(player, 0);

        // With no layers the cast does nothing: no cooldown and no Gefa key.
        item.serverExecuteLuoZhaoXing(player.m_284548_(), player, yingJie, Vec3.f_82478_);
        assertFalse(player.m_36335_().m_41519_(item));
        assertFalse(player.getPersistentData().m_128441_(YingJie.GEFA_ACTIVE_KEY));

        // One layer regrows every 144 ticks.
        Game.tick(144);
        assertEquals(1, YingJieHelper.getDaoBodyLayers(yingJie));
        // 720 more ticks are five more intervals, enough to bring 1 layer up to BASE_DAO_CAPACITY,
        // where growth stops.
        Game.tick(144 * 5);
        assertEquals(YingJieHelper.BASE_DAO_CAPACITY, YingJieHelper.getDaoBodyLayers(yingJie));

        YingJieSetup.ascend(player);
        // 288 ticks at one layer per 96 give three layers above the base capacity.
        Game.tick(144 * 2);
        // ascended: capacity 10 and 1.5x recovery (one layer per 96 ticks)
        assertEquals(YingJieHelper.BASE_DAO_CAPACITY + 3, YingJieHelper.getDaoBodyLayers(yingJie));
    }
}
