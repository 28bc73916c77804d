/*
 * Registers three command trees on the dispatcher from the command registration event: the VIP
 * code command, the legion test command and the ember throne lobby command.
 */
package com.example.mymod.command;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class ModCommands {
  @SubscribeEvent
  public static void onCommandsRegister(RegisterCommandsEvent event) {
    CommandDispatcher<CommandSourceStack> dispatcher =
        event.getDispatcher();

    VIPCommand.register(dispatcher);
    LegionCommand.register(dispatcher);
    EmberThroneCommand.register(dispatcher);
  }
}
