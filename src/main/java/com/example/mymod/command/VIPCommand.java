/*
 * Registers /VIP666 <code>, which any source may run. The code is matched against fixed strings,
 * and each match gives the running player a preset set of items and sends a message. An unknown
 * code or a source that is not a player gets an error and result 0.
 */
package com.example.mymod.command;

import com.example.mymod.MyMod;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public class VIPCommand {
  public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
    dispatcher.register(
        Commands.m_82127_("VIP666")
            .requires(source -> true) // 修改成 hasPermission(2) 的話就只能 OP 打
            .then(
                Commands.m_82129_("code", StringArgumentType.greedyString())
                    .executes(
                        context -> {
                          CommandSourceStack source = context.getSource();
                          String code = StringArgumentType.getString(context, "code");

                          // 獲取執行指定的玩家
                          if (source.m_81373_() instanceof ServerPlayer player) {
                            // Matching is exact and case-sensitive, so "shining nikki" falls to
                            // default.
                            switch (code) {
                              // This case and the next give the same chestplate and differ only in
                              // the closing mark of their messages.
                              case "Shining Nikki" -> {
                                giveItem(player, new ItemStack(MyMod.AZURE_COMMAND_CHESTPLATE.get()));
                                // The false second argument keeps the message to the running
                                // source.
                                source.m_288197_(() -> Component.m_237113_("現在是暖暖時間"), false);
                              }
                              case "閃耀暖暖" -> {
                                giveItem(player, new ItemStack(MyMod.AZURE_COMMAND_CHESTPLATE.get()));
                                source.m_288197_(() -> Component.m_237113_("現在是暖暖時間!"), false);
                              }
                              // This case and the next give the same four pieces.
                              case "Infinity Nikki" -> {
                                giveItem(player, new ItemStack(MyMod.AZURE_COMMAND_CHESTPLATE.get()));
                                giveItem(player, new ItemStack(MyMod.WATCHER_HELMET.get()));
                                giveItem(player, new ItemStack(MyMod.WHITE_ASH.get()));
                                giveItem(player, new ItemStack(MyMod.DIVINE_BOOTS.get()));
                                source.m_288197_(() -> Component.m_237113_("現在是暖暖時間"), false);
                              }
                              case "無限暖暖" -> {
                                giveItem(player, new ItemStack(MyMod.AZURE_COMMAND_CHESTPLATE.get()));
                                giveItem(player, new ItemStack(MyMod.WATCHER_HELMET.get()));
                                giveItem(player, new ItemStack(MyMod.WHITE_ASH.get()));
                                giveItem(player, new ItemStack(MyMod.DIVINE_BOOTS.get()));
                                source.m_288197_(() -> Component.m_237113_("現在是暖暖時間!"), false);
                              }
                              case "我的王之力啊" -> {
                                giveItem(player, new ItemStack(MyMod.KINGS_CROWN.get()));
                                giveItem(player, new ItemStack(MyMod.KINGS_LEGGINGS.get()));
                                giveItem(player, new ItemStack(MyMod.KINGS_CHESTPLATE.get()));
                                giveItem(player, new ItemStack(MyMod.KINGS_BOOTS.get()));
                                source.m_288197_(() -> Component.m_237113_("我的王之力啊!!!"), false);
                              }
                              case "I am the King" -> {
                                giveItem(player, new ItemStack(MyMod.KINGS_CROWN.get()));
                                giveItem(player, new ItemStack(MyMod.KINGS_LEGGINGS.get()));
                                giveItem(player, new ItemStack(MyMod.KINGS_CHESTPLATE.get()));
                                giveItem(player, new ItemStack(MyMod.KINGS_BOOTS.get()));
                                source.m_288197_(() -> Component.m_237113_("王權在我手中!"), false);
                              }
                              // A single code gives the four Starlight pieces.
                              case "Super Star" -> {
                                giveItem(player, new ItemStack(MyMod.STARLIGHT_CROWN.get()));
                                giveItem(player, new ItemStack(MyMod.STARLIGHT_CHESTPLATE.get()));
                                giveItem(player, new ItemStack(MyMod.STARLIGHT_LEGGINGS.get()));
                                giveItem(player, new ItemStack(MyMod.STARLIGHT_BOOTS.get()));
                                source.m_288197_(
                                    () -> Component.m_237113_("散是滿天星，聚是一盤沙"), false);
                              }
                              case "何方道友在此渡劫" -> {
                                giveItem(player, new ItemStack(MyMod.YING_JIE.get()));
                                source.m_288197_(() -> Component.m_237113_("哈哈是我啦"), false);
                              }
                              // Returns 0 before the shared return, so an unknown code gives no
                              // items.
                              default -> {
                                source.m_81352_(Component.m_237113_("無效的神秘文字"));
                                return 0;
                              }
                            }
                            return 1;
                          } else {
                            // Sources without a player, such as the console, get this error.
                            source.m_81352_(Component.m_237113_("這個指令只能由玩家執行"));
                            return 0;
                          }
                        })));
  }

  /**
   * Tries the player's inventory first and falls back to m_36176_ when the add reports failure, so
   * the item reaches the player even with a full inventory.
   */
  private static void giveItem(ServerPlayer player, ItemStack stack) {
    if (!player.m_150109_().m_36054_(stack)) {
      player.m_36176_(stack, false);
    }
  }
}
