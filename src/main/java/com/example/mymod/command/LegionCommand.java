/*
 * Registers /fantasyweapons legion, limited to sources with permission level 2. The summon
 * subcommand takes a legion type and a commander or squad mode, spawns a test legion at the
 * running player and reports the member count. The clear subcommand removes that player's test
 * legions.
 */
package com.example.mymod.command;

import com.example.mymod.kingarmor.legion.LegionLifecycleHandler;
import com.example.mymod.kingarmor.legion.LegionSpawnRequest;
import com.example.mymod.kingarmor.legion.LegionSpawner;
import com.example.mymod.kingarmor.legion.LegionType;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class LegionCommand {
  private LegionCommand() {}

  public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
    // One literal is built per LegionType id, each with two mode literals, so adding an enum value
    // adds its subcommands automatically.
    LiteralArgumentBuilder<CommandSourceStack> summon = Commands.m_82127_("summon");
    for (LegionType type : LegionType.values()) {
      summon.then(Commands.m_82127_(type.id())
          .then(Commands.m_82127_("commander")
              .executes(context -> summon(context.getSource(), type,
                  LegionSpawnRequest.SpawnMode.COMMANDER)))
          .then(Commands.m_82127_("squad")
              .executes(context -> summon(context.getSource(), type,
                  LegionSpawnRequest.SpawnMode.SQUAD))));
    }

    dispatcher.register(Commands.m_82127_("fantasyweapons")
        .requires(source -> source.m_6761_(2))
        .then(Commands.m_82127_("legion")
            .then(summon)
            .then(Commands.m_82127_("clear")
                .executes(context -> clear(context.getSource())))));
  }

  private static int summon(
      CommandSourceStack source,
      LegionType type,
      LegionSpawnRequest.SpawnMode mode) throws CommandSyntaxException {
    ServerPlayer player = source.m_81375_();
    // Spawns through a test request, which clear later removes.
    LegionSpawner.SpawnResult result = LegionSpawner.spawn(
        LegionSpawnRequest.test(player, type, mode));
    if (!result.succeeded()) {
      source.m_81352_(Component.m_237115_("command.fantasyweapons.legion.spawn_failed"));
      // On failure the result is 0, so command chains see the summon as unsuccessful.
      return 0;
    }
    // The translation keys are built from the type id and the lowercased mode name, so the
    // language file needs one key per type and per mode. Here the second argument is true, while
    // VIPCommand passes false.
    source.m_288197_(() -> Component.m_237110_(
        "command.fantasyweapons.legion.summoned",
        Component.m_237115_("entity.fantasyweapons.legion_commander."
            + type.id()),
        Component.m_237115_("command.fantasyweapons.legion.mode."
            + mode.name().toLowerCase()),
        result.memberCount()), true);
    // The command result is the number of members spawned, not 1.
    return result.memberCount();
  }

  private static int clear(CommandSourceStack source) throws CommandSyntaxException {
    ServerPlayer player = source.m_81375_();
    int removed = LegionLifecycleHandler.clearTestLegions(player);
    source.m_288197_(() -> Component.m_237110_(
        "command.fantasyweapons.legion.cleared", removed), true);
    // The command result is the number of legions removed, 0 when there were none.
    return removed;
  }
}
