/*
 * Exercises The Silence shield held in the off hand. Integrity starts at 100 plus max health;
 * while raised the shield freezes nearby projectiles and takes damage in place of the player.
 * Running out of integrity breaks it, which sends a shockwave and grants an advancement, and it
 * reforms after 300 ticks. Small hits are filtered out and can mend integrity at most once per 10
 * ticks, and vibration events are cancelled only while the shield is intact.
 */
package com.example.mymod.Silence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Game;
import com.example.mymod.MyMod;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.VanillaGameEvent;
import org.junit.jupiter.api.Test;

/** J33: The Silence: chip filter, block integrity and break, projectile freeze, vibration silence. */
class SilenceTest {
    /**
     * Puts the shield in the off hand and lets one tick pass before returning. Both tests read
     * integrity 120 right after this.
     */
    private static ServerPlayer holder(String name, double x) {
        ServerPlayer player = Game.newPlayer(name);
        player.m_6034_(x, 64, 0);
        player.m_21008_(InteractionHand.OFF_HAND, new ItemStack(MyMod.THE_SILENCE.get()));
        Game.tick(1);
        return player;
    }

    @Test
    void raisedSilenceFreezesProjectilesAbsorbsHitsAndBreaks() {
        ServerPlayer player = holder("silence", 41200);
        ItemStack shield = player.m_21206_();
        // 100 plus the default max health of 20 gives 120.
        assertEquals(120, SilenceShieldItem.getIntegrity(shield)); // 100 + max health

        Arrow arrow = EntityType.f_20548_.m_20615_(player.m_9236_());
        // The arrow starts 5 east and 3 up at the player's z, moving 1 per tick along z. Its z
        // still equals the player's after 5 ticks, so it stopped on the first tick.
        arrow.m_6034_(player.m_20185_() + 5, player.m_20186_() + 3, player.m_20189_());
        arrow.m_20256_(new Vec3(0, 0, 1));
        player.m_9236_().m_7967_(arrow);
        assertEquals(InteractionResult.CONSUME, shield.m_41682_(player.m_9236_(), player, InteractionHand.OFF_HAND).m_19089_());
        Game.tick(5);
        assertEquals(Vec3.f_82478_, arrow.m_20184_());
        assertEquals(player.m_20189_(), arrow.m_20189_(), 1e-9);
        assertTrue(arrow.getPersistentData().m_128471_("mymod:silence_frozen"));

        // While raised, the 30-point hit is refused: health stays at 20 and integrity falls from
        // 120 to 90.
        assertFalse(player.m_6469_(player.m_269291_().m_269425_(), 30f)); // blocked: the shield pays
        assertEquals(20f, player.m_21223_());
        assertEquals(90, SilenceShieldItem.getIntegrity(shield));

        Skeleton skeleton = EntityType.f_20524_.m_20615_(player.m_9236_());
        skeleton.m_21557_(true);
        skeleton.m_6034_(player.m_20185_() + 2, player.m_20186_(), player.m_20189_());
        player.m_9236_().m_7967_(skeleton);
        Game.tick(4);
        // 100 exceeds the remaining 90, so the shield breaks. The broken timer is set to 300, the
        // skeleton 2 blocks away drops from 20 to 18, and the advancement is granted.
        player.m_6469_(player.m_269291_().m_269425_(), 100f); // more than is left: the shield breaks
        assertTrue(shield.m_41784_().m_128471_(SilenceShieldItem.NBT_IS_BROKEN));
        assertEquals(300, shield.m_41784_().m_128451_(SilenceShieldItem.NBT_BROKEN_TIMER));
        assertEquals(18f, skeleton.m_21223_()); // the break's shockwave
        var whaleFall = Game.server().m_129889_().m_136041_(new ResourceLocation("fantasyweapons", "legendary/whale_fall"));
        assertTrue(player.m_8960_().m_135996_(whaleFall).m_8193_());

        Game.tick(1); // no longer holding it up: the frozen arrow drops
        assertFalse(arrow.getPersistentData().m_128441_("mymod:silence_frozen"));
        assertFalse(arrow.m_20068_());
        assertTrue(arrow.m_20184_().f_82480_ < 0);
        assertEquals(InteractionResult.FAIL, shield.m_41682_(player.m_9236_(), player, InteractionHand.OFF_HAND).m_19089_());
        arrow.m_146870_();
        skeleton.m_146870_();
    }

    @Test
    void chipFilterRepairsVibrationsAreSilencedAndBrokenShieldReforms() {
        ServerPlayer player = holder("silence_rules", 41300);
        ItemStack shield = player.m_21206_();
        SilenceShieldItem.damageIntegrity(shield, 20, player);
        // Integrity is 100 after the 20-point loss.
        Game.tick(10); // past the first 10 ticks of the world: the mending interval counts from tick 0
        // The 2-point hit is cancelled and integrity mends from 100 to 102.
        assertFalse(player.m_6469_(player.m_269291_().m_269425_(), 2f)); // chip damage is filtered out and mends
        assertEquals(20f, player.m_21223_());
        assertEquals(102, SilenceShieldItem.getIntegrity(shield));
        // Cancelled again, but fewer than 10 ticks have passed since the last mend, so integrity
        // stays at 102.
        player.m_6469_(player.m_269291_().m_269425_(), 1.5f); // within 10 ticks: filtered, no mending
        assertEquals(102, SilenceShieldItem.getIntegrity(shield));
        // A 3-point hit is not filtered: health falls from 20 to 17.
        assertTrue(player.m_6469_(player.m_269291_().m_269425_(), 3f)); // not raised: a real hit goes through
        assertEquals(17f, player.m_21223_());

        VanillaGameEvent vibration = new VanillaGameEvent(player.m_9236_(), player, player.m_20182_());
        // post returning true means a handler cancelled the vibration.
        assertTrue(MinecraftForge.EVENT_BUS.post(vibration));

        // 500 far exceeds integrity, breaking the shield. After 300 ticks it is still broken and
        // vibrations go through; one more tick restores it at full integrity.
        SilenceShieldItem.damageIntegrity(shield, 500, player);
        Game.tick(300);
        assertTrue(shield.m_41784_().m_128471_(SilenceShieldItem.NBT_IS_BROKEN));
        assertFalse(MinecraftForge.EVENT_BUS.post(new VanillaGameEvent(player.m_9236_(), player, player.m_20182_())));
        Game.tick(1);
        assertFalse(shield.m_41784_().m_128471_(SilenceShieldItem.NBT_IS_BROKEN));
        assertEquals(120, SilenceShieldItem.getIntegrity(shield));
    }
}
