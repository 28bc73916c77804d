/*
 * Tests the Guardian Charm by using it from a hand and then hitting the player. use returns the
 * interaction result and lastMessage reads the newest chat line. The state is checked through the
 * player's GuardianStatus flag, an attribute and several effects. Activation turns the state on,
 * and monster hits are counted until the fifth is punished. A lethal hit is absorbed once, which
 * clears the state and writes a cooldown into the charm's tag. The other tests cover a refused
 * second use, buying off the cooldown with experience, and the cooldown landing on an offhand
 * charm.
 */
package com.example.mymod.charm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Game;
import com.example.mymod.MyMod;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** J39: Guardian Charm: activate, guardian state, guardian save. */
class GuardianCharmTest {
    private static InteractionResult use(ServerPlayer player) {
        return player.m_21205_().m_41682_(player.m_9236_(), player, InteractionHand.MAIN_HAND).m_19089_();
    }

    /**
     * Reads the last received message, so it must follow right after the use whose reply it
     * checks; an empty message list would throw.
     */
    private static String lastMessage(ServerPlayer player) {
        var messages = player.getReceivedMessages();
        return messages.get(messages.size() - 1).getString();
    }

    @Test
    void guardianStateStrengthensWardsOffMonstersAndSavesFromDeathOnce() {
        ServerPlayer player = Game.newPlayer("guardian");
        player.m_6034_(41800, 64, 0);
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(MyMod.GUARDIAN_CHARM.get()));
        assertEquals(InteractionResult.SUCCESS, use(player));
        assertEquals("守護之誓已激活", lastMessage(player));
        assertTrue(player.getPersistentData().m_128471_("GuardianStatus"));
        // The attribute reads 2.0 while the state is on and 0.0 after the save, as the end of the
        // test asserts.
        assertEquals(2.0, player.m_21133_(Attributes.f_22284_), 1e-9);
        // An effect applied for 200 ticks and then found absent shows that the state blocks it.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 200, 0));
        assertFalse(player.m_21023_(MobEffects.f_19597_));

        Skeleton skeleton = EntityType.f_20524_.m_20615_(player.m_9236_());
        skeleton.m_21557_(true);
        skeleton.m_6034_(player.m_20185_() + 1, player.m_20186_(), player.m_20189_());
        player.m_9236_().m_7967_(skeleton);
        // Each of the five 2-point hits from the skeleton first sets f_19802_ to 0; the skeleton
        // stays at 20 until the fifth hit takes it to 15.
        for (int hit = 1; hit <= 5; hit++) {
            player.f_19802_ = 0;
            player.m_6469_(player.m_269291_().m_269333_(skeleton), 2f);
            assertEquals(hit < 5 ? 20f : 15f, skeleton.m_21223_(), "hit " + hit); // the fifth hit is punished
        }
        assertTrue(skeleton.m_21023_(MobEffects.f_19613_));
        // Amplifier 1 is level II of the effect given to the punished skeleton.
        assertEquals(1, skeleton.m_21124_(MobEffects.f_19597_).m_19564_());

        player.f_19802_ = 0;
        player.m_6469_(player.m_269291_().m_269425_(), 100f); // lethal: the charm takes it instead
        assertTrue(player.m_6084_());
        // Amplifiers 3 and 4 are levels IV and V of the effects granted by the save.
        assertEquals(3, player.m_21124_(MobEffects.f_19606_).m_19564_());
        assertEquals(4, player.m_21124_(MobEffects.f_19617_).m_19564_());
        assertFalse(player.getPersistentData().m_128441_("GuardianStatus"));
        assertEquals(0.0, player.m_21133_(Attributes.f_22284_), 1e-9);
        // The key joins the level's id with _Cooldown, so the cooldown is stored per level in the
        // charm's tag.
        String cooldownKey = player.m_9236_().m_46472_().m_135782_() + "_Cooldown";
        // The stored value is the level's reading at the save plus 20000, an end point rather than
        // a countdown.
        assertEquals(player.m_9236_().m_46467_() + 20_000L, player.m_21205_().m_41783_().m_128454_(cooldownKey));
        skeleton.m_146870_();
    }

    @Test
    void cooldownCanBeBoughtOffWithExperience() {
        ServerPlayer player = Game.newPlayer("guardian_rules");
        player.m_6034_(41900, 64, 0);
        ItemStack charm = new ItemStack(MyMod.GUARDIAN_CHARM.get());
        player.m_21008_(InteractionHand.MAIN_HAND, charm);
        use(player);
        // A second use while the flag is still set fails with the already-active message.
        assertEquals(InteractionResult.FAIL, use(player));
        assertEquals("你已經處於守護狀態", lastMessage(player));

        player.f_19802_ = 0;
        player.m_6469_(player.m_269291_().m_269425_(), 100f);
        assertEquals(InteractionResult.FAIL, use(player)); // 20000 ticks left: 1000 experience needed
        assertEquals("經驗值不足，需要 1000 點經驗", lastMessage(player));
        // Granting 1200 covers the 1000 asked, so the use succeeds and 200 is left in f_36079_.
        player.m_6756_(1200);
        assertEquals(InteractionResult.SUCCESS, use(player));
        assertEquals(200, player.f_36079_);
        assertTrue(player.getPersistentData().m_128471_("GuardianStatus"));
    }

    @Test
    void aCharmUsedFromTheOffhandTakesItsCooldown() {
        ServerPlayer player = Game.newPlayer("guardian_offhand");
        player.m_6034_(42000, 64, 0);
        player.m_21008_(InteractionHand.OFF_HAND, new ItemStack(MyMod.GUARDIAN_CHARM.get()));
        // The charm is used from OFF_HAND and later read from the offhand, which checks that the
        // save writes the cooldown to the charm in the hand it was used from.
        player.m_21206_().m_41682_(player.m_9236_(), player, InteractionHand.OFF_HAND);
        player.f_19802_ = 0;
        player.m_6469_(player.m_269291_().m_269425_(), 100f);
        String cooldownKey = player.m_9236_().m_46472_().m_135782_() + "_Cooldown";
        assertEquals(player.m_9236_().m_46467_() + 20_000L, player.m_21206_().m_41783_().m_128454_(cooldownKey));
    }
}
