/*
 * Tests the Thunder Trident's three outcomes, chosen by charge length and by who throws it. A slow
 * normal throw and a fast enhanced throw each kill their target and then vanish. Grand Judgment
 * leaves no trident in the world, sends a visual packet and kills a distant target while the
 * thrower stays unharmed. Each test places a new player at its own far x, charges through
 * chargeAndRelease, and then counts trident entities near the thrower with thrown.
 */
package com.example.mymod.trident;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Game;
import com.example.mymod.MyMod;
import com.example.mymod.YingJie.YingJieSetup;
import com.example.mymod.networking.GrandJudgmentVisualPacket;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** J59: Thunder Trident: the normal and the enhanced throw, and Grand Judgment for a godified thrower high in the sky. */
class ThunderTridentTest {
    /**
     * Lists every trident entity within 64 blocks of the player's bounding box.
     */
    private static List<ThunderTridentEntity> thrown(ServerPlayer player) {
        return player.m_284548_().m_6443_(ThunderTridentEntity.class, player.m_20191_().m_82400_(64.0), e -> true);
    }

    /**
     * Puts a new trident in the main hand, starts using it, holds for the given number of ticks
     * and then releases. In these tests 10 ticks gives the normal throw and 100 the enhanced one.
     */
    private static void chargeAndRelease(ServerPlayer player, int ticks) {
        ItemStack stack = new ItemStack(MyMod.THUNDER_TRIDENT.get());
        player.m_21008_(InteractionHand.MAIN_HAND, stack);
        stack.m_41720_().m_7203_(player.m_284548_(), player, InteractionHand.MAIN_HAND);
        Game.tick(ticks);
        player.m_21253_();
    }

    @Test
    void shortChargeThrowsTheSlowTridentThatMarksAndStrikes() {
        ServerPlayer player = Game.newPlayer("thunder_normal");
        player.m_6034_(5000.0, 80.0, 0.0);
        Skeleton target = YingJieSetup.skeletonAhead(player, 8.0);
        Skeleton bystander = YingJieSetup.skeletonAhead(player, 8.0);
        // Moves the bystander off the throw line to 20 blocks along x and 8 along z; it must end
        // alive, carrying an effect and below 20 health.
        bystander.m_6034_(5020.0, 80.0, 8.0);
        chargeAndRelease(player, 10);

        List<ThunderTridentEntity> tridents = thrown(player);
        assertEquals(1, tridents.size());
        assertFalse(tridents.get(0).isEnhanced());
        // The throw must put the trident item on cooldown.
        assertTrue(player.m_36335_().m_41519_(MyMod.THUNDER_TRIDENT.get()));
        // 45 ticks are enough for the slow trident to reach the target 8 blocks ahead, kill it and
        // be gone.
        Game.tick(45);
        assertFalse(target.m_6084_());
        assertTrue(bystander.m_6084_());
        assertTrue(bystander.m_21023_(MobEffects.f_19619_));
        assertTrue(bystander.m_21223_() < 20.0F);
        assertTrue(thrown(player).isEmpty());
        bystander.m_146870_();
    }

    @Test
    void fullChargeThrowsTheFastEnhancedTrident() {
        ServerPlayer player = Game.newPlayer("thunder_enhanced");
        player.m_6034_(6000.0, 80.0, 0.0);
        Skeleton target = YingJieSetup.skeletonAhead(player, 30.0);
        chargeAndRelease(player, 100);

        List<ThunderTridentEntity> tridents = thrown(player);
        assertEquals(1, tridents.size());
        assertTrue(tridents.get(0).isEnhanced());
        // At 5 blocks per tick the enhanced trident covers 40 blocks in the 8 ticks below, which
        // is more than the 30 to the target.
        assertEquals(5.0, tridents.get(0).m_20184_().m_82553_(), 1.0E-3);
        Game.tick(8);
        assertFalse(target.m_6084_());
        assertTrue(thrown(player).isEmpty());
    }

    @Test
    void godifiedThrowerAbove200CastsGrandJudgmentAndIsSpared() {
        ServerPlayer player = Game.newPlayer("thunder_grand");
        // Y 240 is above the 200 the test name requires, and the four pieces equipped next are
        // what make the thrower godified.
        player.m_6034_(7000.0, 240.0, 0.0);
        player.m_8061_(EquipmentSlot.HEAD, new ItemStack(MyMod.WATCHER_HELMET.get()));
        player.m_8061_(EquipmentSlot.CHEST, new ItemStack(MyMod.AZURE_COMMAND_CHESTPLATE.get()));
        player.m_8061_(EquipmentSlot.LEGS, new ItemStack(MyMod.WHITE_ASH.get()));
        player.m_8061_(EquipmentSlot.FEET, new ItemStack(MyMod.DIVINE_BOOTS.get()));
        Game.tick(1);
        Skeleton target = YingJieSetup.skeletonAhead(player, 80.0); // beyond the Watcher Helmet's 60-block gaze
        var channel = Game.channel();
        // Counts the visual packets already sent, so the check after the throw looks only for new
        // ones.
        long visualsBefore = channel.deliveries().stream().filter(d -> d.type() == GrandJudgmentVisualPacket.class).count();
        chargeAndRelease(player, 45);

        // No trident entity may exist in a wide box around the thrower, because the cast replaces
        // the throw.
        assertTrue(player.m_284548_().m_6443_(ThunderTridentEntity.class, new AABB(6900, 100, -100, 7100, 400, 100), e -> true).isEmpty());
        assertTrue(channel.deliveries().stream().filter(d -> d.type() == GrandJudgmentVisualPacket.class).count() > visualsBefore);
        // The target is still alive 19 ticks after release and dead 15 ticks later, while the
        // thrower keeps a full 20 health.
        Game.tick(19);
        assertTrue(target.m_6084_());
        Game.tick(15);
        assertFalse(target.m_6084_());
        assertTrue(player.m_6084_());
        assertEquals(20.0F, player.m_21223_(), 1.0E-3F);
        for (EquipmentSlot slot : new EquipmentSlot[] {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            player.m_8061_(slot, ItemStack.f_41583_);
        }
        Game.tick(1);
    }
}
