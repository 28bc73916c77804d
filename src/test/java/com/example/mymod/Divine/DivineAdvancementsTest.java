/*
 * Checks the advancements earned by divine-set wearers. Some come from death: final_line_of_code
 * for a godified player, and imperfect_immortality for a non-godified White Ash wearer. Others
 * come from equipment: star_appearance when flying in the boots and chestplate, and
 * god_does_not_reflect when a Mirror Shield is added to the Watcher Helmet.
 * who_watches_the_watcher comes from a last Crumbling Future layer, and endless_nightfall from
 * repeated midnight rewinds. dieByHits forces deaths, and the night test drives the level clock
 * directly and restores it afterwards.
 */
package com.example.mymod.Divine;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Game;
import com.example.mymod.MyMod;
import com.example.mymod.YingJie.AdvancementHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** J46: Divine advancements: final_line_of_code, star_appearance, imperfect_immortality, god_does_not_reflect, who_watches_the_watcher, endless_nightfall. */
class DivineAdvancementsTest {
    /**
     * Sets health to 1 and hits for 50, again and again until m_6084_() no longer holds. The loop
     * is needed because the divine pieces can cancel or absorb hits. It stops after 200 tries so
     * that a player who never dies fails the assert instead of hanging the test.
     */
    private static void dieByHits(ServerPlayer p) {
        for (int i = 0; i < 200 && p.m_6084_(); i++) {
            // f_19802_ is cleared before every hit, as hurtAmount in GodformTest also does.
            p.f_19802_ = 0;
            p.m_21153_(1.0F);
            p.m_6469_(p.m_269291_().m_269264_(), 50.0F);
        }
        assertFalse(p.m_6084_());
    }

    @Test
    void equipmentAndDeathAdvancements() {
        ServerPlayer god = GodformTest.godform("adv-final-line", 4200);
        dieByHits(god);
        assertTrue(AdvancementHelper.hasAdvancement(god, "final_line_of_code"));
        assertFalse(AdvancementHelper.hasAdvancement(god, "imperfect_immortality"), "not while godified");

        ServerPlayer ash = Game.newPlayer("adv-imperfect");
        ash.m_8061_(EquipmentSlot.LEGS, new ItemStack(MyMod.WHITE_ASH.get()));
        dieByHits(ash);
        assertTrue(AdvancementHelper.hasAdvancement(ash, "imperfect_immortality"));

        ServerPlayer star = Game.newPlayer("adv-star");
        star.m_8061_(EquipmentSlot.FEET, new ItemStack(MyMod.DIVINE_BOOTS.get()));
        star.m_8061_(EquipmentSlot.CHEST, new ItemStack(MyMod.AZURE_COMMAND_CHESTPLATE.get()));
        Game.tick(1);
        // The boots and chestplate together are not enough on their own; star_appearance only
        // comes once f_35935_ is set.
        assertFalse(AdvancementHelper.hasAdvancement(star, "star_appearance"));
        star.m_150110_().f_35935_ = true;
        Game.tick(1);
        assertTrue(AdvancementHelper.hasAdvancement(star, "star_appearance"));

        ServerPlayer mirror = WatcherHelmetTest.watcher("adv-mirror", 4300.5);
        mirror.m_8061_(EquipmentSlot.OFFHAND, new ItemStack(MyMod.MIRROR_SHIELD.get()));
        Game.tick(1);
        assertTrue(AdvancementHelper.hasAdvancement(mirror, "god_does_not_reflect"));

        // One Crumbling Future layer and 2 health, so the first 10-damage hit is cancelled by the
        // layer and a later one would kill. The loop stops as soon as the advancement appears or
        // the player dies, and gives up after 50 tries.
        mirror.getPersistentData().m_128405_("CrumblingFutureLayers", 1);
        mirror.m_21153_(2.0F);
        for (int i = 0; i < 50 && !AdvancementHelper.hasAdvancement(mirror, "who_watches_the_watcher") && mirror.m_6084_(); i++) {
            mirror.f_19802_ = 0;
            mirror.m_6469_(mirror.m_269291_().m_269264_(), 10.0F); // lethal each time: Crumbling Future, then the hit that would kill
        }
        assertTrue(AdvancementHelper.hasAdvancement(mirror, "who_watches_the_watcher"));
        for (ServerPlayer p : new ServerPlayer[] {god, ash, star, mirror}) Game.server().m_6846_().m_11286_(p);
    }

    @Test
    void endlessNightfallAfterThreeMidnightRewinds() {
        ServerPlayer p = WatcherHelmetTest.watcher("adv-nightfall", 4400.5);
        ServerLevel level = p.m_284548_();
        // The starting day time is saved so the finally block can restore it for the other tests.
        long start = level.m_46468_();
        try {
            for (int i = 0; i < 300 && !AdvancementHelper.hasAdvancement(p, "endless_nightfall"); i++) {
                long now = level.m_46468_();
                // Moves the clock to tick 22999 of the current 24000-tick day, one tick before
                // 23000. For example, now 50000 gives 50000 - 2000 + 22999 = 70999. Doing this
                // before each tick gives the helmet a chance to rewind; the loop stops after 300
                // ticks or when the advancement appears.
                level.m_8615_(now - now % 24000L + 22999L);
                Game.tick(1);
            }
            assertTrue(AdvancementHelper.hasAdvancement(p, "endless_nightfall"));
            // If the last tick had not been rewound, the time would have reached 23000 or more
            // within the day.
            assertTrue(level.m_46468_() % 24000L < 23000L, "the night was rewound");
        } finally {
            level.m_8615_(start);
            Game.server().m_6846_().m_11286_(p);
        }
    }
}
