/*
 * Checks the Kingdom Iron Guard set bonuses on a player in full armour who holds an off-hand item
 * and has a teammate. While four pieces are worn, resonance puts modifiers on both teammates.
 * Using the off-hand item adds the stance modifier and cuts a 10-damage hit to 8.5. The full set
 * cuts the second damage source to 3.0. Taking off the helmet ends both resonance and that cut. A
 * lowest-priority LivingHurtEvent listener records the final amount, which hurt returns, and the
 * team is removed at the end.
 */
package com.example.mymod.kingarmor.iron_guard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.example.mymod.Game;
import com.example.mymod.MyMod;
import com.example.mymod.kingarmor.KingWorld;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import org.junit.jupiter.api.Test;

/** J72: Kingdom Iron Guard armour: holding-the-line stance (2+ pieces), fire ward and resonance with team allies (4 pieces). */
class KingdomIronGuardTest {
    /**
     * Fixed modifier ids that the test looks up on attributes. Their presence shows that stance
     * and resonance are applied.
     */
    private static final UUID STANCE = UUID.fromString("8504ef0b-e7d8-4ba3-bbfa-0eb099295910");
    private static final UUID RESONANCE = UUID.fromString("0e0c19f6-019d-4b2e-8212-a213d3c65d71");

    /**
     * Resets the player, deals 10 damage from source and returns what the listener saw. If no
     * event reached the listener, seen keeps its old value.
     */
    static float hurt(ServerPlayer player, DamageSource source, float[] seen) {
        player.f_19802_ = 0;
        player.m_21153_(player.m_21233_());
        player.m_6469_(source, 10.0F);
        return seen[0];
    }

    @Test
    void stanceFireWardAndResonanceFollowThePieceCount() {
        ServerPlayer player = KingWorld.player("iron_guard", 13000);
        player.m_8061_(EquipmentSlot.HEAD, new ItemStack(MyMod.KINGDOM_IRON_GUARD_HELMET.get()));
        player.m_8061_(EquipmentSlot.CHEST, new ItemStack(MyMod.KINGDOM_IRON_GUARD_CHESTPLATE.get()));
        player.m_8061_(EquipmentSlot.LEGS, new ItemStack(MyMod.KINGDOM_IRON_GUARD_LEGGINGS.get()));
        player.m_8061_(EquipmentSlot.FEET, new ItemStack(MyMod.KINGDOM_IRON_GUARD_BOOTS.get()));
        player.m_21008_(InteractionHand.OFF_HAND, new ItemStack(Items.f_42740_));
        ServerPlayer ally = KingWorld.player("iron_guard_ally", 13000);
        PlayerTeam team = Game.server().m_129896_().m_83492_("iron_guard_team");
        Game.server().m_129896_().m_6546_(player.m_6302_(), team);
        Game.server().m_129896_().m_6546_(ally.m_6302_(), team);
        float[] seen = new float[1];
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, LivingHurtEvent.class, e -> {
            if (e.getEntity() == player) seen[0] = e.getAmount();
        });
        Game.tick(10);
        assertNotNull(player.m_21051_(Attributes.f_22284_).m_22111_(RESONANCE));
        assertNotNull(ally.m_21051_(Attributes.f_22284_).m_22111_(RESONANCE));
        // With resonance but no stance, this hit arrives at the full 10.
        assertEquals(10.0F, hurt(player, player.m_269291_().m_269264_(), seen), 1e-4);

        Items.f_42740_.m_7203_(player.m_9236_(), player, InteractionHand.OFF_HAND);
        Game.tick(10);
        assertNotNull(player.m_21051_(Attributes.f_22278_).m_22111_(STANCE));
        // In the stance the same hit drops by 15%, from 10 to 8.5. Ending the use removes the
        // stance modifier again.
        assertEquals(8.5F, hurt(player, player.m_269291_().m_269264_(), seen), 1e-4);
        player.m_21253_();
        Game.tick(10);
        assertNull(player.m_21051_(Attributes.f_22278_).m_22111_(STANCE));
        // With four pieces on, only 3.0 of a 10-point hit from this source gets through. After the
        // helmet comes off, resonance is gone from both players and the same hit arrives at 10.
        assertEquals(3.0F, hurt(player, player.m_269291_().m_269387_(), seen), 1e-4);

        player.m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
        Game.tick(10);
        assertNull(ally.m_21051_(Attributes.f_22284_).m_22111_(RESONANCE));
        assertNull(player.m_21051_(Attributes.f_22284_).m_22111_(RESONANCE));
        assertEquals(10.0F, hurt(player, player.m_269291_().m_269387_(), seen), 1e-4);
        // Removing the team keeps the shared scoreboard free of it for later tests.
        Game.server().m_129896_().m_83475_(team);
    }
}
