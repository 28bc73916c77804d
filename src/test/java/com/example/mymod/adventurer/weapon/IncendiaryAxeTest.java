/*
 * Checks that the axe's 45% bonus depends on the target burning. The same 10-point hit is made on
 * two skeletons, one of them set burning and one not. A later 4-point hit, made with a vanilla
 * item in the main hand, must then add nothing extra.
 */
package com.example.mymod.adventurer.weapon;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.example.mymod.Game;
import com.example.mymod.MyMod;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** J22: Incendiary Axe: hits on a burning target deal 45% more damage. */
class IncendiaryAxeTest {
    @Test
    void burningTargetsTakeBonusDamage() {
        ServerPlayer player = Game.newPlayer("incendiary");
        player.m_6034_(22300, 64, 0);
        player.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(MyMod.INCENDIARY_AXE.get()));
        ServerLevel level = (ServerLevel) player.m_9236_();
        Skeleton burning = EntityType.f_20524_.m_20615_(level);
        Skeleton cold = EntityType.f_20524_.m_20615_(level);
        burning.m_6034_(22302, 64, 0);
        cold.m_6034_(22298, 64, 0);
        level.m_7967_(burning);
        level.m_7967_(cold);
        // Only this skeleton gets the burning call, so the two hits below differ in that one
        // respect.
        burning.m_20254_(5);

        burning.m_6469_(player.m_269291_().m_269075_(player), 10f);
        cold.m_6469_(player.m_269291_().m_269075_(player), 10f);
        // 10 raised by 45% is 14.5, so a skeleton starting at 20 should end at 5.5; the cold one
        // loses the plain 10.
        assertEquals(20f - 14.5f, burning.m_21223_(), 1e-4);
        assertEquals(10f, cold.m_21223_(), 1e-4);

        // Replacing the main-hand stack shows the bonus is tied to the held axe, not to the
        // target's state alone.
        player.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42386_));
        Game.tick(11);
        burning.m_6469_(player.m_269291_().m_269075_(player), 4f); // an iron axe: no bonus
        // The 4-point hit must cost exactly 4, taking 5.5 down to 1.5.
        assertEquals(20f - 14.5f - 4f, burning.m_21223_(), 1e-4);
        burning.m_146870_();
        cold.m_146870_();
    }
}
