// Stand-in for Minecraft 1.20.1 net.minecraft.world.scores.Scoreboard: teams by name and which team each entry is on.
package net.minecraft.world.scores;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.annotation.Nullable;

public class Scoreboard {
    private final Map<String, PlayerTeam> teams = new HashMap<>();
    private final Map<String, PlayerTeam> teamsByPlayer = new HashMap<>();

    @Nullable
    public PlayerTeam m_83489_(String name) { return teams.get(name); }

    public PlayerTeam m_83492_(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("A team with the name '" + name + "' already exists!");
        PlayerTeam team = new PlayerTeam(this, name);
        teams.put(name, team);
        return team;
    }

    /**
     * Vanilla only clears each player's team lookup, but this also removes each player from the
     * team's own list, leaving it empty.
     */
    public void m_83475_(PlayerTeam team) {
        teams.remove(team.m_5758_());
        for (String player : List.copyOf(team.m_6809_())) m_6519_(player, team);
    }

    public boolean m_6546_(String player, PlayerTeam team) {
        PlayerTeam current = m_83500_(player);
        if (current != null) m_6519_(player, current);
        teamsByPlayer.put(player, team);
        return team.m_6809_().add(player);
    }

    public void m_6519_(String player, PlayerTeam team) {
        if (m_83500_(player) != team) {
            throw new IllegalStateException("Player is either on another team or not on any team. Cannot remove from team '" + team.m_5758_() + "'.");
        }
        teamsByPlayer.remove(player);
        team.m_6809_().remove(player);
    }

    @Nullable
    public PlayerTeam m_83500_(String player) { return teamsByPlayer.get(player); }
}
