/*
 * Runs the legion subcommands through the command dispatcher and counts the summoned skeletons
 * with legionOf. An operator source (permission 2) summons one commander, then a squad whose size
 * the command returns, and clear removes and reports the total. A permission-0 source and an
 * unknown legion name are both refused with a failed reply and no entities.
 */
package com.example.mymod.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Game;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** J03: /fantasyweapons legion summon <type> <commander|squad> and /fantasyweapons legion clear (operators only). */
class LegionCommandTest {
    /**
     * Searches a box spanning 30000 each way horizontally for living skeletons tagged as
     * test-legion members whose OwnerUUID is this player, so other players' legions are not
     * counted.
     */
    private static List<Skeleton> legionOf(ServerPlayer owner) {
        return owner.m_9236_().m_6443_(Skeleton.class, new AABB(-30000, -100, -30000, 30000, 400, 30000),
                s -> s.m_6084_() && s.getPersistentData().m_128471_("fantasyweapons:test_legion")
                        && owner.m_20148_().equals(s.getPersistentData().m_128342_("OwnerUUID")));
    }

    @Test
    void operatorSummonsCommanderAndSquadThenClearsThem() {
        ServerPlayer player = Game.newPlayer("legion_op");
        player.m_6034_(2000, 64, 2000);
        CommandSourceStack source = CommandSourceStack.forPlayer(player, 2);

        assertEquals(1, Game.LOADER.commands.m_230957_(source, "fantasyweapons legion summon yueshen commander"));
        List<Skeleton> commander = legionOf(player);
        assertEquals(1, commander.size());
        // The reply is the untranslated keys and arguments joined by spaces: summoned, the
        // legion's name key, the mode key and the count 1.
        assertEquals("command.fantasyweapons.legion.summoned entity.fantasyweapons.legion_commander.yueshen"
                + " command.fantasyweapons.legion.mode.commander 1", source.replies().get(0).message().getString());

        int squad = Game.LOADER.commands.m_230957_(source, "fantasyweapons legion summon jinjun squad");
        // The squad command returns the squad's size, which can be anywhere from 3 to 6.
        assertTrue(squad >= 3 && squad <= 6, "squad of " + squad);
        // The commander from the first summon is still there, so the count is 1 + squad; for
        // example, a squad of 4 gives 5.
        assertEquals(1 + squad, legionOf(player).size());
        assertTrue(source.replies().get(1).success());

        // clear returns how many it removed, and its reply, the third one, repeats that number.
        assertEquals(1 + squad, Game.LOADER.commands.m_230957_(source, "fantasyweapons legion clear"));
        assertTrue(legionOf(player).isEmpty());
        assertEquals("command.fantasyweapons.legion.cleared " + (1 + squad), source.replies().get(2).message().getString());
    }

    @Test
    void nonOperatorAndUnknownLegionAreRefused() {
        ServerPlayer player = Game.newPlayer("legion_guest");
        player.m_6034_(-2000, 64, 2000);
        CommandSourceStack guest = CommandSourceStack.forPlayer(player, 0);
        assertEquals(0, Game.LOADER.commands.m_230957_(guest, "fantasyweapons legion summon huguan commander"));
        assertTrue(legionOf(player).isEmpty());
        assertFalse(guest.replies().get(0).success());

        // The same player at operator level still gets 0 for an unknown legion name such as
        // dragons.
        CommandSourceStack op = CommandSourceStack.forPlayer(player, 2);
        assertEquals(0, Game.LOADER.commands.m_230957_(op, "fantasyweapons legion summon dragons squad"));
        assertTrue(legionOf(player).isEmpty());
        assertFalse(op.replies().get(0).success());
    }
}
