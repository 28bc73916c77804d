/*
 * Checks the Rebirth Sword's damage multipliers against undead and living targets, its per-type
 * pact kill counter and the progress tag on the stack. It also checks attunement-gated effects,
 * which the test sets through PlayerDataAccess.update: execution, healing on kill, sealing a pact
 * and the advancements. A sealed pact stops skeletons from targeting the player, and the sword's
 * food bonus works while it only sits in the inventory.
 */
package com.example.mymod.RebirthSword;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Game;
import com.example.mymod.MyMod;
import com.example.mymod.playerdata.PlayerDataAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Silverfish;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** J36: Rebirth Sword: undead scaling, pacts, execution, sustain, advancements. */
class RebirthSwordTest {
    private static ServerPlayer swordsman(String name, double x) {
        ServerPlayer player = Game.newPlayer(name);
        player.m_6034_(x, 64, 0);
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(MyMod.REBIRTH_SWORD.get()));
        return player;
    }

    /**
     * Spawns a skeleton one block east of the player, at the same height and in the same level.
     * Calls m_21557_(true) on it before adding it to the world.
     */
    private static Skeleton skeleton(ServerPlayer near) {
        Skeleton skeleton = EntityType.f_20524_.m_20615_(near.m_9236_());
        skeleton.m_21557_(true);
        skeleton.m_6034_(near.m_20185_() + 1, near.m_20186_(), near.m_20189_());
        near.m_9236_().m_7967_(skeleton);
        return skeleton;
    }

    /**
     * Zeroes f_19802_ on the target so repeated strikes in the same tick all land, then applies
     * player-attack damage from the player.
     */
    private static void strike(ServerPlayer player, LivingEntity target, float amount) {
        DamageSource attack = player.m_269291_().m_269075_(player);
        target.f_19802_ = 0;
        target.m_6469_(attack, amount);
    }

    /**
     * Looks the advancement up by path under the fantasyweapons namespace and reports whether this
     * player has completed it.
     */
    private static boolean done(ServerPlayer player, String path) {
        var adv = Game.server().m_129889_().m_136041_(new ResourceLocation("fantasyweapons", path));
        return player.m_8960_().m_135996_(adv).m_8193_();
    }

    @Test
    void swordCutsTheUndeadSparesTheLivingAndCountsPactKills() {
        ServerPlayer player = swordsman("rebirth", 41400);
        Skeleton skeleton = skeleton(player);
        strike(player, skeleton, 4f);
        // 4 × 2.5 = 10, so health goes from 20 to 10.
        assertEquals(20f - 10f, skeleton.m_21223_()); // x2.5 against the undead
        Silverfish silverfish = EntityType.f_20523_.m_20615_(player.m_9236_());
        float before = silverfish.m_21223_();
        strike(player, silverfish, 5f);
        // 5 × 0.2 = 1, compared with a tolerance because of float rounding.
        assertEquals(before - 1f, silverfish.m_21223_(), 1e-5); // x0.2 against the living

        strike(player, skeleton, 4f);
        assertFalse(skeleton.m_6084_());
        assertEquals(1, PlayerDataAccess.get(player).resolve().orElseThrow().getRebirthPactKills("minecraft:skeleton"));
        // The stack's progress tag records the kill as type:count/108.
        assertEquals("skeleton:1/108", player.m_21205_().m_41783_().m_128461_("progress"));

        player.m_7292_(new MobEffectInstance(MobEffects.f_19612_, 200, 0)); // no hunger while carrying it
        assertNull(player.m_21124_(MobEffects.f_19612_));
    }

    @Test
    void attunedSwordExecutesHealsSealsPactsAndEarnsAdvancements() {
        ServerPlayer player = swordsman("rebirth_attuned", 41500);
        Skeleton weakened = skeleton(player);
        weakened.m_21153_(3f);
        strike(player, weakened, 0.1f); // below 20%: no execution without attunement 6
        // Without attunement 6 the strike is just multiplied: 0.1 × 2.5 = 0.25, leaving 2.75.
        assertEquals(3f - 0.25f, weakened.m_21223_(), 1e-5);

        // The update sets 71 prior skeleton kills, so the next kill makes 72. The later assertion
        // reads 108 after that kill.
        PlayerDataAccess.update(player, d -> {
            d.setConceptAttunementLevel(RebirthSword.CONCEPT_ENTRY_ID, 6);
            d.setRebirthPactKills("minecraft:skeleton", 71);
        }, false);
        player.m_21153_(10f);
        strike(player, weakened, 0.1f); // executed
        assertFalse(weakened.m_6084_());
        // The player was set to 10 health, and the kill heals 2.
        assertEquals(12f, player.m_21223_(), 1e-5); // attunement 3: the kill heals
        assertEquals(108, PlayerDataAccess.get(player).resolve().orElseThrow().getRebirthPactKills("minecraft:skeleton"));
        assertTrue(done(player, "legendary/no_one_left")); // attunement 4: 72 kills seal the pact

        Skeleton sworn = skeleton(player);
        sworn.m_6710_(player);
        assertNull(sworn.m_5448_()); // the pact keeps skeletons off the player

        player.m_21008_(InteractionHand.OFF_HAND, new ItemStack(MyMod.MIRROR_SHIELD.get()));
        // With the shield in the off hand, the 20-point strike is multiplied by 3.75 to give 75,
        // which passes the 60 that both asserted advancements need.
        strike(player, sworn, 20f); // x3.75 = 75: over 60
        assertFalse(sworn.m_6084_());
        assertTrue(done(player, "legendary/past_blade"));
        assertTrue(done(player, "legendary/eye_no_life"));

        player.m_150109_().m_6836_(5, player.m_21205_()); // the sword only needs to be carried
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42583_));
        player.m_36324_().m_38705_(10);
        float health = player.m_21223_();
        player.m_21205_().m_41682_(player.m_9236_(), player, InteractionHand.MAIN_HAND);
        Game.tick(32); // rotten flesh eaten: attunement 2 heals 2 and feeds 2 on top of the flesh's own 4
        assertEquals(health + 2f, player.m_21223_(), 1e-5);
        // Food starts at 10; the flesh's own 4 plus the attunement's 2 gives 16.
        assertEquals(16, player.m_36324_().m_38702_());
    }
}
