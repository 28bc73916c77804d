/*
 * Runs /VIP666 with a known code word and checks that the non-empty inventory slots hold exactly
 * the four Starlight pieces in slot order. It then runs an unknown code and checks that nothing
 * was added and the last reply is the failing error text.
 */
package com.example.mymod.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Game;
import com.example.mymod.MyMod;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** J02: /VIP666 gives each code word's item set; an unknown code answers an error and gives nothing. */
class VIPCommandTest {
    @Test
    void codeWordGivesItsSetAndUnknownCodeFails() {
        ServerPlayer player = Game.newPlayer("vip");
        CommandSourceStack source = CommandSourceStack.forPlayer(player, 0);
        Game.LOADER.commands.m_230957_(source, "VIP666 Super Star");
        assertEquals(List.of(MyMod.STARLIGHT_CROWN.get(), MyMod.STARLIGHT_CHESTPLATE.get(), MyMod.STARLIGHT_LEGGINGS.get(), MyMod.STARLIGHT_BOOTS.get()),
                player.m_150109_().f_35974_.stream().filter(s -> !s.m_41619_()).map(s -> s.m_41720_()).toList());

        Game.LOADER.commands.m_230957_(source, "VIP666 nonsense");
        // Still four stacks, so the unknown code gave nothing.
        assertEquals(4, player.m_150109_().f_35974_.stream().filter(s -> !s.m_41619_()).count());
        var last = source.replies().get(source.replies().size() - 1);
        assertEquals("無效的神秘文字", last.message().getString());
        assertTrue(!last.success());
    }
}
