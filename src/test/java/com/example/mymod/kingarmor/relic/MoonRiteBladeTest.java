/*
 * Checks how many slashes a charged Moon Rite Blade releases. chargeAndRelease starts using the
 * held item, ticks for the charge time, releases, waits ten ticks for the slashes to land and
 * returns the target's health loss. Each slash is expected to deal 80% of the player's attack
 * damage attribute.
 */
package com.example.mymod.kingarmor.relic;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.example.mymod.Game;
import com.example.mymod.MyMod;
import com.example.mymod.kingarmor.KingWorld;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** J70: Moon Rite Blade: charged use releases one slash per 10 ticks of charge (max 3), each 80% of attack damage. */
class MoonRiteBladeTest {
    static float chargeAndRelease(ServerPlayer player, Mob target, int ticks) {
        float before = target.m_21223_();
        player.m_21120_(InteractionHand.MAIN_HAND).m_41720_().m_7203_(player.m_9236_(), player, InteractionHand.MAIN_HAND);
        Game.tick(ticks);
        player.m_21253_();
        Game.tick(10);
        return before - target.m_21223_();
    }

    @Test
    void chargeTiersReleaseThatManySlashes() {
        ServerPlayer player = KingWorld.player("moon_rite", 11000);
        player.m_7678_(11000.5, 64, 0.5, 0.0F, 0.0F);
        ItemStack blade = new ItemStack(MyMod.MOON_RITE.get());
        player.m_21008_(InteractionHand.MAIN_HAND, blade);
        Mob target = KingWorld.spawn(EntityType.f_20511_, 11000.5, 3.5);
        // Raising max and current health to 200 keeps the target alive through all four releases,
        // so each loss is measured in full.
        target.m_21051_(Attributes.f_22276_).m_22100_(200.0D);
        target.m_21153_(200.0F);
        Game.tick(1);
        float slash = (float) (player.m_21133_(Attributes.f_22281_) * 0.8D);

        // Charge maps to slashes as floor(ticks / 10) capped at 3: 32 ticks give 3, 22 give 2, 6
        // give none, and 60 still give 3.
        assertEquals(3 * slash, chargeAndRelease(player, target, 32), 1e-3);
        // The blade's damage value is checked as 1 after the first release and 3 after all four.
        assertEquals(1, blade.m_41773_());
        assertEquals(2 * slash, chargeAndRelease(player, target, 22), 1e-3);
        assertEquals(0.0F, chargeAndRelease(player, target, 6), 1e-3);
        assertEquals(3 * slash, chargeAndRelease(player, target, 60), 1e-3);
        assertEquals(3, blade.m_41773_());
        target.m_146870_();
    }
}
