/*
 * Follows an Army Standard legion to each way it can end, reading the owner's PlayerData for the
 * legion id and cooldown. The first test summons a jinjun champion, reads the private
 * CHAMPION_BOSS_BARS map through reflection and kills every member. It expects the legion id
 * cleared, a DEFEAT_COOLDOWN_TICKS cooldown, the item on cooldown, and the boss bar emptied and
 * removed from the map. The second test checks that summoning needs the standard in hand and that
 * a ten-member legion is pulled back when the owner moves far off. It also checks that a dimension
 * change or a logout dismisses the legion with DISMISS_COOLDOWN_TICKS, and that a new summon is
 * refused during that cooldown.
 */
package com.example.mymod.kingarmor.standard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Game;
import com.example.mymod.MyMod;
import com.example.mymod.kingarmor.KingGuardTracker;
import com.example.mymod.kingarmor.KingWorld;
import com.example.mymod.kingarmor.legion.LegionType;
import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

/** J68: the Army Standard's legion ends as DEFEATED (60 s cooldown, boss bar gone) once all its members die. */
class ArmyStandardLifecycleTest {
    @Test
    void championLegionWhoseMembersAllDieEndsDefeated() throws Exception {
        ServerPlayer owner = Game.newPlayer("standard_defeat");
        owner.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(MyMod.ARMY_STANDARD.get()));
        // handleAction is called directly, bypassing the screen and packet path.
        ArmyStandardService.handleAction(owner, ArmyStandardAction.SUMMON_ESCORT, LegionType.JINJUN, ArmyStandardSummonMode.CHAMPION);
        PlayerData data = PlayerDataAccess.get(owner).resolve().orElseThrow();
        UUID legionId = data.getArmyStandardLegionId();
        assertNotNull(legionId);
        // One tick lets the boss bar be set up with the owner among its players.
        Game.tick(1);
        // CHAMPION_BOSS_BARS is a private static map keyed by legion id, so it is read through
        // reflection with a null instance.
        Field field = ArmyStandardService.class.getDeclaredField("CHAMPION_BOSS_BARS");
        field.setAccessible(true);
        ServerBossEvent bar = ((Map<UUID, ServerBossEvent>) field.get(null)).get(legionId);
        assertTrue(bar.m_8324_().contains(owner));

        for (Skeleton member : KingGuardTracker.legionMembers(legionId)) {
            // Float.MAX_VALUE damage from the kill source makes sure each member dies whatever its
            // health.
            member.m_6469_(member.m_269291_().m_287172_(), Float.MAX_VALUE);
        }
        Game.tick(1);
        long now = Game.server().m_129783_().m_46467_();
        assertNull(data.getArmyStandardLegionId());
        // Two ticks of slack are allowed, because the cooldown was stamped on the tick of defeat
        // and the clock may have moved on since.
        assertTrue(data.getArmyStandardCooldownUntil() - now >= ArmyStandardService.DEFEAT_COOLDOWN_TICKS - 2);
        assertTrue(owner.m_36335_().m_41519_(MyMod.ARMY_STANDARD.get()));
        assertTrue(bar.m_8324_().isEmpty());
        assertEquals(null, ((Map<?, ?>) field.get(null)).get(legionId));
    }

    /**
     * Puts a fresh standard in the main hand, summons a huguan escort in the given mode and
     * returns the owner's PlayerData.
     */
    static PlayerData summon(ServerPlayer owner, ArmyStandardSummonMode mode) {
        owner.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(MyMod.ARMY_STANDARD.get()));
        ArmyStandardService.handleAction(owner, ArmyStandardAction.SUMMON_ESCORT, LegionType.HUGUAN, mode);
        return PlayerDataAccess.get(owner).resolve().orElseThrow();
    }

    @Test
    void farMembersAreRecalledAndTravelOrLogoutEndTheLegionWithTheShortCooldown() {
        ServerPlayer owner = KingWorld.player("standard_travel", 14000);
        ItemStack other = new ItemStack(MyMod.MOON_RITE.get());
        owner.m_21008_(InteractionHand.MAIN_HAND, other);
        // With a Moon Rite Blade in hand the summon does nothing, and no legion id is recorded.
        ArmyStandardService.handleAction(owner, ArmyStandardAction.SUMMON_ESCORT, LegionType.HUGUAN, ArmyStandardSummonMode.LEGION);
        PlayerData data = PlayerDataAccess.get(owner).resolve().orElseThrow();
        assertNull(data.getArmyStandardLegionId());

        summon(owner, ArmyStandardSummonMode.LEGION);
        List<Skeleton> members = KingGuardTracker.legionMembers(data.getArmyStandardLegionId());
        assertEquals(10, members.size());
        KingWorld.floor(14200, 0);
        // The owner moves 200 blocks away, and one tick later every member must be within 4 blocks
        // of him.
        owner.m_6034_(14200.5, 64, 0.5);
        Game.tick(1);
        assertTrue(members.stream().allMatch(m -> m.m_20182_().m_82554_(owner.m_20182_()) < 4.0), "members not recalled");

        // Teleporting to another dimension must end the legion at once, with no tick between:
        // members are removed and the short cooldown is set from the current game time.
        owner.m_8999_(Game.server().m_129880_(Level.f_46429_), 0.5, 64, 0.5, 0, 0);
        long now = Game.server().m_129783_().m_46467_();
        assertNull(data.getArmyStandardLegionId());
        assertTrue(members.stream().allMatch(Skeleton::m_213877_));
        assertEquals(now + ArmyStandardService.DISMISS_COOLDOWN_TICKS, data.getArmyStandardCooldownUntil());
        // A summon straight after the dismissal is refused while the cooldown runs.
        summon(owner, ArmyStandardSummonMode.LEGION);
        assertNull(data.getArmyStandardLegionId());

        ServerPlayer leaving = KingWorld.player("standard_logout", 14300);
        PlayerData leavingData = summon(leaving, ArmyStandardSummonMode.CHAMPION);
        assertNotNull(leavingData.getArmyStandardLegionId());
        // Removing the player from the player list acts as a logout and dismisses his champion
        // with the same short cooldown.
        Game.server().m_6846_().m_11286_(leaving);
        assertNull(leavingData.getArmyStandardLegionId());
        assertEquals(Game.server().m_129783_().m_46467_() + ArmyStandardService.DISMISS_COOLDOWN_TICKS, leavingData.getArmyStandardCooldownUntil());
        // Any guards still owned by the departed player are discarded so they do not remain in the
        // world for later tests.
        KingGuardTracker.ownedGuards(leaving.m_20148_()).forEach(Skeleton::m_146870_);
    }
}
