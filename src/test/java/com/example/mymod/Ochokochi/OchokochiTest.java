package com.example.mymod.Ochokochi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Game;
import com.example.mymod.ModDamageSources;
import com.example.mymod.MyMod;
import com.example.mymod.playerdata.PlayerDataAccess;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import org.junit.jupiter.api.Test;

/** J32: Ochokochi: War Stomp phases, the DOT bank and its ochokochi_toll settlement, passives. */
class OchokochiTest {
    /**
     * The armour penalty modifier is looked up by this UUID to check when the charge phase applies
     * it and when it is removed.
     */
    private static final UUID ARMOR_PENALTY = UUID.fromString("a8a2d7a8-1b4a-4b2e-a141-3b7c8e9b9c1d");

    @Test
    void chargedWarStompBanksDamageAndSettlesItAsToll() {
        ServerPlayer player = Game.newPlayer("ochokochi");
        player.m_6034_(41000, 64, 0); // away from the other players: the shockwaves hit everyone around
        player.m_36324_().m_38705_(17); // no natural regeneration in the way
        // Collects every toll amount dealt to this player, so the first instalment can be checked
        // against the formula and the total against the health lost.
        List<Float> tolls = new ArrayList<>();
        MinecraftForge.EVENT_BUS.addListener((LivingDamageEvent e) -> {
            if (e.getEntity() == player && e.getSource().m_276093_(ModDamageSources.OCHOKOCHI_TOLL)) tolls.add(e.getAmount());
        });
        ItemStack axe = new ItemStack(MyMod.Ochokochi.get());
        player.m_21008_(InteractionHand.MAIN_HAND, axe);
        // CONSUME here only starts the charge. War Stomp is triggered by the release after 20
        // ticks.
        assertEquals(InteractionResult.CONSUME, axe.m_41682_(player.m_9236_(), player, InteractionHand.MAIN_HAND).m_19089_());
        Game.tick(20);
        player.m_21253_(); // release after a full second of charge
        assertTrue(OchokochiHandler.isWarStompActive(player));
        assertTrue(player.m_36335_().m_41519_(MyMod.Ochokochi.get()));

        Game.tick(1); // charge phase
        assertEquals(-6.0, player.m_21051_(Attributes.f_22284_).m_22111_(ARMOR_PENALTY).m_22218_());
        assertEquals(1.0, player.m_21133_(Attributes.f_22278_), 1e-9);
        // During the charge phase the hit is banked instead of taken: health stays at 20 and the
        // bank holds the full 10.
        player.m_6469_(player.m_269291_().m_269425_(), 10f);
        assertEquals(20f, player.m_21223_());
        assertEquals(10, player.getPersistentData().m_128451_("mymod.ochokochi_dot"));

        Skeleton skeleton = EntityType.f_20524_.m_20615_(player.m_9236_());
        skeleton.m_21557_(true);
        skeleton.m_6034_(player.m_20185_() + 1, player.m_20186_(), player.m_20189_());
        skeleton.m_21153_(5f);
        player.m_9236_().m_7967_(skeleton);
        Game.tick(9); // the shockwave at the half second: 4 + 20% of health kills it
        assertFalse(skeleton.m_6084_());
        // The skeleton kill adds one rage, which lowers every later toll by 0.75%.
        assertEquals(1, player.getPersistentData().m_128451_("mymod.ochokochi_rage"));

        // After 1 + 9 + 190 = 200 ticks (10 s), the charge and stomp phases have both ended.
        Game.tick(190); // 6 s charge + 4 s stomp are over: the bank starts settling
        assertFalse(OchokochiHandler.isWarStompActive(player));
        assertNull(player.m_21051_(Attributes.f_22284_).m_22111_(ARMOR_PENALTY));
        assertEquals(0.0, player.m_21133_(Attributes.f_22278_), 1e-9);
        Game.tick(130);
        assertFalse(tolls.isEmpty()); // every 10 ticks, a twelfth of the bank, less 10% and 0.75% per rage
        // 10 / 12 = 0.8333; times 0.9 gives 0.75; times (1 - 0.0075 x 1 rage) gives 0.744375.
        assertEquals(10f / 12f * 0.9f * (1f - 0.0075f), tolls.get(0), 1e-4);
        assertFalse(player.getPersistentData().m_128441_("mymod.ochokochi_dot_pending"));
        float dealt = (float) tolls.stream().mapToDouble(Float::doubleValue).sum();
        // Health must fall by exactly the sum of the tolls, so the bank is settled only through
        // the toll source.
        assertEquals(20f - dealt, player.m_21223_(), 1e-3);
    }

    @Test
    void rawMeatHungerImmunityAndUseRules() {
        ServerPlayer player = Game.newPlayer("ochokochi_rules");
        player.m_6034_(41100, 64, 0);
        ItemStack axe = new ItemStack(MyMod.Ochokochi.get());
        // Slot 5 is not a hand slot. The axe is carried but not held.
        player.m_150109_().m_6836_(5, axe);
        player.m_7292_(new MobEffectInstance(MobEffects.f_19612_, 200, 0));
        assertNull(player.m_21124_(MobEffects.f_19612_)); // carrying it: no hunger
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42579_));
        player.m_36324_().m_38705_(10);
        player.m_21205_().m_41682_(player.m_9236_(), player, InteractionHand.MAIN_HAND);
        Game.tick(32); // raw meat feeds the wild: Speed for 100 s
        assertEquals(2000, player.m_21124_(MobEffects.f_19596_).m_19557_());
        // The axe is taken out of slot 5 before it goes into the hand, so the same stack is never
        // in two places.
        player.m_150109_().m_6836_(5, ItemStack.f_41583_);
        player.m_21008_(InteractionHand.MAIN_HAND, axe);

        axe.m_41682_(player.m_9236_(), player, InteractionHand.MAIN_HAND);
        Game.tick(10);
        player.m_21253_(); // released too early: nothing happens
        assertFalse(OchokochiHandler.isWarStompActive(player));

        // attunement 6: War Stomp starts at once; a second use while it runs (and on cooldown) fails
        PlayerDataAccess.update(player, d -> d.setConceptAttunementLevel(ochokochi.CONCEPT_ENTRY_ID, 6), false);
        // At attunement 6, use returns CONSUME with the stomp already active, with no charge and
        // no release.
        assertEquals(InteractionResult.CONSUME, axe.m_41682_(player.m_9236_(), player, InteractionHand.MAIN_HAND).m_19089_());
        assertTrue(OchokochiHandler.isWarStompActive(player));
        assertNotNull(player.m_21124_(MobEffects.f_19617_)); // attunement 4: tidal absorption
        // A second use fails while the stomp runs and the item is on cooldown.
        assertEquals(InteractionResult.FAIL, axe.m_41682_(player.m_9236_(), player, InteractionHand.MAIN_HAND).m_19089_());
        Game.tick(1);
        assertNull(player.m_21051_(Attributes.f_22284_).m_22111_(ARMOR_PENALTY)); // attunement 6 skips the armour penalty
    }
}
