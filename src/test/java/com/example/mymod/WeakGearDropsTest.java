/*
 * Checks gear drops by killing batches of 1500 freshly spawned mobs at separate x positions and
 * gathering the item entities left in a box around that spot. The first test kills one entity type
 * with a source built from a player and expects a non-empty list made only of the listed gear. The
 * second expects nothing in two cases: when that type dies from a source built from the mob
 * itself, and when another type dies to the player.
 */
package com.example.mymod;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.registries.RegistryObject;
import org.junit.jupiter.api.Test;

/** J07: monsters a player kills sometimes drop adventurer and legendary gear (WeakGearDropsHandler). */
class WeakGearDropsTest {
    /**
     * Resolves each registered gear object to its Item once. Because containsAll must accept every
     * drop, any ordinary loot dropped by the mob would also fail the first test.
     */
    private static final Set<Item> GEAR = Stream.of(MyMod.TRAVELER_BOOTS, MyMod.PATHFINDER_HELMET, MyMod.MAMAS_DRY_FOOD_BAG,
            MyMod.UNYIELDING_CHESTPLATE, MyMod.INCENDIARY_AXE, MyMod.EAGLE_EYE_HELMET, MyMod.STRONG_SAILOR_HELMET,
            MyMod.BERSERKER_HELMET, MyMod.LAVA_WALKER_BOOTS, MyMod.CAT_KING_BOOTS, MyMod.SAND_WYRM_BOOTS,
            MyMod.STAGGERING_LEGGINGS, MyMod.ZHOU_SHUREN_LEGGINGS, MyMod.STEADY_STEP_LEGGINGS, MyMod.SOUL_DRAIN_SWORD,
            MyMod.ARMOR_BREAKER_AXE, MyMod.IRON_PLATE_SHIELD, MyMod.LOST_RUNE_TABLET, MyMod.LAZING_LEGGINGS,
            MyMod.INTER_CHESTPLATE, MyMod.GIANT_BUTCHER_CHESTPLATE, MyMod.PHANTOM_CLOAK, MyMod.PALADIN, MyMod.Ochokochi,
            MyMod.GOLDEN_RUSH, MyMod.THE_SILENCE, MyMod.CUSTOM_SWORD, MyMod.CELESTIA_DOWNFALL, MyMod.SUPER_LIGHT,
            MyMod.AVALON_PURIFICATION_MATRIX, MyMod.GUARDIAN_CHARM, MyMod.TIME_SHIELD, MyMod.VOID_WALKER,
            MyMod.REBIRTH_SWORD, MyMod.MIRROR_SHIELD, MyMod.THUNDER_TRIDENT, MyMod.YING_JIE)
            .map(RegistryObject::get).collect(java.util.stream.Collectors.toSet());

    /** Kills {@code count} fresh mobs at x with the given damage and returns the items dropped there (discarding them). */
    private static List<Item> killAndCollect(EntityType<? extends LivingEntity> type, double x,
                                             Function<LivingEntity, DamageSource> source, int count) {
        // All kills happen in the same server level, with no ticks passing between spawn and hit.
        ServerLevel level = Game.server().m_129783_();
        for (int i = 0; i < count; i++) {
            LivingEntity mob = type.m_20615_(level);
            mob.m_6034_(x, 64, 0);
            level.m_7967_(mob);
            // A hit of 1000 is meant to finish each mob. The check after it fails the test at once
            // if one remains, since that mob would never drop anything.
            mob.m_6469_(source.apply(mob), 1000.0F);
            assertFalse(mob.m_6084_());
        }
        // The box spans x plus or minus 2, y 60 to 70 and z plus or minus 2 around the spawn point
        // at y 64, so it gathers only this batch. The found entities are then discarded so a later
        // batch at the same spot starts from nothing.
        List<ItemEntity> drops = level.m_45976_(ItemEntity.class, new AABB(x - 2, 60, -2, x + 2, 70, 2));
        drops.forEach(ItemEntity::m_146870_);
        return drops.stream().map(d -> d.m_32055_().m_41720_()).toList();
    }

    @Test
    void monstersKilledByAPlayerDropGear() {
        ServerPlayer hunter = Game.newPlayer("gear_hunter");
        // 1500 kills keep a rare drop chance from leaving the list empty. The source comes from
        // the hunter, so each death counts as a player kill.
        List<Item> drops = killAndCollect(EntityType.f_20523_, 3100, m -> hunter.m_269291_().m_269075_(hunter), 1500);
        assertFalse(drops.isEmpty());
        assertTrue(GEAR.containsAll(drops), drops.toString());
    }

    @Test
    void noGearWithoutAPlayerKillOrFromAnimals() {
        ServerPlayer hunter = Game.newPlayer("gear_hunter_animals");
        // Same type and same count, but the source comes from the mob's own damage sources and not
        // the hunter, so no gear is expected.
        assertTrue(killAndCollect(EntityType.f_20523_, 3200, m -> m.m_269291_().m_269264_(), 1500).isEmpty());
        // A different type killed by the hunter must also drop nothing. A fresh x keeps the
        // earlier batches out of the box.
        assertTrue(killAndCollect(EntityType.f_20550_, 3300, m -> hunter.m_269291_().m_269075_(hunter), 1500).isEmpty());
    }
}
