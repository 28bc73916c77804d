/*
 * Tests the Ember Throne epilogue with the shared player and the client in one process. A victor
 * uses the war banner and presses the visit button, and is moved into the arena in adventure mode.
 * Talking to the epilogue King opens a dialogue screen whose buttons lead to the reward shop,
 * where purchase packets trade seals for items. The second test calls EmberThroneRewardService
 * directly to check once-only items, a title unlock and refused purchases. cleanUp clears the
 * client screen, stops encounters and removes the test's items from the shared player's inventory,
 * because that player is reused by other tests.
 */
package com.example.mymod.kingarmor.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Game;
import com.example.mymod.MyMod;
import com.example.mymod.YingJie.AdvancementHelper;
import com.example.mymod.kingarmor.boss.client.EmberEpilogueDialogueScreen;
import com.example.mymod.kingarmor.boss.client.EmberRewardShopScreen;
import com.example.mymod.networking.EmberRewardPurchasePacket;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.playerdata.PlayerDataAccess;
import java.util.Set;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** J77: a victor visits the throne from the lobby, talks to the King (dialogue screen and packets) and buys from his shop with seals. */
class EmberEpilogueTest {
    @AfterEach
    void cleanUp() {
        Minecraft.m_91087_().m_91152_(null);
        NewKingEncounterManager.stopAll(Game.server());
        // Only these three items are cleared from the slots; anything else the player carries
        // stays.
        Set<Item> added = Set.of(MyMod.EMBER_WAR_BANNER.get(), MyMod.EMBER_THRONE_SEAL.get(), MyMod.KINGDOM_TEMPERED_STEEL_PLATE.get());
        var inventory = Game.player().m_150109_();
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            if (added.contains(inventory.m_8020_(slot).m_41720_())) inventory.m_6836_(slot, ItemStack.f_41583_);
        }
    }

    @Test
    void victorVisitsTalksToTheKingAndBuysWithSeals() {
        ServerPlayer player = Game.player();
        Minecraft mc = Minecraft.m_91087_();
        // The first-clear advancement is awarded before the banner is used, so the player counts
        // as a victor.
        AdvancementHelper.awardAdvancementPath(player, "boss_battles/ember_throne_first_clear");
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(MyMod.EMBER_WAR_BANNER.get()));
        // The banner is held and used on the server; the tick that follows lets the client show
        // the screen whose visit button is pressed next.
        MyMod.EMBER_WAR_BANNER.get().m_7203_(player.m_9236_(), player, InteractionHand.MAIN_HAND);
        Game.tick(1);
        assertTrue(mc.f_91080_.pressButton("gui.fantasyweapons.ember_epilogue.visit"));
        Game.tick(1);
        assertSame(Game.server().m_129880_(NewKingArena.DIMENSION), player.m_9236_());
        assertEquals(NewKingArena.DIMENSION, mc.f_91073_.m_46472_(), "the client follows its player into the arena");
        assertEquals(GameType.ADVENTURE, player.f_8941_.m_9290_());
        assertTrue(EmberThroneEpilogueManager.isVisiting(player.m_20148_()));
        // Three ticks for the epilogue King to be present before the search below.
        Game.tick(3);

        // Searched within 64 blocks and filtered to the epilogue NPC, so only the talking King is
        // picked.
        NewKingBossEntity king = player.m_284548_().m_45976_(NewKingBossEntity.class, player.m_20191_().m_82400_(64.0D))
                .stream().filter(NewKingBossEntity::isEpilogueNpc).findFirst().orElseThrow();
        // Standing 3 blocks away on z puts the player next to the King for the interaction.
        player.m_6034_(king.m_20185_(), king.m_20186_(), king.m_20189_() + 3.0D);
        player.m_36157_(king, InteractionHand.MAIN_HAND);
        Game.tick(1);
        assertInstanceOf(EmberEpilogueDialogueScreen.class, mc.f_91080_);
        // Buttons are pressed by label: the first answer keeps the dialogue screen open, and the
        // next button leads back to the talk.
        assertTrue(mc.f_91080_.pressButton("我不是已經殺了你嗎？"));
        Game.tick(1);
        assertInstanceOf(EmberEpilogueDialogueScreen.class, mc.f_91080_);
        assertTrue(mc.f_91080_.pressButton("繼續交談"), "the answer leads back to the talk");
        Game.tick(1);
        // Three seals are given just before the shop opens; the tempered-steel purchase then
        // yields 2 plates and costs 1 seal, leaving 2.
        player.m_150109_().m_36054_(new ItemStack(MyMod.EMBER_THRONE_SEAL.get(), 3));
        assertTrue(mc.f_91080_.pressButton("以烽火王印兌換"));
        Game.tick(1);
        assertInstanceOf(EmberRewardShopScreen.class, mc.f_91080_);

        ModMessages.sendToServer(new EmberRewardPurchasePacket("tempered_steel"));
        Game.tick(1);
        assertEquals(2, count(player, MyMod.KINGDOM_TEMPERED_STEEL_PLATE.get()));
        assertEquals(2, EmberThroneRewardService.countSeals(player));
        // Three purchases that must all be refused: Blazing Sun is not on sale, Victory costs 10
        // against the 2 held, and the id is unknown; none may leave a failed delivery on the
        // channel.
        ModMessages.sendToServer(new EmberRewardPurchasePacket("blazing_sun"));
        ModMessages.sendToServer(new EmberRewardPurchasePacket("victory"));
        ModMessages.sendToServer(new EmberRewardPurchasePacket("no_such_offer"));
        Game.tick(1);
        assertEquals(2, EmberThroneRewardService.countSeals(player), "the King sells no Blazing Sun; Victory costs 10");
        assertEquals(0, count(player, MyMod.BLAZING_SUN.get()) + count(player, MyMod.VICTORY.get()));
        assertTrue(Game.channel().deliveries().stream()
                .allMatch(d -> d.failure() == null));

        // Leaving the throne must return the player to the overworld in survival mode and end the
        // visit.
        EmberThroneRoomManager.handleAction(player, EmberThroneRoomAction.LEAVE_THRONE, null);
        assertSame(Game.server().m_129783_(), player.m_9236_());
        assertEquals(GameType.SURVIVAL, player.f_8941_.m_9290_());
        assertTrue(!EmberThroneEpilogueManager.isVisiting(player.m_20148_()));
    }

    @Test
    void shopSellsOnceOnlyOffersOnceAndNeverBeyondTheSeals() {
        ServerPlayer buyer = Game.newPlayer("ember_buyer");
        buyer.m_150109_().m_36054_(new ItemStack(MyMod.EMBER_THRONE_SEAL.get(), 25));
        // Trace with 25 seals: the proof costs 10 (15 left), the second proof is refused, the
        // title takes 10 (5 left), and Victory at 10 is then refused.
        EmberThroneRewardService.purchase(buyer, "lone_king_proof");
        EmberThroneRewardService.purchase(buyer, "lone_king_proof");
        assertEquals(1, count(buyer, MyMod.LONE_KING_PROOF.get()), "the proof is sold once");
        assertEquals(15, EmberThroneRewardService.countSeals(buyer));
        EmberThroneRewardService.purchase(buyer, "king_slayer_title");
        assertTrue(PlayerDataAccess.get(buyer).resolve().orElseThrow().isKingSlayerTitleUnlocked());
        EmberThroneRewardService.purchase(buyer, "victory");
        assertEquals(5, EmberThroneRewardService.countSeals(buyer), "Victory costs 10 seals");
        assertEquals(0, count(buyer, MyMod.VICTORY.get()));
    }

    /**
     * Sums the sizes of matching stacks in the inventory list f_35974_.
     */
    private static int count(ServerPlayer player, Item item) {
        return player.m_150109_().f_35974_.stream().filter(s -> s.m_150930_(item)).mapToInt(ItemStack::m_41613_).sum();
    }
}
