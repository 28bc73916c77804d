/*
 * Checks the tablet's timer through inventory slot 9: 600 ticks carried, 40 ticks away, then just
 * under and just over a fresh minute of carrying, after which exactly one effect from the five
 * must be active.
 */
package com.example.mymod.adventurer.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Game;
import com.example.mymod.MyMod;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** J24: Lost Rune Tablet: carried a full minute, it grants one of its five effects for a minute; putting it away restarts the wait. */
class LostRuneTabletTest {
    /**
     * The five effects the tablet can grant; tabletEffects narrows the player's active effects to
     * these.
     */
    private static final List<MobEffect> EFFECTS = List.of(MobEffects.f_19596_, MobEffects.f_19605_, MobEffects.f_19597_,
            MobEffects.f_19608_, MobEffects.f_19606_);

    private static List<MobEffectInstance> tabletEffects(ServerPlayer player) {
        return player.m_21220_().stream().filter(e -> EFFECTS.contains(e.m_19544_())).toList();
    }

    @Test
    void carriedTabletGrantsARandomEffectEachMinute() {
        ServerPlayer player = Game.newPlayer("rune_tablet");
        player.m_6034_(22500, 64, 0);
        player.m_150109_().m_6836_(9, new ItemStack(MyMod.LOST_RUNE_TABLET.get()));
        Game.tick(600);
        player.m_150109_().m_6836_(9, ItemStack.f_41583_); // put away for a while: the wait restarts
        Game.tick(40);
        player.m_150109_().m_6836_(9, new ItemStack(MyMod.LOST_RUNE_TABLET.get()));
        // 1180 ticks since it was put back is under the 1200 of a minute; had the earlier 600
        // ticks counted, an effect would already be active.
        Game.tick(1180);
        assertTrue(tabletEffects(player).isEmpty());

        // Eighty more ticks reach 1260, past the minute.
        Game.tick(80);
        List<MobEffectInstance> granted = tabletEffects(player);
        assertEquals(1, granted.size());
        assertEquals(0, granted.get(0).m_19564_());
        // The grant came within the last 80 ticks, so a one-minute effect must have more than 1100
        // of its 1200 ticks left.
        assertTrue(granted.get(0).m_19557_() > 1100 && granted.get(0).m_19557_() <= 1200);
    }
}
