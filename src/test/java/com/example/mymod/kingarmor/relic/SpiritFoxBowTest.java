/*
 * Checks the Spirit Fox Bow's draw threshold, its delayed follow-up strike and its need for
 * arrows. draw starts using the held bow, ticks for the draw time and releases. arrows sums arrow
 * stacks across the player's main inventory. The target stands five blocks ahead with 200 health,
 * so each hit shows as a drop.
 */
package com.example.mymod.kingarmor.relic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Game;
import com.example.mymod.MyMod;
import com.example.mymod.kingarmor.KingWorld;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** J71: Spirit Fox Bow: faster draw, its arrow is followed 3 ticks after the hit by a 3-damage fox strike; no ammo, no shot. */
class SpiritFoxBowTest {
    static void draw(ServerPlayer player, int ticks) {
        player.m_21205_().m_41720_().m_7203_(player.m_9236_(), player, InteractionHand.MAIN_HAND);
        Game.tick(ticks);
        player.m_21253_();
    }

    static int arrows(ServerPlayer player) {
        return player.m_150109_().f_35974_.stream().filter(s -> s.m_150930_(Items.f_42412_)).mapToInt(ItemStack::m_41613_).sum();
    }

    @Test
    void arrowHitIsFollowedByTheFoxStrike() {
        ServerPlayer player = KingWorld.player("spirit_fox", 12000);
        player.m_7678_(12000.5, 64, 0.5, 0.0F, 0.0F);
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(MyMod.SPIRIT_FOX.get()));
        player.m_150109_().m_36054_(new ItemStack(Items.f_42412_, 2));
        Mob target = KingWorld.spawn(EntityType.f_20511_, 12000.5, 5.5);
        target.m_21051_(Attributes.f_22276_).m_22100_(200.0D);
        target.m_21153_(200.0F);

        // A one-tick draw must not fire: three ticks later the target is untouched and both arrows
        // remain.
        draw(player, 1);
        Game.tick(3);
        assertEquals(200.0F, target.m_21223_());
        assertEquals(2, arrows(player));

        // A 15-tick draw fires; the loop waits up to five ticks for the arrow to land, and exactly
        // one arrow is used.
        draw(player, 15);
        for (int i = 0; i < 5 && target.m_21223_() == 200.0F; i++) Game.tick(1);
        float afterArrow = target.m_21223_();
        assertTrue(afterArrow < 200.0F);
        assertEquals(1, arrows(player));
        // Four ticks after the arrow lands, the fox strike must have taken exactly 3 more health.
        Game.tick(4);
        assertEquals(afterArrow - 3.0F, target.m_21223_(), 1e-4);

        // A player holding the bow with no arrows does not even enter the using state.
        ServerPlayer empty = KingWorld.player("spirit_fox_empty", 12000);
        empty.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(MyMod.SPIRIT_FOX.get()));
        empty.m_21205_().m_41720_().m_7203_(empty.m_9236_(), empty, InteractionHand.MAIN_HAND);
        assertFalse(empty.m_6117_());
        target.m_146870_();
    }
}
