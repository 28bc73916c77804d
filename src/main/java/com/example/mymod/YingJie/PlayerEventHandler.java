/*
 * On server login, sends the player their ascension state and apotheosis path so the client starts
 * in step with their advancements. In hardcore worlds it then shows a warning once per player.
 * Both the path and the warning state come from advancements and a persistent-data flag, so they
 * carry over between logins.
 */
package com.example.mymod.YingJie;

import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.SyncApotheosisPathPacket;
import com.example.mymod.networking.SyncAscendedStatePacket;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class PlayerEventHandler {
    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            boolean hasAdv = AdvancementHelper.hasAdvancement(player, "ascension_to_immortality");
            ModMessages.sendToPlayer(new SyncAscendedStatePacket(hasAdv), player);

            // Path codes are 0 for none, or 1 to 4 for the first advancement found in this order,
            // so a player holding several gets the lowest code.
            int pathType = 0;
            if (AdvancementHelper.hasAdvancement(player, "apotheosis_path_watcher")) {
                pathType = 1;
            } else if (AdvancementHelper.hasAdvancement(player, "apotheosis_path_azure")) {
                pathType = 2;
            } else if (AdvancementHelper.hasAdvancement(player, "apotheosis_path_rejects")) {
                pathType = 3;
            } else if (AdvancementHelper.hasAdvancement(player, "apotheosis_path_divine")) {
                pathType = 4;
            }
            ModMessages.sendToPlayer(new SyncApotheosisPathPacket(pathType), player);

            // Only hardcore worlds show the warning. The stored flag keeps it to once per player,
            // even across later logins.
            if (player.m_9236_().m_6106_().m_5466_()) {
                String welcomeKey = "mymod:hardcore_welcome_message_sent";
                if (!player.getPersistentData().m_128471_(welcomeKey)) {
                    Component line1 = Component.m_237115_("chat.fantasyweapons.hardcore_warning_line1")
                            .m_130944_(ChatFormatting.AQUA, ChatFormatting.BOLD);
                    Component line2 = Component.m_237115_("chat.fantasyweapons.hardcore_warning_line2")
                            .m_130940_(ChatFormatting.YELLOW);
                    Component line3 = Component.m_237115_("chat.fantasyweapons.hardcore_warning_line3")
                            .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC);

                    // Blank lines before and after set the three translated lines apart from other
                    // chat.
                    player.m_213846_(Component.m_237113_(""));
                    player.m_213846_(line1);
                    player.m_213846_(line2);
                    player.m_213846_(line3);
                    player.m_213846_(Component.m_237113_(""));

                    player.getPersistentData().m_128379_(welcomeKey, true);
                }
            }
        }
    }
}
