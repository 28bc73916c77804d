/*
 * Exercises the Bing Jie domain of Ying Jie. The first test releases a long charge on the client
 * and expects one server-to-client effect packet, all five dao layers spent and recorded, then one
 * bing_jie hit and slowness on the skeleton inside. A listener on the Forge bus records every
 * damage source that reaches that skeleton. The second test calls serverExecuteBingJie directly
 * with stacks of 2, 4 and 5 layers to check the minimum cost, the damage cut with its modifier on
 * the attacker, and the survival floor that holds only inside the domain.
 */
package com.example.mymod.YingJie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Game;
import com.example.mymod.ModDamageSources;
import com.example.mymod.MyMod;
import com.example.mymod.networking.BingJieEffectPacket;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.Test;

/** J53: the Bing Jie domain: BingJieEffectPacket, bing_jie damage and slowness to those inside, the caster's protections. */
class BingJieTest {
    /**
     * Static so the listener lambda can add to it. The size check expects exactly one entry from
     * the test's target.
     */
    private static final List<DamageSource> SKELETON_DAMAGE = new ArrayList<>();

    @Test
    void longReleaseOpensTheDomainThatHurtsWithBingJieDamage() {
        ServerPlayer player = Game.player();
        ItemStack previous = player.m_21205_();
        player.m_6034_(840.0, 80.0, 0.0);
        ItemStack yingJie = YingJieSetup.holdYingJie(player, 5);
        Skeleton target = YingJieSetup.skeletonAhead(player, 5.0);
        // LOWEST priority runs after the other handlers, and the false flag skips cancelled
        // events, so only damage that really goes through is recorded.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, LivingDamageEvent.class, e -> {
            if (e.getEntity() == target) SKELETON_DAMAGE.add(e.getSource());
        });
        Game.tick(1);
        SimpleChannel channel = Game.channel();
        channel.clearDeliveries();

        Minecraft mc = Minecraft.m_91087_();
        // 72000 minus 25 remaining ticks is a 25-tick charge, the long release that opens the
        // domain. The 5-tick release in LuoZhaoXingTest casts Luo Zhao Xing instead.
        MyMod.YING_JIE.get().m_5551_(mc.f_91074_.m_21205_(), mc.f_91073_, mc.f_91074_, 72000 - 25);
        Game.tick(1);
        var effect = channel.deliveries().stream().filter(d -> d.type() == BingJieEffectPacket.class).toList();
        assertEquals(1, effect.size());
        assertEquals(NetworkDirection.PLAY_TO_CLIENT, effect.get(0).direction());
        assertNull(effect.get(0).failure());
        // All 5 layers are taken from the stack, and that count is stored under
        // BING_JIE_DAO_CONSUMED.
        assertEquals(0, YingJieHelper.getDaoBodyLayers(yingJie));
        assertEquals(5, player.getPersistentData().m_128451_(YingJie.BING_JIE_DAO_CONSUMED));

        // Ten ticks later the skeleton is at 15, one hit of 5, with a slowness amplifier of 1.
        Game.tick(10);
        assertEquals(15.0F, target.m_21223_(), 1.0E-3F);
        assertEquals(1, SKELETON_DAMAGE.size());
        assertTrue(SKELETON_DAMAGE.get(0).m_276093_(ModDamageSources.BING_JIE));
        assertEquals(1, target.m_21124_(MobEffects.f_19597_).m_19564_());

        // Writing the level's current time into BING_JIE_KEY and ticking once yields a second
        // effect packet, two in total.
        player.getPersistentData().m_128356_(YingJie.BING_JIE_KEY, player.m_284548_().m_46467_());
        Game.tick(1);
        assertEquals(2, channel.deliveries().stream().filter(d -> d.type() == BingJieEffectPacket.class).count());
        // Removes the target and restores the held stack and the Gefa flag, because the harness
        // player is shared.
        target.m_146870_();
        player.m_21008_(InteractionHand.MAIN_HAND, previous);
        player.getPersistentData().m_128473_(YingJie.GEFA_ACTIVE_KEY);
    }

    @Test
    void fourLayersCutDamageAndShredArmourFiveKeepTheCasterAliveOnlyInside() {
        ServerPlayer player = Game.newPlayer("bing_jie_rules");
        player.m_6034_(860.0, 80.0, 0.0);
        Skeleton attacker = YingJieSetup.skeletonAhead(player, 2.0);
        YingJie item = (YingJie) MyMod.YING_JIE.get();
        ItemStack two = new ItemStack(item);
        YingJieHelper.setDaoBodyLayers(two, 2);
        // Two layers are below the cost, so the stack keeps both and BING_JIE_KEY is never
        // written.
        item.serverExecuteBingJie(player.m_284548_(), player, two);
        assertEquals(2, YingJieHelper.getDaoBodyLayers(two));
        assertTrue(!player.getPersistentData().m_128441_(YingJie.BING_JIE_KEY));

        ItemStack four = new ItemStack(item);
        YingJieHelper.setDaoBodyLayers(four, 4);
        item.serverExecuteBingJie(player.m_284548_(), player, four);
        // The Gefa flag left by the cast is removed, so a parry cannot absorb the hit being
        // measured.
        player.getPersistentData().m_128473_(YingJie.GEFA_ACTIVE_KEY);

        // A hit of 10 leaves 12 of 20, so the four-layer domain cuts it to 8. The armour shred is
        // checked by finding a modifier with this fixed UUID on the attacker's attribute.
        player.m_6469_(player.m_269291_().m_269333_(attacker), 10.0F);
        assertEquals(12.0F, player.m_21223_(), 1.0E-3F);
        assertNotNull(attacker.m_21051_(Attributes.f_22284_).m_22111_(java.util.UUID.fromString("bf151594-0f1d-458d-8681-c59bb41d4353")));

        ItemStack five = new ItemStack(item);
        YingJieHelper.setDaoBodyLayers(five, 5);
        item.serverExecuteBingJie(player.m_284548_(), player, five);
        player.getPersistentData().m_128473_(YingJie.GEFA_ACTIVE_KEY);
        player.f_19802_ = 0;
        // A hit of 100 inside the five-layer domain leaves exactly 1, the caster's floor.
        player.m_6469_(player.m_269291_().m_269264_(), 100.0F);
        assertEquals(1.0F, player.m_21223_(), 1.0E-3F);

        player.m_21153_(20.0F);
        // Moving 40 along z takes the player outside the domain, so 10 takes 20 down to 10 with no
        // cut and no floor.
        player.m_6034_(860.0, 80.0, 40.0);
        player.f_19802_ = 0;
        player.m_6469_(player.m_269291_().m_269264_(), 10.0F);
        assertEquals(10.0F, player.m_21223_(), 1.0E-3F);
        attacker.m_146870_();
    }
}
