/*
 * Walks the Army Standard through its full client-server loop. use closes any open screen, uses
 * the item on the server, ticks once and returns the ArmyStandardScreen the client then shows, or
 * null if none opened. Buttons are pressed by their translation keys. The test summons a
 * ten-member legion that starts on ESCORT, orders HOLD, and then dismisses it, checking that the
 * members are removed and a cooldown of just under 200 ticks is set. It also checks that the item
 * no longer opens the screen during that cooldown. The shared player's held item, position and
 * screen are restored at the end.
 */
package com.example.mymod.kingarmor.standard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Game;
import com.example.mymod.MyMod;
import com.example.mymod.kingarmor.KingGuardTracker;
import com.example.mymod.kingarmor.KingWorld;
import com.example.mymod.kingarmor.legion.LegionCommand;
import com.example.mymod.kingarmor.standard.client.ArmyStandardScreen;
import com.example.mymod.networking.ArmyStandardActionPacket;
import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.Test;

/** J68: Army Standard: item use -> OpenArmyStandardScreenPacket -> ArmyStandardScreen -> ArmyStandardActionPacket summon/command/dismiss, cooldowns. */
class ArmyStandardTest {
    static ArmyStandardScreen use(ServerPlayer player) {
        // Clearing the screen first means a null result cannot come from a screen left over from
        // an earlier use.
        Minecraft.m_91087_().m_91152_(null);
        MyMod.ARMY_STANDARD.get().m_7203_(player.m_9236_(), player, InteractionHand.MAIN_HAND);
        Game.tick(1);
        return Minecraft.m_91087_().f_91080_ instanceof ArmyStandardScreen screen ? screen : null;
    }

    @Test
    void standardOpensTheScreenWhoseButtonsSummonCommandAndDismissTheLegion() {
        ServerPlayer player = Game.player();
        Vec3 home = player.m_20182_();
        ItemStack held = player.m_21205_();
        KingWorld.floor(9500, 0);
        player.m_6034_(9500.5, 64, 0.5);
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(MyMod.ARMY_STANDARD.get()));
        SimpleChannel channel = Game.channel();
        channel.clearDeliveries();
        PlayerData data = PlayerDataAccess.get(player).resolve().orElseThrow();

        // pressButton reports whether the button was pressed, and every ArmyStandardActionPacket
        // delivered by the next tick must have been handled with no failure.
        assertTrue(use(player).pressButton("gui.fantasyweapons.army_standard.summon"));
        Game.tick(1);
        assertTrue(channel.deliveries().stream().filter(d -> d.type() == ArmyStandardActionPacket.class).allMatch(d -> d.failure() == null));
        UUID legionId = data.getArmyStandardLegionId();
        assertNotNull(legionId);
        List<Skeleton> members = KingGuardTracker.legionMembers(legionId);
        assertEquals(10, members.size());
        Skeleton leader = KingGuardTracker.legionLeader(legionId).orElseThrow();
        assertEquals(LegionCommand.ESCORT, LegionCommand.read(leader.getPersistentData()));

        ArmyStandardScreen active = use(player);
        // While a legion is active the summon button is refused, but command buttons still work.
        assertFalse(active.pressButton("gui.fantasyweapons.army_standard.summon"));
        assertTrue(active.pressButton("message.fantasyweapons.legion.command.hold"));
        Game.tick(1);
        assertEquals(LegionCommand.HOLD, LegionCommand.read(leader.getPersistentData()));

        assertTrue(use(player).pressButton("gui.fantasyweapons.army_standard.dismiss"));
        Game.tick(1);
        assertNull(data.getArmyStandardLegionId());
        assertTrue(members.stream().allMatch(Skeleton::m_213877_));
        long now = Game.server().m_129783_().m_46467_();
        // The remaining cooldown must be more than 190 and at most 200 ticks, allowing for the
        // ticks that passed since it was set.
        assertTrue(data.getArmyStandardCooldownUntil() - now > 190 && data.getArmyStandardCooldownUntil() - now <= 200);
        assertTrue(player.m_36335_().m_41519_(MyMod.ARMY_STANDARD.get()));
        // During the cooldown, using the standard opens no screen.
        assertNull(use(player));

        Minecraft.m_91087_().m_91152_(null);
        player.m_21008_(InteractionHand.MAIN_HAND, held);
        player.m_6034_(home.f_82479_, home.f_82480_, home.f_82481_);
    }
}
