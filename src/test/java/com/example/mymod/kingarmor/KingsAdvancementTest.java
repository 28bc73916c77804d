/*
 * Drives a player in the full King's set through the four King's advancements: twenty ticks with
 * the Lilith telescope in the inventory earn new_king and blood_and_sin, and a Thunder Trident hit
 * large enough earns defy_heaven and my_work. done looks the advancement up by id under the
 * fantasyweapons namespace's legendary folder and reports whether the player's progress on it is
 * complete.
 */
package com.example.mymod.kingarmor;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Game;
import com.example.mymod.MyMod;
import com.example.mymod.ModEntityTypes;
import com.example.mymod.trident.ThunderTridentEntity;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** J63: King's advancements new_king, blood_and_sin, my_work, defy_heaven. */
class KingsAdvancementTest {
    static boolean done(ServerPlayer player, String id) {
        var adv = Game.server().m_129889_().m_136041_(new ResourceLocation("fantasyweapons", "legendary/" + id));
        return player.m_8960_().m_135996_(adv).m_8193_();
    }

    @Test
    void kingEarnsHisFourAdvancements() {
        ServerPlayer king = KingWorld.king("king_adv", 5000);
        king.m_150109_().m_36054_(new ItemStack(MyMod.LILITH_TELESCOPE.get()));
        // Twenty ticks let the armour handlers see the full set and the telescope in the
        // inventory.
        Game.tick(20);
        assertTrue(done(king, "new_king"));
        assertTrue(done(king, "blood_and_sin"));
        assertFalse(done(king, "my_work"));

        ThunderTridentEntity trident = new ThunderTridentEntity(ModEntityTypes.THUNDER_TRIDENT_ENTITY.get(), king.m_9236_());
        trident.m_6034_(5000, 65, 2);
        // A 1-damage trident hit is too small for defy_heaven, as the next assertion shows.
        king.m_6469_(king.m_269291_().m_269525_(trident, null), 1.0F);
        assertFalse(done(king, "defy_heaven"));
        // f_19802_ is zeroed so the second hit, right after the first, is not ignored.
        king.f_19802_ = 0;
        king.m_6469_(king.m_269291_().m_269525_(trident, null), 1000.0F);
        assertTrue(done(king, "defy_heaven"));
        assertTrue(done(king, "my_work"));
        // The king's guards are discarded so they do not stay in the shared world for other tests.
        KingGuardTracker.ownedGuards(king.m_20148_()).forEach(Skeleton::m_146870_);
    }
}
