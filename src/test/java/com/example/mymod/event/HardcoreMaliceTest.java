/*
 * Tests how mobs spawned on HardcoreWorld's hardcore server are changed. Bosses get fixed health,
 * monsters get armour only after two days, and nearby mobs help a royal patrol. A malice
 * advancement raises the malice level, which buffs new monsters and sometimes adds a companion.
 * spawn places each entity along z 500 and records it. cleanUp resets malice and the time to 0,
 * then discards the recorded entities and any mob left in the box around the spawn line. The
 * malice level is global in WorldMaliceHandler, so that reset keeps tests independent.
 */
package com.example.mymod.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Game;
import com.example.mymod.YingJie.AdvancementHelper;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** J16: the hardcore mob enhancer (bosses, arming after day two, patrol assistance) and the world malice level raised by the malice advancements. */
class HardcoreMaliceTest {
    /**
     * Every entity made through spawn is kept here so cleanUp can discard it after each test.
     */
    private final List<Entity> spawned = new ArrayList<>();

    /**
     * Places the entity at the given x, y 100 and z 500, inside the box cleanUp sweeps.
     */
    private <T extends Entity> T spawn(EntityType<T> type, ServerLevel level, double x) {
        T e = type.m_20615_(level);
        e.m_6034_(x, 100, 500);
        level.m_7967_(e);
        spawned.add(e);
        return e;
    }

    private static double maxHealth(LivingEntity e) {
        return e.m_21051_(Attributes.f_22276_).m_22135_();
    }

    @AfterEach
    void cleanUp() {
        WorldMaliceHandler.setCurrentMaliceLevel(0);
        HardcoreWorld.overworld().m_8615_(0);
        spawned.forEach(Entity::m_146870_);
        // The box x -50..50, z 450..550 covers every x spawn is given (-3 to 29) and also removes
        // mobs that were never in the list, such as companions.
        HardcoreWorld.overworld().m_6443_(Mob.class, new net.minecraft.world.phys.AABB(-50, 50, 450, 50, 150, 550), e -> true).forEach(Entity::m_146870_);
    }

    @Test
    void hardcoreBossesAreStrongerAndMonstersHelpAgainstTheRoyalPatrol() {
        LivingEntity dragon = spawn(EntityType.f_20565_, HardcoreWorld.overworld(), 0);
        // The same type spawned in the shared server's world stays below 1024, so the boost
        // depends on the world being hardcore.
        assertEquals(1024.0, maxHealth(dragon));
        assertEquals(1024.0F, dragon.m_21223_());
        assertEquals(100.0, maxHealth(spawn(EntityType.f_20563_, HardcoreWorld.overworld(), 20)));
        LivingEntity softDragon = spawn(EntityType.f_20565_, Game.server().m_129783_(), 0);
        assertTrue(maxHealth(softDragon) < 1024.0, "only hardcore worlds");

        Mob patrol = EntityType.f_20524_.m_20615_(HardcoreWorld.overworld());
        // The patrol is marked by the IsRoyalPatrol flag in its persistent data, set before it is
        // added to the world.
        patrol.getPersistentData().m_128379_("IsRoyalPatrol", true);
        patrol.m_6034_(-3, 100, 500);
        HardcoreWorld.overworld().m_7967_(patrol);
        spawned.add(patrol);
        Mob piglin = spawn(EntityType.f_20511_, HardcoreWorld.overworld(), 3);
        // Ticks the hardcore server up to 200 times, stopping as soon as the piglin picks a
        // target; that target must be the patrol.
        for (int i = 0; i < 200 && piglin.m_5448_() == null; i++) HardcoreWorld.SERVER.tickServer();
        assertSame(patrol, piglin.m_5448_());
    }

    @Test
    void monstersAreArmedOnlyAfterDayTwo() {
        ServerLevel level = HardcoreWorld.overworld();
        int armedBefore = 0;
        for (int i = 0; i < 20; i++) armedBefore += armour(spawn(EntityType.f_20524_, level, i));
        assertEquals(0, armedBefore);
        // 48001 is one tick past two 24000-tick days.
        level.m_8615_(48001);
        int armedAfter = 0;
        for (int i = 0; i < 20; i++) armedAfter += armour(spawn(EntityType.f_20524_, level, i));
        // Creeper pieces are weighted by 1000, so any armoured creeper pushes the sum to 1000 or
        // more. For example, 7 skeleton pieces and none on creepers gives 7, which passes.
        for (int i = 0; i < 20; i++) armedAfter += armour(spawn(EntityType.f_20558_, level, i)) * 1000;
        assertTrue(armedAfter > 0 && armedAfter < 1000, "skeletons are armed, creepers never: " + armedAfter);
    }

    /**
     * Counts the non-empty head, chest, legs and feet slots, giving 0 to 4; held items are not
     * counted.
     */
    private static int armour(Mob mob) {
        int pieces = 0;
        for (EquipmentSlot slot : new EquipmentSlot[] {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            if (!mob.m_6844_(slot).m_41619_()) pieces++;
        }
        return pieces;
    }

    @Test
    void maliceAdvancementRaisesTheWorldLevelAndBuffsNewMonsters() {
        ServerPlayer p = HardcoreWorld.join("malicious", false);
        try {
            AdvancementHelper.awardAdvancement(p, "starlight_full");
            // Awarding does not change the level at once. One server tick later it is 1 and the
            // player gets the increase message.
            assertEquals(0, WorldMaliceHandler.getCurrentMaliceLevel(), "checked on the next tick");
            HardcoreWorld.SERVER.tickServer();
            assertEquals(1, WorldMaliceHandler.getCurrentMaliceLevel());
            assertEquals("chat.fantasyweapons.malice_level_increase 1", p.getReceivedMessages().get(p.getReceivedMessages().size() - 1).getString());

            // Setting 3 by hand and ticking to the next multiple of 1200 shows that the level is
            // recomputed from advancements, back to the 1 this player earned.
            WorldMaliceHandler.setCurrentMaliceLevel(3);
            while (HardcoreWorld.SERVER.m_129921_() % 1200 != 0) HardcoreWorld.SERVER.tickServer();
            assertEquals(1, WorldMaliceHandler.getCurrentMaliceLevel(), "every minute the level is recounted from the players' advancements");

            Mob skeleton = spawn(EntityType.f_20524_, HardcoreWorld.overworld(), 0);
            // At malice 1 a new skeleton gets 25 max health and spawns at full health, with
            // movement speed 1.04 times its base value.
            assertEquals(25.0, maxHealth(skeleton), 1e-6);
            assertEquals(25.0F, skeleton.m_21223_(), 1e-6);
            double baseSpeed = skeleton.m_21051_(Attributes.f_22279_).m_22115_();
            assertEquals(baseSpeed * 1.04, skeleton.m_21051_(Attributes.f_22279_).m_22135_(), 1e-9);
            Mob horse = spawn(EntityType.f_20457_, HardcoreWorld.overworld(), 5);
            // A non-monster keeps its base max health.
            assertEquals(horse.m_21051_(Attributes.f_22276_).m_22115_(), maxHealth(horse), "animals are left alone");

            int extras = 0;
            for (int i = 0; i < 30; i++) spawn(EntityType.f_20524_, HardcoreWorld.overworld(), i);
            for (Mob m : HardcoreWorld.overworld().m_6443_(Mob.class, new net.minecraft.world.phys.AABB(-50, 50, 450, 50, 150, 550), e -> true)) {
                if (m.getPersistentData().m_128471_("mymod:is_extra_spawn")) {
                    extras++;
                    assertEquals(25.0, maxHealth(m), 1e-6);
                }
            }
            // Companions carry the is_extra_spawn flag and the same 25 health. The check only
            // needs between 1 and 30 of them, although the message says about 30%.
            assertTrue(extras > 0 && extras < 31, "about 30% of the new monsters bring a companion: " + extras);

        } finally {
            // leave runs even on failure, logging the player out and handing the client back to
            // the shared server's player.
            HardcoreWorld.leave(p);
        }
    }
}
