/*
 * Registers /fwember view <room>, which parses one word as a UUID and opens the invited lobby of
 * that ember throne room for the running player. There is no requires check, so any source may try
 * it. Exceptions from the player lookup propagate as command errors.
 */
package com.example.mymod.command;

import com.example.mymod.kingarmor.boss.EmberThroneRoomManager;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;

public final class EmberThroneCommand {
  private EmberThroneCommand() {}

  public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
    dispatcher.register(Commands.m_82127_("fwember")
        .then(Commands.m_82127_("view")
            .then(Commands.m_82129_("room", StringArgumentType.word())
                .executes(context -> open(context.getSource(),
                    StringArgumentType.getString(context, "room"))))));
  }

  private static int open(CommandSourceStack source, String roomId)
      throws CommandSyntaxException {
    ServerPlayer player = source.m_81375_();
    try {
      EmberThroneRoomManager.openInvitedLobby(player, UUID.fromString(roomId));
      return 1;
    } catch (IllegalArgumentException ignored) {
      return 0;
    }
  }
}
