/*
 * Checks the Watcher Helmet worn in the head slot. Crumbling Future cancels a hit, spends a layer,
 * kills the attacker and adds erosion. The gaze kills a weak skeleton in front and puts three
 * effects on a strong one. The wearer gets night vision at night. In darkness, erosion rises, and
 * a hallucinated stare goes to the client as StareAtPlayerPacket. watcher() builds a player facing
 * +x with the helmet on, and DivineAdvancementsTest calls it too. The last test borrows
 * Game.player() and restores its state in finally.
 */
package com.example.mymod.Divine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Game;
import com.example.mymod.MyMod;
import com.example.mymod.networking.StareAtPlayerPacket;
import com.example.mymod.networking.SyncErosionLevelToClientPacket;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.Test;

/** J45: Watcher Helmet: Crumbling Future, night vision at night, gaze kill, erosion and hallucinations (StareAtPlayerPacket -> ClientHallucinationManager). */
class WatcherHelmetTest {

    static ServerPlayer watcher(String name, double x) {
        ServerPlayer p = Game.newPlayer(name);
        p.m_6034_(x, 100, 0.5);
        // Facing along +x, a mob with a larger x is in front of the player and one with a smaller
        // x is behind.
        p.m_146922_(-90.0F); // looking along +x
        p.m_146926_(0.0F);
        p.m_8061_(EquipmentSlot.HEAD, new ItemStack(MyMod.WATCHER_HELMET.get()));
        return p;
    }

    @Test
    void crumblingFutureCancelsTheHitAndExecutesTheAttacker() {
        ServerPlayer p = watcher("watcher-crumble", 4000.5);
        // Five blocks behind the player, so the gaze cannot be what kills it.
        Skeleton attacker = Game.skeleton(p.m_284548_(), 3995.5, 100, 0.5); // behind: out of the gaze
        p.getPersistentData().m_128405_("CrumblingFutureLayers", 2);
        float health = p.m_21223_();
        p.m_6469_(p.m_269291_().m_269333_(attacker), 6.0F);
        assertEquals(health, p.m_21223_());
        // One layer is spent, 2 becomes 1, and health is unchanged.
        assertEquals(1, p.getPersistentData().m_128451_("CrumblingFutureLayers"));
        assertFalse(attacker.m_6084_());
        assertTrue(p.getPersistentData().m_128451_("mymod:erosion_level") >= 1);
        Game.server().m_6846_().m_11286_(p);
    }

    @Test
    void gazeExecutesWeakMonstersAndCursesStrongOnes() {
        ServerPlayer p = watcher("watcher-gaze", 4100.5);
        // Five blocks in front, within the gaze; it must be dead after 25 ticks.
        Skeleton weak = Game.skeleton(p.m_284548_(), 4105.5, 100, 0.5);
        Game.tick(25);
        assertFalse(weak.m_6084_());

        Skeleton strong = Game.skeleton(p.m_284548_(), 4105.5, 100, 0.5);
        // With 60 max health and 60 health, the skeleton survives the gaze and instead carries
        // f_19613_, f_19597_ and f_216964_.
        strong.m_21051_(Attributes.f_22276_).m_22100_(60.0);
        strong.m_21153_(60.0F);
        Game.tick(25);
        assertTrue(strong.m_6084_());
        assertTrue(strong.m_21023_(MobEffects.f_19613_) && strong.m_21023_(MobEffects.f_19597_) && strong.m_21023_(MobEffects.f_216964_));
        strong.m_146870_();

        ServerLevel level = p.m_284548_();
        long time = level.m_46468_();
        // Moves the clock to tick 14000 of the current day; it is put back right after the check.
        level.m_8615_(time - time % 24000L + 14000L);
        Game.tick(1);
        assertTrue(p.m_21023_(MobEffects.f_19611_), "night vision at night");
        level.m_8615_(time);
        Game.server().m_6846_().m_11286_(p);
    }

    @Test
    void erosionInDarknessAndHallucinatedStares() {
        SimpleChannel channel = Game.channel();
        ServerPlayer p = Game.player();
        ServerLevel level = p.m_284548_();
        double x0 = p.m_20185_(), y0 = p.m_20186_(), z0 = p.m_20189_();
        float yRot = p.m_146908_();
        p.m_6034_(-3000.5, 100, 0.5);
        p.m_146922_(-90.0F);
        BlockPos roof = new BlockPos(-3001, 105, 0);
        // A stone block five blocks above the player is the only block placed here.
        level.m_46597_(roof, Blocks.f_50069_.m_49966_());
        p.m_8061_(EquipmentSlot.HEAD, new ItemStack(MyMod.WATCHER_HELMET.get()));
        Skeleton watcherOfTheWatcher = Game.skeleton(level, -3005.5, 100, 0.5);
        channel.clearDeliveries();
        try {
            p.getPersistentData().m_128405_("mymod:erosion_level", 100);
            // The timer is one tick short of 1200, so a single tick is expected to raise erosion
            // from 100 to 101 and send a sync packet.
            p.getPersistentData().m_128405_("mymod:erosion_timer", 1199);
            Game.tick(1);
            assertEquals(101, p.getPersistentData().m_128451_("mymod:erosion_level"), "a minute in darkness erodes");
            var sync = channel.deliveries().stream().filter(d -> d.type() == SyncErosionLevelToClientPacket.class).findFirst().orElseThrow();
            assertTrue(sync.handled());
            assertNull(sync.failure());

            boolean stared = false;
            for (int i = 0; i < 1000 && !stared; i++) {
                // The hallucination timer is set to 1199 before each tick, so every tick is a
                // chance for a stare. The loop gives up after 1000 ticks.
                p.getPersistentData().m_128405_("mymod:hallucination_timer", 1199);
                Game.tick(1);
                stared = channel.deliveries().stream().anyMatch(d -> d.type() == StareAtPlayerPacket.class);
            }
            assertTrue(stared);
            var stare = channel.deliveries().stream().filter(d -> d.type() == StareAtPlayerPacket.class).findFirst().orElseThrow();
            assertTrue(stare.handled());
            assertNull(stare.failure());
            Game.tick(1);
            // The skeleton is at x -3005.5 and the player at -3000.5, so facing the player means
            // looking along +x, a yaw of about -90 within 1 degree.
            assertEquals(-90.0F, watcherOfTheWatcher.m_146908_(), 1.0F, "the mob turns to stare at the player");
        } finally {
            // Restores the shared player's helmet, erosion and hallucination keys, position and
            // yaw, and removes the block and skeleton.
            p.m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
            p.getPersistentData().m_128473_("mymod:erosion_level");
            p.getPersistentData().m_128473_("mymod:hallucination_timer");
            level.m_46597_(roof, Blocks.f_50016_.m_49966_());
            watcherOfTheWatcher.m_146870_();
            p.m_6034_(x0, y0, z0);
            p.m_146922_(yRot);
            Game.tick(1);
        }
    }
}
