/*
 * Checks on a running server that picking up an item strikes lightning 50 blocks above the player
 * for some items and not others, and how much a thunder trident's hit hurts a player. pickUp drops
 * the item on the player, runs one tick, checks the inventory, then counts and removes the bolts
 * in a small box above the player, so each call starts with no bolts left over. The blast test
 * hits one player with 10 damage three times: an enhanced trident, then a plain one, then the
 * enhanced one again after a full armor set has put the player in Godform. Health is read after
 * each hit.
 */
package com.example.mymod.EffectHandler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Divine.GodformHandler;
import com.example.mymod.Game;
import com.example.mymod.MyMod;
import com.example.mymod.trident.ThunderTridentEntity;
import java.util.List;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** J29: picking up a legendary or mythic item strikes lightning above the player; an enhanced trident's blast hurts players 5% (Godform: nothing). */
class LegendaryPickupAndTridentBlastTest {
    /**
     * Returns the bolts found after this pickup; if the item was not picked up within the single
     * tick, the inventory assertion fails first.
     */
    private static List<LightningBolt> pickUp(ServerPlayer player, Item item) {
        ServerLevel level = (ServerLevel) player.m_9236_();
        level.m_7967_(new ItemEntity(level, player.m_20185_(), player.m_20186_(), player.m_20189_(), new ItemStack(item), 0, 0, 0));
        Game.tick(1);
        assertTrue(player.m_150109_().f_35974_.stream().anyMatch(s -> s.m_150930_(item)), "picked up " + item);
        // Bolts are searched only in a small box built from the player's block position with
        // m_6630_(50) and m_82400_(1), so a bolt struck elsewhere is not counted.
        List<LightningBolt> bolts = level.m_45976_(LightningBolt.class, new AABB(player.m_20183_().m_6630_(50)).m_82400_(1));
        // Removing the found bolts keeps them out of the next call's count, since the player does
        // not move and each call searches the same box.
        bolts.forEach(LightningBolt::m_146870_);
        return bolts;
    }

    @Test
    void legendaryPickupsStrikeLightning() {
        ServerPlayer player = Game.newPlayer("legend_pickup");
        player.m_6034_(23100, 64, 0);
        assertTrue(pickUp(player, Items.f_42406_).isEmpty()); // bread: nothing
        // The crown gives exactly one bolt, while bread gave none.
        assertEquals(1, pickUp(player, MyMod.STARLIGHT_CROWN.get()).size());
        assertEquals(1, pickUp(player, MyMod.THUNDER_TRIDENT.get()).size()); // mythic
    }

    @Test
    void enhancedTridentBlastHurtsPlayersLittleAndGodformNotAtAll() {
        ServerPlayer thrower = Game.newPlayer("trident_thrower");
        ServerPlayer player = Game.newPlayer("trident_blast");
        thrower.m_6034_(23200, 64, 5);
        player.m_6034_(23200, 64, 0);
        ServerLevel level = (ServerLevel) player.m_9236_();
        ThunderTridentEntity enhanced = new ThunderTridentEntity(level, thrower, new ItemStack(MyMod.THUNDER_TRIDENT.get()), true);
        enhanced.getPersistentData().m_128379_("Enhanced", true);
        ThunderTridentEntity plain = new ThunderTridentEntity(level, thrower, new ItemStack(MyMod.THUNDER_TRIDENT.get()), false);
        plain.getPersistentData().m_128379_("Enhanced", false);

        player.f_19802_ = 0;
        // The player starts at 20 health (19.5 + 0.5), so the enhanced hit of 10 costs 10 × 0.05 =
        // 0.5.
        player.m_6469_(player.m_269291_().m_269093_(enhanced, thrower), 10f);
        assertEquals(19.5f, player.m_21223_(), 1e-4);
        player.f_19802_ = 0;
        // The plain trident's hit is not reduced: 19.5 − 10 = 9.5.
        player.m_6469_(player.m_269291_().m_269093_(plain, thrower), 10f);
        assertEquals(9.5f, player.m_21223_(), 1e-4);

        // These four pieces together, after one tick, make the player godified.
        player.m_8061_(EquipmentSlot.HEAD, new ItemStack(MyMod.WATCHER_HELMET.get()));
        player.m_8061_(EquipmentSlot.CHEST, new ItemStack(MyMod.AZURE_COMMAND_CHESTPLATE.get()));
        player.m_8061_(EquipmentSlot.LEGS, new ItemStack(MyMod.WHITE_ASH.get()));
        player.m_8061_(EquipmentSlot.FEET, new ItemStack(MyMod.DIVINE_BOOTS.get()));
        Game.tick(1);
        assertTrue(GodformHandler.isGodified(player));
        // Health is taken as the baseline here, and the Godform hit must leave it exactly
        // unchanged.
        float health = player.m_21223_();
        player.f_19802_ = 0;
        player.m_6469_(player.m_269291_().m_269093_(enhanced, thrower), 10f);
        assertEquals(health, player.m_21223_(), 1e-4);
        // Right after the blocked blast, the value stored under BLAST_IMMUNITY_TIMER_KEY reads 20.
        assertEquals(20, player.getPersistentData().m_128451_(EnhancedExplosionDamageHandler.BLAST_IMMUNITY_TIMER_KEY));
    }
}
