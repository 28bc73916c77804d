// Stand-in for Minecraft 1.20.1 net.minecraft.world.scores.Team: a named group of scoreboard entries.
package net.minecraft.world.scores;

import java.util.Collection;

public abstract class Team {
    public enum CollisionRule { ALWAYS, NEVER, PUSH_OTHER_TEAMS, PUSH_OWN_TEAM }

    public abstract String m_5758_();

    public abstract Collection<String> m_6809_();
}
