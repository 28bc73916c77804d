/*
 * Tests the soul counter the sword keeps in its item tag under "Souls". Each kill made with the
 * sword adds one. A count of 10 turns the next hit into a doubled hit that heals the wielder and
 * resets the count to zero. spawn creates and adds a fresh skeleton offset from the player for
 * every hit. souls reads the counter from the very stack the player was given.
 */
package com.example.mymod.adventurer.weapon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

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

/** J20: Soul Drain Sword: monster kills store souls; at 10 the next hit deals double damage, heals half and spends them. */
class SoulDrainSwordTest {
    private static Skeleton spawn(ServerPlayer player) {
        ServerLevel level = (ServerLevel) player.m_9236_();
        Skeleton mob = EntityType.f_20524_.m_20615_(level);
        mob.m_6034_(player.m_20185_() + 2, player.m_20186_(), player.m_20189_());
        level.m_7967_(mob);
        return mob;
    }

    /**
     * The check before the read returns 0 for a stack without a tag, so a sword that has never
     * killed counts as zero souls instead of failing.
     */
    private static int souls(ItemStack sword) {
        return sword.m_41782_() ? sword.m_41783_().m_128451_("Souls") : 0;
    }

    @Test
    void killsChargeSoulsAndTheFullChargeEmpowersOneHit() {
        ServerPlayer player = Game.newPlayer("soul_drain");
        player.m_6034_(22000, 64, 0);
        ItemStack sword = new ItemStack(MyMod.SOUL_DRAIN_SWORD.get());
        player.m_8061_(EquipmentSlot.MAINHAND, sword);
        // Ten 100-point hits, each asserted to leave its mob dead, raise the counter from 0 to
        // exactly the threshold of 10.
        for (int i = 0; i < 10; i++) {
            Skeleton mob = spawn(player);
            mob.m_6469_(player.m_269291_().m_269075_(player), 100f);
            assertFalse(mob.m_6084_());
        }
        assertEquals(10, souls(sword));

        // Setting the player to 10 health first makes the heal measurable: half of the doubled 8
        // is 4, giving 14.
        player.m_21153_(10f);
        Skeleton target = spawn(player);
        target.m_6469_(player.m_269291_().m_269075_(player), 4f);
        assertEquals(12f, target.m_21223_(), 1e-4); // 4 doubled to 8
        assertEquals(14f, player.m_21223_(), 1e-4); // healed half of 8
        assertEquals(0, souls(sword));

        // Health is read only after the wait, so the comparison reflects just the next hit.
        Game.tick(11);
        float health = player.m_21223_();
        target.m_6469_(player.m_269291_().m_269075_(player), 4f);
        assertEquals(8f, target.m_21223_(), 1e-4); // no souls: plain damage, no heal
        assertEquals(health, player.m_21223_(), 1e-4);
        target.m_146870_();
    }

    @Test
    void aKillByTheEmpoweredHitSpendsTheSoulsWithoutAddingOne() {
        ServerPlayer player = Game.newPlayer("soul_drain_kill");
        player.m_6034_(22100, 64, 0);
        ItemStack sword = new ItemStack(MyMod.SOUL_DRAIN_SWORD.get());
        // Writing 10 into the tag directly starts the sword fully charged without ten earlier
        // kills.
        sword.m_41784_().m_128405_("Souls", 10);
        player.m_8061_(EquipmentSlot.MAINHAND, sword);
        Skeleton mob = spawn(player);
        mob.m_6469_(player.m_269291_().m_269075_(player), 15f); // doubled: lethal
        assertFalse(mob.m_6084_());
        // 0 rather than 1 shows the lethal empowered hit did not add a soul for its own kill.
        assertEquals(0, souls(sword));

        // The variable sword still refers to the stack after it leaves the hand, so its counter
        // can be checked after the 100-point kill made with the vanilla item.
        player.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
        spawn(player).m_6469_(player.m_269291_().m_269075_(player), 100f); // a kill with another weapon
        assertEquals(0, souls(sword));
    }
}
