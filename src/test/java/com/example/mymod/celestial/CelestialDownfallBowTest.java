/*
 * Tests the Celestial Downfall bow held by a server-side archer. Each shot spends one ammo, the
 * first arrow marks its target and the next one obliterates it. An empty bow refuses to draw and
 * then recovers ammo over time, and a dragon killed quickly earns an advancement. archer builds
 * the shooter with the bow and ticks once. shoot starts the bow's use, waits the charge ticks and
 * then finishes it. CelestialAmmoHandler and CelestialDownfallHandler are read to check the ammo
 * and the marked target.
 */
package com.example.mymod.celestial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Game;
import com.example.mymod.MyMod;
import com.example.mymod.YingJie.AdvancementHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** J50: Celestial Downfall bow: ammo and its recovery, marking arrows, obliteration on the marked target, the dragon challenge. */
class CelestialDownfallBowTest {
    /**
     * Each test passes its own x (8000.5, 8100.5, 8200.5), and its targets are placed at larger x
     * in line with the archer.
     */
    static ServerPlayer archer(String name, double x) {
        ServerPlayer p = Game.newPlayer(name);
        p.m_6034_(x, 100, 0.5);
        p.m_146922_(-90.0F);
        p.m_146926_(0.0F);
        p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(MyMod.CELESTIA_DOWNFALL.get()));
        Game.tick(1);
        return p;
    }

    /**
     * chargeTicks is the wait between starting and finishing the draw; the shooting test uses 20
     * for both shots.
     */
    static void shoot(ServerPlayer p, int chargeTicks) {
        p.m_21205_().m_41720_().m_7203_(p.m_9236_(), p, InteractionHand.MAIN_HAND);
        Game.tick(chargeTicks);
        p.m_21253_();
    }

    @Test
    void markingArrowThenObliteration() {
        ServerPlayer p = archer("celestial-mark", 8000.5);
        ServerLevel level = p.m_284548_();
        ItemStack bow = p.m_21205_();
        // A fresh bow holds 7 and each shot takes one: 7, then 6, then 5.
        assertEquals(7, CelestialAmmoHandler.getAmmo(bow), "a fresh bow is loaded");
        Skeleton target = EntityType.f_20524_.m_20615_(level);
        // Raising the cap and the health to 200 keeps the skeleton alive through both arrows, so
        // the obliteration damage can be measured.
        target.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22276_).m_22100_(200.0);
        target.m_21153_(200.0F);
        target.m_6034_(8012.5, 99.8, 0.5);
        level.m_7967_(target);

        shoot(p, 20);
        assertEquals(6, CelestialAmmoHandler.getAmmo(bow));
        // The arrow needs travel time, so this ticks up to 10 times and stops as soon as a marked
        // target appears.
        for (int i = 0; i < 10 && CelestialDownfallHandler.getMarkedTarget(p) == null; i++) Game.tick(1);
        assertSame(target, CelestialDownfallHandler.getMarkedTarget(p));
        Game.tick(20);
        float before = target.m_21223_();
        // A 4-point hit should cost 4 * 1.25 = 5 on the marked target.
        target.m_6469_(p.m_269291_().m_269264_(), 4.0F);
        assertEquals(before - 5.0F, target.m_21223_(), 1.0E-4F, "a marked target takes 25% more");

        float health = target.m_21223_();
        shoot(p, 20);
        assertEquals(5, CelestialAmmoHandler.getAmmo(bow));
        // Stops on the first tick where health changes, up to 40, and the assertion expects both
        // parts of the damage to have landed by then.
        for (int i = 0; i < 40 && target.m_21223_() == health; i++) Game.tick(1);
        // For example, from 195 health the loss would be 10 * 1.25 = 12.5 plus 195 * 0.08 * 1.25 =
        // 19.5, so 32 in all.
        assertEquals(health - 10.0F * 1.25F - health * 0.08F * 1.25F, target.m_21223_(), 1.0E-3F,
                "the obliterating arrow's 10, then 8% of the health before it as true damage, each 25% more on the marked target");
        target.m_146870_();
        Game.server().m_6846_().m_11286_(p);
    }

    @Test
    void emptyBowRefusesAndAmmoRecovers() {
        ServerPlayer p = archer("celestial-ammo", 8100.5);
        ItemStack bow = p.m_21205_();
        // Forcing the count to 0 tests the empty case without firing all seven shots.
        CelestialAmmoHandler.setAmmo(bow, 0);
        bow.m_41720_().m_7203_(p.m_9236_(), p, InteractionHand.MAIN_HAND);
        assertFalse(p.m_6117_(), "no drawing an empty bow");
        // 81 ticks covers one 80-tick recovery period with a tick to spare, so exactly one shot
        // returns.
        Game.tick(81);
        assertEquals(1, CelestialAmmoHandler.getAmmo(bow), "one shot back every 80 ticks");
        Game.server().m_6846_().m_11286_(p);
    }

    @Test
    void killingTheDragonWithinAMinuteAwardsTheChallenge() {
        ServerPlayer p = archer("celestial-dragon", 8200.5);
        EnderDragon dragon = EntityType.f_20565_.m_20615_(p.m_284548_());
        dragon.m_6034_(8210.5, 100, 0.5);
        p.m_284548_().m_7967_(dragon);
        dragon.m_6469_(p.m_269291_().m_269075_(p), 5.0F);
        // A minute is 1200 ticks at twenty a second, so the 100 ticks between the first hit and
        // the kill stay well within it.
        Game.tick(100);
        dragon.f_19802_ = 0;
        dragon.m_6469_(p.m_269291_().m_269075_(p), 10000.0F);
        assertFalse(dragon.m_6084_());
        assertTrue(AdvancementHelper.hasAdvancement(p, "are_you_here_to_pull_arrows"));
        Game.server().m_6846_().m_11286_(p);
    }
}
