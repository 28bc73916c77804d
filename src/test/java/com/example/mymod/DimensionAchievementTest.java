/*
 * Checks which of three legendary advancements a player earns on entering the End, based on the
 * divine pieces they carry. A plain player gets heaven_beyond_heavens, a player carrying only the
 * chestplate gets tearing_the_veil, and a player carrying all four pieces gets
 * ascending_the_azure_staircase. Players move between levels through the travel helper, and
 * endAwards reports which of the three awards are done.
 */
package com.example.mymod;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

/** J08: entering the End awards heaven_beyond_heavens, tearing_the_veil or ascending_the_azure_staircase, by the divine pieces carried. */
class DimensionAchievementTest {
    /**
     * The order of this list is the order endAwards reports in, so expected lists must follow it.
     */
    private static final List<String> END_AWARDS = List.of(
            "heaven_beyond_heavens", "tearing_the_veil", "ascending_the_azure_staircase");

    private static Advancement advancement(String path) {
        // Looks up the advancement by its fantasyweapons:legendary/<path> id through the server.
        return Game.server().m_129889_().m_136041_(new ResourceLocation("fantasyweapons", "legendary/" + path));
    }

    private static List<String> endAwards(ServerPlayer player) {
        // Keeps only the awards whose progress is done; the result is empty when none of the three
        // are earned.
        return END_AWARDS.stream().filter(id -> player.m_8960_().m_135996_(advancement(id)).m_8193_()).toList();
    }

    private static void travel(ServerPlayer player, net.minecraft.resources.ResourceKey<Level> to) {
        player.m_5489_(Game.server().m_129880_(to));
    }

    @Test
    void enteringTheEndAwardsHeavenBeyondHeavens() {
        ServerPlayer player = Game.newPlayer("end_walker");
        travel(player, Level.f_46429_);
        // Travelling to f_46429_ earns none of the three awards.
        assertEquals(List.of(), endAwards(player));
        travel(player, Level.f_46430_);
        // The first arrival in f_46430_ earns heaven_beyond_heavens only.
        assertEquals(List.of("heaven_beyond_heavens"), endAwards(player));
        travel(player, Level.f_46428_);
        travel(player, Level.f_46430_);
        // Leaving through f_46428_ and coming back to f_46430_ adds no second award.
        assertEquals(List.of("heaven_beyond_heavens"), endAwards(player));
    }

    @Test
    void godformAndDivinePiecesChooseTheirOwnAward() {
        ServerPlayer bearer = Game.newPlayer("end_bearer");
        bearer.m_150109_().m_36054_(new ItemStack(MyMod.AZURE_COMMAND_CHESTPLATE.get()));
        ServerPlayer god = Game.newPlayer("end_god");
        // The god carries all four pieces and the bearer carries only the chestplate; each is
        // expected to end up with a single award that differs from the plain award.
        for (Item piece : List.of(MyMod.WATCHER_HELMET.get(), MyMod.AZURE_COMMAND_CHESTPLATE.get(), MyMod.WHITE_ASH.get(), MyMod.DIVINE_BOOTS.get())) {
            god.m_150109_().m_36054_(new ItemStack(piece));
        }
        Game.tick(1); // carrying them earns azure_command, and all four ascendancy
        travel(bearer, Level.f_46430_);
        assertEquals(List.of("tearing_the_veil"), endAwards(bearer));

        travel(god, Level.f_46430_);
        assertEquals(List.of("ascending_the_azure_staircase"), endAwards(god));
    }
}
