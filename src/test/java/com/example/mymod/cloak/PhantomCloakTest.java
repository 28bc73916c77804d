/*
 * Tests the Phantom Cloak for a player carrying it in the inventory. Crouching long enough, or
 * taking a hit, enters a stance, spawns a decoy silverfish tagged mymod:is_decoy and raises a
 * serial counter in the player's data. crouch holds for a number of ticks and then releases for
 * one tick. decoys finds tagged silverfish within 4 of the player, and serial reads the counter so
 * each test can tell whether a new stance began. The second test also covers the cooldowns and the
 * attunement that shortens the crouch needed.
 */
package com.example.mymod.cloak;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Game;
import com.example.mymod.MyMod;
import com.example.mymod.playerdata.PlayerDataAccess;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Silverfish;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** J38: Phantom Cloak: evasive step, mirage dodge, stance and decoy. */
class PhantomCloakTest {
    private static ServerPlayer wearer(String name, double x) {
        ServerPlayer player = Game.newPlayer(name);
        player.m_6034_(x, 64, 0);
        player.m_150109_().m_36054_(new ItemStack(MyMod.PHANTOM_CLOAK.get()));
        return player;
    }

    /**
     * Holds for the given ticks and then one tick released: 30 is enough to step into the stance
     * and 29 falls one short.
     */
    private static void crouch(ServerPlayer player, int ticks) {
        player.m_20260_(true);
        Game.tick(ticks);
        player.m_20260_(false);
        Game.tick(1);
    }

    private static List<Silverfish> decoys(ServerPlayer player) {
        return player.m_9236_().m_6443_(Silverfish.class, player.m_20191_().m_82400_(4),
                e -> e.getPersistentData().m_128471_("mymod:is_decoy"));
    }

    /**
     * The counter rises by one per stance entered and reads 0 when it was never set.
     */
    private static int serial(ServerPlayer player) {
        return player.getPersistentData().m_128451_("fantasyweapons:cloak_stance_serial");
    }

    @Test
    void crouchingThreeSecondsStepsIntoStanceAndLeavesADecoy() {
        ServerPlayer player = wearer("phantom", 41600);
        Skeleton hunter = EntityType.f_20524_.m_20615_(player.m_9236_());
        hunter.m_21557_(true);
        hunter.m_6034_(player.m_20185_() + 3, player.m_20186_(), player.m_20189_());
        player.m_9236_().m_7967_(hunter);

        crouch(player, 30);
        assertTrue(PhantomCloakHandler.isInStance(player));
        assertTrue(player.m_21023_(MobEffects.f_19609_));
        // Amplifier 2 is level III of that effect.
        assertEquals(2, player.m_21124_(MobEffects.f_19596_).m_19564_());
        List<Silverfish> decoys = decoys(player);
        assertEquals(1, decoys.size());
        Silverfish decoy = decoys.get(0);
        assertSame(decoy, hunter.m_5448_()); // nearby monsters go for the decoy

        decoy.m_6469_(player.m_269291_().m_269075_(player), 100f); // it bursts instead of dying
        assertTrue(decoy.m_213877_());
        // The burst leaves the hunter with level III (amplifier 2) of an effect.
        assertEquals(2, hunter.m_21124_(MobEffects.f_19597_).m_19564_());

        // 170 more ticks must end the stance and its effect.
        Game.tick(170);
        assertFalse(PhantomCloakHandler.isInStance(player));
        assertFalse(player.m_21023_(MobEffects.f_19609_));
        hunter.m_146870_();
    }

    @Test
    void mirageOnAHitCooldownsAndTheAttunedShortStep() {
        ServerPlayer player = wearer("phantom_rules", 41700);
        crouch(player, 29); // too short
        // Serial stays 0: no stance began.
        assertEquals(0, serial(player));

        player.m_6469_(player.m_269291_().m_269425_(), 2f); // mirage dodge: a short stance and a decoy
        assertEquals(1, serial(player));
        assertTrue(PhantomCloakHandler.isInStance(player));
        assertEquals(1, decoys(player).size());
        // 61 ticks outlast the short stance the mirage gives.
        Game.tick(61);
        assertFalse(PhantomCloakHandler.isInStance(player));
        player.f_19802_ = 0;
        // Only 61 of the 400 ticks that make 20 seconds have passed since the mirage.
        player.m_6469_(player.m_269291_().m_269425_(), 2f); // mirage still cooling down (20 s)
        assertEquals(1, serial(player));

        PlayerDataAccess.update(player, d -> { // attunement 2 only (1's random evasion left off)
            d.setConceptAttunementLevel(PhantomCloak.CONCEPT_ENTRY_ID, 2);
            d.setConceptAttunementEnabled(PhantomCloak.CONCEPT_ENTRY_ID, 1, false);
        }, false);
        crouch(player, 10); // attunement 2: half a second is enough
        // The serial moves from 1 to 2, so a 10-tick crouch now counts.
        assertEquals(2, serial(player));
        crouch(player, 10); // the evasive step now cools down for 8 s
        assertEquals(2, serial(player));
        // 160 ticks is the 8-second cooldown at twenty ticks a second, after which a 10-tick
        // crouch counts again.
        Game.tick(160);
        crouch(player, 10);
        assertEquals(3, serial(player));
    }
}
