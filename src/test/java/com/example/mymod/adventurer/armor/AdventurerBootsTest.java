/*
 * Drives one server player through four pairs of boots in turn and checks, after ticking the game,
 * what each does to speed, food, fall damage and the block underfoot. The steps share one player,
 * one level and one block position below the feet, so their order matters: each check starts from
 * the food, equipment and block that the step before it left.
 */
package com.example.mymod.adventurer.armor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Game;
import com.example.mymod.MyMod;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** J28: boots: Traveler (journey layers while sprinting), Lava Walker, Cat King (half fall damage), Sand Wyrm (speed on sand). */
class AdventurerBootsTest {
    /**
     * Returns the health a fall of the given distance costs, measured from a health reset to 20,
     * so falls under different boots can be compared directly.
     */
    private static float fallLoss(ServerPlayer player, float distance) {
        player.m_21153_(20f);
        player.f_19802_ = 0;
        player.m_142535_(distance, 1f, player.m_269291_().m_268989_());
        return 20f - player.m_21223_();
    }

    @Test
    void bootsDoTheirWork() {
        ServerPlayer player = Game.newPlayer("boots");
        player.m_6034_(23000, 64, 0);
        ServerLevel level = (ServerLevel) player.m_9236_();
        double baseSpeed = player.m_21133_(Attributes.f_22279_);

        ItemStack traveler = new ItemStack(MyMod.TRAVELER_BOOTS.get());
        player.m_8061_(EquipmentSlot.FEET, traveler);
        player.m_6858_(true);
        // 130 ticks of sprinting is six and a half seconds, enough to reach the cap of six layers
        // by tick 120 with time to spare.
        Game.tick(130);
        assertEquals(6, traveler.m_41783_().m_128451_("JourneyLayers")); // one layer a second, six at most
        // Six layers read as exactly 1.3 times the speed taken before the boots went on.
        assertEquals(baseSpeed * 1.3, player.m_21133_(Attributes.f_22279_), 1e-9);
        player.m_36324_().m_38705_(18);
        Game.tick(1);
        assertEquals(19, player.m_36324_().m_38702_()); // 2 food lost: 1 back
        // A second two-point drop, from 19 to 17, must again be refunded by one, so the refund
        // applies to each drop and not just the first.
        player.m_36324_().m_38705_(17);
        Game.tick(1);
        assertEquals(18, player.m_36324_().m_38702_());
        player.m_6858_(false);
        // Twenty ticks without sprinting remove one layer, leaving five of six.
        Game.tick(20);
        assertEquals(5, traveler.m_41783_().m_128451_("JourneyLayers"));
        float travelerFall = fallLoss(player, 8f); // 5 damage through the same boots' armour

        player.m_8061_(EquipmentSlot.FEET, new ItemStack(MyMod.CAT_KING_BOOTS.get()));
        Game.tick(1);
        assertEquals(baseSpeed, player.m_21133_(Attributes.f_22279_), 1e-9); // the traveler's bonus left with them
        // Fall damage is the distance minus 3, so 8 blocks gives 5 and 13 gives 10; the halved 10
        // must match the traveler's 5 once both have passed through the boots' armour.
        assertEquals(travelerFall, fallLoss(player, 13f), 1e-4); // 10 fall damage halved

        player.m_8061_(EquipmentSlot.FEET, new ItemStack(MyMod.SAND_WYRM_BOOTS.get()));
        // This position is fixed once and reused for sand, air and lava, so the player must stay
        // put through these steps.
        BlockPos below = player.m_20183_().m_7495_();
        level.m_46597_(below, Blocks.f_49992_.m_49966_());
        player.m_6853_(true);
        Game.tick(1);
        assertEquals(baseSpeed * 1.3, player.m_21133_(Attributes.f_22279_), 1e-9);
        // Turning the sand to air removes the bonus on the very next tick.
        level.m_46597_(below, Blocks.f_50016_.m_49966_());
        Game.tick(1);
        assertEquals(baseSpeed, player.m_21133_(Attributes.f_22279_), 1e-9);

        player.m_8061_(EquipmentSlot.FEET, new ItemStack(MyMod.LAVA_WALKER_BOOTS.get()));
        level.m_46597_(below, Blocks.f_49991_.m_49966_());
        Game.tick(1);
        assertNotNull(player.m_21124_(MobEffects.f_19607_));
        assertTrue(level.m_8055_(below).m_60713_(Blocks.f_50080_)); // lava underfoot turns to obsidian
        assertFalse(player.f_8941_.m_9280_(below)); // that can't be mined
        assertTrue(level.m_8055_(below).m_60713_(Blocks.f_50080_));
        // Taking the boots off starts the countdown: 100 ticks is the five seconds after which the
        // obsidian must be lava again.
        player.m_8061_(EquipmentSlot.FEET, ItemStack.f_41583_);
        Game.tick(100);
        assertTrue(level.m_8055_(below).m_60713_(Blocks.f_49991_)); // and back to lava after 5 s
        // The block goes back to air so no lava is left in the shared level.
        level.m_46597_(below, Blocks.f_50016_.m_49966_());
    }
}
