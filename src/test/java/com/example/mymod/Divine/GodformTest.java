/*
 * Shared godform setup and damage probing for the divine-set tests, plus the Godform tests
 * themselves. godform() dresses a fresh player in all four pieces. Putting one piece on a tick
 * earlier chooses the apotheosis path. hurtAmount() reads the damage that reached the
 * lowest-priority LivingHurtEvent listener. It retries while Crumbling Future cancels hits. The
 * tests cover the Unbreakable tag while godified, regeneration, damage reduction and its cap,
 * suppression, path perks and Divine Grace. Other test classes call godform and hurtAmount, and
 * share the static HURTS list through them.
 */
package com.example.mymod.Divine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Game;
import com.example.mymod.ModDamageSources;
import com.example.mymod.MyMod;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import org.junit.jupiter.api.Test;

/** J41: Divine set Godform: the four pieces, regeneration, damage reduction, suppression, path perks, Divine Grace. */
class GodformTest {
    /**
     * Static and shared by every caller of hurtAmount; hurtAmount clears it before each attempt.
     */
    private static final List<Object[]> HURTS = new ArrayList<>();

    static {
        // Registered at LOWEST priority without receiving cancelled events. So it records the
        // entity and amount only after all other handlers have run, and records nothing for a
        // cancelled hit.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, LivingHurtEvent.class,
                e -> HURTS.add(new Object[] {e.getEntity(), e.getAmount()}));
    }

    static ServerPlayer godform(String name, double x) {
        return godform(name, x, null);
    }

    /** A player in the four divine pieces; the piece put on a tick before the others, if any, earns its apotheosis path. */
    static ServerPlayer godform(String name, double x, EquipmentSlot first) {
        ServerPlayer p = Game.newPlayer(name);
        p.m_6034_(x, 100, 0);
        Map<EquipmentSlot, Item> pieces = Map.of(EquipmentSlot.HEAD, MyMod.WATCHER_HELMET.get(),
                EquipmentSlot.CHEST, MyMod.AZURE_COMMAND_CHESTPLATE.get(),
                EquipmentSlot.LEGS, MyMod.WHITE_ASH.get(), EquipmentSlot.FEET, MyMod.DIVINE_BOOTS.get());
        // The first piece gets its own tick before the rest. Without a first piece, all four go on
        // in the same tick.
        if (first != null) {
            p.m_8061_(first, new ItemStack(pieces.get(first)));
            Game.tick(1);
        }
        pieces.forEach((slot, item) -> {
            if (slot != first) p.m_8061_(slot, new ItemStack(item));
        });
        Game.tick(1);
        return p;
    }

    /** The amount the hurt pipeline carried on after the mod's LivingHurtEvent handlers (retries hits the Watcher Helmet's Crumbling Future cancels). */
    static float hurtAmount(ServerPlayer p, float damage) {
        // Uses the m_269264_ damage source.
        return hurtAmount(p, p.m_269291_().m_269264_(), damage);
    }

    static float hurtAmount(ServerPlayer p, DamageSource source, float damage) {
        for (int i = 0; i < 40; i++) {
            HURTS.clear();
            // Resets CrumblingFutureLayers, f_19802_ and health before every attempt, so each try
            // starts from the same state.
            p.getPersistentData().m_128405_("CrumblingFutureLayers", 0);
            p.f_19802_ = 0;
            p.m_21153_(p.m_21233_());
            p.m_6469_(source, damage);
            // Only an event for this player counts. If HURTS holds no entry for p, the hit was
            // cancelled and the loop tries again, up to 40 times.
            for (Object[] h : HURTS) if (h[0] == p) return (float) h[1];
        }
        throw new AssertionError("every hit was canceled");
    }

    @Test
    void fullSetGodifiesRegeneratesAndReducesDamage() {
        ServerPlayer p = godform("godform", 3000);
        assertTrue(GodformHandler.isGodified(p));
        // Godform marks the worn helmet with the Unbreakable tag; the tag is removed once the
        // helmet is taken off.
        assertTrue(p.m_6844_(EquipmentSlot.HEAD).m_41783_().m_128471_("Unbreakable"));

        p.m_21153_(10.0F);
        Game.tick(20);
        // Health goes from 10 to at least 12 in 20 ticks.
        assertTrue(p.m_21223_() >= 12.0F, "godform heals 2 every 20 ticks: " + p.m_21223_());

        // Worked: 10 × 0.2 = 2 from godform, then × 0.9 = 1.8 from the chestplate's grounded cut.
        assertEquals(1.8F, hurtAmount(p, 10.0F), 1.0E-4F); // 20% and the chestplate's 10% off while grounded
        p.m_150110_().f_35935_ = true;
        assertEquals(5.0F, hurtAmount(p, 100.0F), 1.0E-4F); // capped at 5 (flying: no chestplate reduction)
        p.m_150110_().f_35935_ = false;

        // After suppression for 100, only the chestplate's cut is left: 10 arrives as 9.
        assertTrue(GodformSuppressionHandler.suppressIfGodform(p, 100));
        assertEquals(9.0F, hurtAmount(p, 10.0F), 1.0E-4F);
        assertEquals(10.0F, hurtAmount(p, p.m_269291_().m_269079_(ModDamageSources.CELESTIAL_JUDGMENT), 10.0F), 1.0E-4F,
                "celestial judgment is never reduced");

        ItemStack helmet = p.m_6844_(EquipmentSlot.HEAD);
        p.m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
        p.m_150109_().f_35974_.set(9, helmet); // taken off into the inventory
        Game.tick(1);
        assertFalse(GodformHandler.isGodified(p));
        assertFalse(helmet.m_41783_().m_128441_("Unbreakable"));
        Game.server().m_6846_().m_11286_(p);
    }

    @Test
    void aPieceThrownOutOfTheInventoryIsNoLongerUnbreakable() {
        ServerPlayer p = godform("godform_toss", 3050);
        ItemStack legs = p.m_6844_(EquipmentSlot.LEGS);
        p.m_8061_(EquipmentSlot.LEGS, ItemStack.f_41583_);
        ItemEntity thrown = p.m_36176_(legs, true); // dragged out of the inventory screen
        Game.tick(1);
        // The thrown stack lives in an ItemEntity, and after one tick it must have lost the
        // Unbreakable tag.
        assertFalse(thrown.m_32055_().m_41783_().m_128441_("Unbreakable"));
        thrown.m_146870_();
        Game.server().m_6846_().m_11286_(p);
    }

    @Test
    void pathPerksAndDivineGrace() {
        ServerPlayer rejected = godform("godform-path", 3100, EquipmentSlot.LEGS); // the White Ash first: this world rejects
        // Putting the White Ash on first gives an attribute value of 1.0 on f_22278_.
        assertEquals(1.0, rejected.m_21133_(Attributes.f_22278_), 1.0E-9); // Perfect Body: knockback immunity

        ServerPlayer p = godform("godform-watcher", 3150, EquipmentSlot.HEAD); // Divine Grace is the watcher's path
        int before = p.f_36079_;
        for (int i = 0; i < 100; i++) {
            p.m_9236_().m_7967_(new ExperienceOrb(p.m_9236_(), p.m_20185_(), p.m_20186_(), p.m_20189_(), 1));
            Game.tick(1);
        }
        Game.tick(5);
        int gained = p.f_36079_ - before;
        // Each of the 100 orbs is worth 1, and a tenfold orb adds 9 more. For example, 3 tenfold
        // orbs give 97 + 30 = 127, and 127 - 100 = 27 is a multiple of 9. Five more ticks let the
        // last orbs be collected.
        assertTrue(gained > 100 && (gained - 100) % 9 == 0, "Divine Grace turns some orbs into tenfold ones: " + gained);

        ServerPlayer divine = godform("godform-divine", 3200, EquipmentSlot.FEET);
        // The food level is set to 3; after the next tick, the divine path is expected to have it
        // back at 20.
        divine.m_36324_().m_38705_(3);
        ServerPlayer azure = godform("godform-azure", 3300, EquipmentSlot.CHEST);
        Game.tick(1);
        assertEquals(20, divine.m_36324_().m_38702_(), "Mother's Nourishment keeps the godform fed");
        // With the chestplate put on first, flying speed is 0.15; the divine path keeps 0.05.
        assertEquals(0.15F, azure.m_150110_().m_35942_(), 1.0E-6F, "the azure path flies faster");
        assertEquals(0.05F, divine.m_150110_().m_35942_(), 1.0E-6F);
        for (ServerPlayer q : new ServerPlayer[] {rejected, p, divine, azure}) Game.server().m_6846_().m_11286_(q);
    }
}
