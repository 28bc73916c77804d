// Stand-in for Minecraft 1.20.1 net.minecraft.server.ServerScoreboard: the server's scoreboard (nothing to broadcast in the stand-in).
package net.minecraft.server;

import net.minecraft.world.scores.Scoreboard;

public class ServerScoreboard extends Scoreboard {
}
