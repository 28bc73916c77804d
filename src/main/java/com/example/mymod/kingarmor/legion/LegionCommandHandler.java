/*
 * Lets the owner of a legion leader cycle the legion's command by interacting with the leader
 * skeleton. The handler acts only on a main-hand interaction by a ServerPlayer passing m_6144_, on
 * a Skeleton whose data carries the leader flag, a LEGION_ID and an OWNER_UUID. A non-owner gets a
 * red message and a failed, cancelled interaction. For the owner, the command is advanced, stored
 * through LegionManager.setCommand and confirmed in gold with the commanderTitle text.
 */
package com.example.mymod.kingarmor.legion;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LegionCommandHandler {
    private LegionCommandHandler() {
    }

    @SubscribeEvent
    public static void onLeaderInteraction(PlayerInteractEvent.EntityInteract event) {
        // Only the main-hand event is handled, so one click changes the command once even though
        // the interaction is reported per hand.
        if (event.getHand() != InteractionHand.MAIN_HAND
                || !(event.getEntity() instanceof ServerPlayer player)
                || !player.m_6144_()
                || !(event.getTarget() instanceof Skeleton leader)) {
            return;
        }

        if (!leader.getPersistentData().m_128471_(LegionDataKeys.IS_LEADER)
                || !leader.getPersistentData().m_128403_(LegionDataKeys.LEGION_ID)
                || !leader.getPersistentData().m_128403_(LegionDataKeys.OWNER_UUID)) {
            return;
        }

        if (!leader.getPersistentData().m_128342_(LegionDataKeys.OWNER_UUID).equals(player.m_20148_())) {
            player.m_5661_(Component.m_237115_("message.fantasyweapons.legion.not_owner")
                    .m_130940_(ChatFormatting.RED), true);
            event.setCancellationResult(InteractionResult.FAIL);
            event.setCanceled(true);
            return;
        }

        // The new command is whatever LegionCommand.next() returns for the stored one, so repeated
        // clicks step through that sequence.
        LegionCommand next = LegionCommand.read(leader.getPersistentData()).next();
        LegionManager.setCommand(leader, next);
        player.m_5661_(Component.m_237110_("message.fantasyweapons.legion.command_changed",
                commanderTitle(leader),
                next.displayName()).m_130940_(ChatFormatting.GOLD), true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        event.setCanceled(true);
    }

    /**
     * The key is built from the raw LEGION_TYPE string, so a stored type X resolves to
     * entity.fantasyweapons.legion_commander.X.
     */
    private static Component commanderTitle(Skeleton leader) {
        String type = leader.getPersistentData().m_128461_(LegionDataKeys.LEGION_TYPE);
        return Component.m_237115_("entity.fantasyweapons.legion_commander." + type);
    }
}
