/*
 * Hits a skeleton with the axe and tracks its armour attribute, the stack count in its persistent
 * data and the damage dealt, then checks that the shred wears off in play and also across an
 * entity save and reload. The second test saves the mob's tag after two hits, removes the mob,
 * waits 100 ticks, and loads the tag into a fresh skeleton.
 */
package com.example.mymod.adventurer.weapon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.example.mymod.Game;
import com.example.mymod.MyMod;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** J21: Armor Breaker Axe: each hit shreds 2 armour (up to 3 stacks, 10 s); a target stripped bare takes +4 damage. */
class ArmorBreakerAxeTest {
    @Test
    void hitsStackArmourShredThatExpires() {
        ServerPlayer player = Game.newPlayer("armor_breaker");
        player.m_6034_(22200, 64, 0);
        player.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(MyMod.ARMOR_BREAKER_AXE.get()));
        ServerLevel level = (ServerLevel) player.m_9236_();
        Skeleton mob = EntityType.f_20524_.m_20615_(level);
        mob.m_6034_(22202, 64, 0);
        level.m_7967_(mob);
        // Health is raised to 100, so four hits of up to 9 cannot kill the mob.
        mob.m_21051_(Attributes.f_22276_).m_22100_(100.0);
        mob.m_21153_(100f);
        mob.m_21051_(Attributes.f_22284_).m_22100_(6.0);

        // Base armour 6 loses 2 a hit: 4, 2, 0, and the fourth hit stays at 0 because stacks cap
        // at 3.
        float[] armourAfter = {4f, 2f, 0f, 0f};
        for (int hit = 0; hit < 4; hit++) {
            float before = mob.m_21223_();
            mob.m_6469_(player.m_269291_().m_269075_(player), 5f);
            assertEquals(armourAfter[hit], mob.m_21133_(Attributes.f_22284_), 1e-6, "armour after hit " + (hit + 1));
            assertEquals(Math.min(3, hit + 1), mob.getPersistentData().m_128451_("fantasyweapons:armor_breaker_stacks"));
            // From the third hit on, armour is 0, so each hit deals the base 5 plus 4.
            if (hit >= 2) assertEquals(9f, before - mob.m_21223_(), 1e-4); // bare: 5 + 4
            Game.tick(11);
        }
        // The last hit came about 44 ticks in; 200 more carry it past the 10 s.
        Game.tick(200);
        assertEquals(6.0, mob.m_21133_(Attributes.f_22284_), 1e-6);
        assertFalse(mob.getPersistentData().m_128441_("fantasyweapons:armor_breaker_stacks"));
        mob.m_146870_();
    }

    @Test
    void shredSurvivesASaveAndReloadUntilItExpires() {
        ServerPlayer player = Game.newPlayer("armor_breaker_reload");
        player.m_6034_(22250, 64, 0);
        player.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(MyMod.ARMOR_BREAKER_AXE.get()));
        ServerLevel level = (ServerLevel) player.m_9236_();
        Skeleton mob = EntityType.f_20524_.m_20615_(level);
        mob.m_6034_(22252, 64, 0);
        level.m_7967_(mob);
        mob.m_21051_(Attributes.f_22284_).m_22100_(6.0);
        mob.m_6469_(player.m_269291_().m_269075_(player), 1f);
        Game.tick(11);
        mob.m_6469_(player.m_269291_().m_269075_(player), 1f);
        CompoundTag saved = mob.m_20240_(new CompoundTag());
        mob.m_146870_();

        Game.tick(100);
        Skeleton reloaded = EntityType.f_20524_.m_20615_(level);
        reloaded.m_20258_(saved);
        // Base armour is set again after loading, and the two stacks read back must still apply on
        // top: 6 minus 2 a stack gives 2.
        reloaded.m_21051_(Attributes.f_22284_).m_22100_(6.0);
        level.m_7967_(reloaded);
        assertEquals(2.0, reloaded.m_21133_(Attributes.f_22284_), 1e-6); // two stacks back on
        // The second hit landed 100 ticks before the reload, and 110 more make 210, past its 200
        // ticks.
        Game.tick(110);
        assertEquals(6.0, reloaded.m_21133_(Attributes.f_22284_), 1e-6); // and gone when the last hit's 10 s run out
        reloaded.m_146870_();
    }
}
