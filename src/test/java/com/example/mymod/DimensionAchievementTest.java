package com.example.mymod;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

/** J08: entering the End awards heaven_beyond_heavens, tearing_the_veil or ascending_the_azure_staircase. */
class DimensionAchievementTest {
    private static final List<String> END_AWARDS = List.of(
            "heaven_beyond_heavens", "tearing_the_veil", "ascending_the_azure_staircase");

    private static Advancement advancement(String path) {
        return Game.server().m_129889_().m_136041_(new ResourceLocation("fantasyweapons", "legendary/" + path));
    }

    private static List<String> endAwards(ServerPlayer player) {
        return END_AWARDS.stream().filter(id -> player.m_8960_().m_135996_(advancement(id)).m_8193_()).toList();
    }

    private static void travel(ServerPlayer player, net.minecraft.resources.ResourceKey<Level> to) {
        player.m_5489_(Game.server().m_129880_(to));
    }

    @Test
    void enteringTheEndAwardsHeavenBeyondHeavens() {
        ServerPlayer player = Game.newPlayer("end_walker");
        travel(player, Level.f_46429_);
        assertEquals(List.of(), endAwards(player));
        travel(player, Level.f_46430_);
        assertEquals(List.of("heaven_beyond_heavens"), endAwards(player));
        travel(player, Level.f_46428_);
        travel(player, Level.f_46430_);
        assertEquals(List.of("heaven_beyond_heavens"), endAwards(player));
    }

    @Test
    void godformAndDivinePiecesChooseTheirOwnAward() {
        ServerPlayer bearer = Game.newPlayer("end_bearer");
        bearer.m_8960_().m_135988_(advancement("azure_command"), "azure_command_chestplate");
        travel(bearer, Level.f_46430_);
        assertEquals(List.of("tearing_the_veil"), endAwards(bearer));

        ServerPlayer god = Game.newPlayer("end_god");
        god.m_8960_().m_135988_(advancement("azure_command"), "azure_command_chestplate");
        god.m_8960_().m_135988_(advancement("ascendancy"), "divine_set");
        travel(god, Level.f_46430_);
        assertEquals(List.of("ascending_the_azure_staircase"), endAwards(god));
    }
}
