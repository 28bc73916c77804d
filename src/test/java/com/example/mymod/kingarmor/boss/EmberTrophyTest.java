/*
 * Checks the unlock items and the crown trophy. A Lone King proof is spent once to unlock the
 * aura. A Broken King's Crown placed on a block's top face becomes an Interaction root with
 * display parts, which hands the crown back with its tag intact. A bastion-treasure chest yields
 * the Broken Ember War Banner a single time. The second test covers the refusals: a side face
 * rejects the crown, and a chest with another loot table gives no banner. The private helpers
 * route block clicks and count inventory items for both tests.
 */
package com.example.mymod.kingarmor.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Game;
import com.example.mymod.MyMod;
import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** J78: the unlock items, the crown trophy display placed and taken back, the broken banner found once in a bastion treasure chest. */
class EmberTrophyTest {
    @Test
    void unlockItemsTrophyDisplayAndBastionBanner() {
        ServerPlayer player = Game.newPlayer("trophy");
        ServerLevel level = player.m_284548_();
        PlayerData data = PlayerDataAccess.get(player).resolve().orElseThrow();
        // Two proofs sit in one stack. The first use unlocks the aura and spends one, leaving 1.
        // The second use finds the aura already unlocked and leaves the count at 1.
        ItemStack proof = new ItemStack(MyMod.LONE_KING_PROOF.get(), 2);
        player.m_21008_(InteractionHand.MAIN_HAND, proof);
        MyMod.LONE_KING_PROOF.get().m_7203_(level, player, InteractionHand.MAIN_HAND);
        assertTrue(data.isLoneKingAuraUnlocked());
        assertEquals(1, proof.m_41613_());
        MyMod.LONE_KING_PROOF.get().m_7203_(level, player, InteractionHand.MAIN_HAND);
        assertEquals(1, proof.m_41613_(), "a second proof is not spent");

        BlockPos floor = new BlockPos(420, 64, 420);
        level.m_46597_(floor, Blocks.f_50069_.m_49966_());
        ItemStack crown = new ItemStack(MyMod.BROKEN_KINGS_CROWN.get());
        // The party size written into the tag must survive placing and taking back; it is read
        // again once the crown has returned to the inventory.
        crown.m_41784_().m_128405_("EmberPartySize", 2);
        player.m_21008_(InteractionHand.MAIN_HAND, crown);
        assertEquals(InteractionResult.CONSUME, useOn(player, crown, floor, Direction.UP));
        assertTrue(crown.m_41619_());
        // The search box grows the floor block by 4 in every direction, enough to hold the root
        // and its parts. After the take-back, nothing but the player may stand in it.
        AABB around = new AABB(floor).m_82400_(4.0D);
        Interaction root = level.m_45976_(Interaction.class, around).stream().findFirst().orElseThrow();
        assertTrue(level.m_6249_(null, around, e -> e != root && e != player).size() > 0, "the display parts stand around the root");
        player.m_36157_(root, InteractionHand.MAIN_HAND);
        assertEquals(1, count(player, MyMod.BROKEN_KINGS_CROWN.get()), "taking the trophy back returns the crown");
        assertEquals(2, player.m_150109_().f_35974_.stream().filter(s -> s.m_150930_(MyMod.BROKEN_KINGS_CROWN.get()))
                .findFirst().orElseThrow().m_41783_().m_128451_("EmberPartySize"));
        assertTrue(level.m_6249_(null, around, e -> e != player).isEmpty());

        BlockPos chest = floor.m_7918_(3, 1, 0);
        level.m_46597_(chest, Blocks.f_50087_.m_49966_());
        ((ChestBlockEntity) level.m_7702_(chest)).m_59626_(new ResourceLocation("minecraft", "chests/bastion_treasure"), 0L);
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        // The chest is opened twice with an empty hand. One banner in total and the claimed flag
        // show that the drop is given only once.
        useOn(player, ItemStack.f_41583_, chest, Direction.NORTH);
        useOn(player, ItemStack.f_41583_, chest, Direction.NORTH);
        assertEquals(1, count(player, MyMod.BROKEN_EMBER_WAR_BANNER.get()), "the broken banner is found once");
        assertTrue(data.hasClaimedBastionBanner());
        assertFalse(player.getReceivedMessages().stream().noneMatch(m -> m.getString().equals("message.fantasyweapons.broken_ember_war_banner.discovered")));
    }

    @Test
    void trophiesStandOnlyOnTopFacesAndOtherChestsHideNoBanner() {
        ServerPlayer player = Game.newPlayer("trophy_rules");
        ServerLevel level = player.m_284548_();
        BlockPos floor = new BlockPos(460, 64, 460);
        level.m_46597_(floor, Blocks.f_50069_.m_49966_());
        ItemStack crown = new ItemStack(MyMod.BROKEN_KINGS_CROWN.get());
        player.m_21008_(InteractionHand.MAIN_HAND, crown);
        // A north-face click returns FAIL, leaves the single crown in the stack and spawns no
        // Interaction in the box.
        assertEquals(InteractionResult.FAIL, useOn(player, crown, floor, Direction.NORTH));
        assertEquals(1, crown.m_41613_());
        assertTrue(level.m_45976_(Interaction.class, new AABB(floor).m_82400_(4.0D)).isEmpty());

        BlockPos chest = floor.m_7918_(0, 1, 3);
        level.m_46597_(chest, Blocks.f_50087_.m_49966_());
        ((ChestBlockEntity) level.m_7702_(chest)).m_59626_(new ResourceLocation("minecraft", "chests/end_city_treasure"), 0L);
        useOn(player, crown, chest, Direction.NORTH);
        assertEquals(0, count(player, MyMod.BROKEN_EMBER_WAR_BANNER.get()));
        assertFalse(PlayerDataAccess.get(player).resolve().orElseThrow().hasClaimedBastionBanner());
    }

    /**
     * Builds a hit on the given face of pos and passes it, with the stack, to the player's
     * interaction handler. It returns the result the tests compare with CONSUME and FAIL.
     */
    private static InteractionResult useOn(ServerPlayer player, ItemStack stack, BlockPos pos, Direction face) {
        BlockHitResult hit = new BlockHitResult(Vec3.m_82512_(pos), face, pos, false);
        return player.f_8941_.m_7179_(player, player.m_9236_(), stack, InteractionHand.MAIN_HAND, hit);
    }

    /**
     * Sums the sizes of all matching stacks in the inventory list it streams, so split stacks
     * count together.
     */
    private static int count(ServerPlayer player, Item item) {
        return player.m_150109_().f_35974_.stream().filter(s -> s.m_150930_(item)).mapToInt(ItemStack::m_41613_).sum();
    }
}
