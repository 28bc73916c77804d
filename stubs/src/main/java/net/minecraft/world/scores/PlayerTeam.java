// Stand-in for Minecraft 1.20.1 net.minecraft.world.scores.PlayerTeam: a scoreboard team: members, friendly fire, collision rule.
package net.minecraft.world.scores;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class PlayerTeam extends Team {
    private final String name;
    private final Set<String> players = new LinkedHashSet<>();
    private boolean allowFriendlyFire = true;
    private CollisionRule collisionRule = CollisionRule.ALWAYS;

    /**
     * The scoreboard is ignored here, and the setters below change only local fields, while
     * Minecraft's team keeps its scoreboard and reports such changes to it.
     */
    public PlayerTeam(Scoreboard scoreboard, String name) {
        this.name = name;
    }

    @Override
    public String m_5758_() { return name; }

    @Override
    public Collection<String> m_6809_() { return players; }

    public boolean m_6260_() { return allowFriendlyFire; }

    public void m_83355_(boolean allow) { this.allowFriendlyFire = allow; }

    public CollisionRule m_7156_() { return collisionRule; }

    public void m_83344_(CollisionRule rule) { this.collisionRule = rule; }
}
