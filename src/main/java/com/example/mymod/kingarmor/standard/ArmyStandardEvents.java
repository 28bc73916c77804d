/*
 * Server-side Forge listeners that route game events to ArmyStandardService. Each END-phase player
 * tick drives the owner's legion logic. A death of a tagged legion member can end the legion as
 * defeated. Logout, dimension travel and server stop reset or carry over service state. Traveling
 * has two steps: prepareDimensionChange runs before the move and finishDimensionChange after it
 * arrives, so the service can hold state across the change.
 */
package com.example.mymod.kingarmor.standard;

import com.example.mymod.kingarmor.KingGuardTracker;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ArmyStandardEvents {
    private ArmyStandardEvents() {
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // The END phase only, and server players only, so the service ticks once per tick and
        // never on the client.
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player) {
            ArmyStandardService.tickOwner(player);
        }
    }

    // The owner's legion is defeated when its last living member dies.
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onMemberDeath(LivingDeathEvent event) {
        CompoundTag data = event.getEntity().getPersistentData();
        // Entities lacking the legion marker key, the owner UUID key or the legion id key are
        // ignored.
        if (!data.m_128471_("fantasyweapons:army_standard_legion") || !data.m_128403_("OwnerUUID")
                || !data.m_128403_("fantasyweapons:legion_id")) {
            return;
        }
        UUID legionId = data.m_128342_("fantasyweapons:legion_id");
        // Looks up the owner among online players by the stored UUID; an offline owner gives null
        // and the legion is not ended.
        ServerPlayer owner = event.getEntity().m_20194_().m_6846_().m_11259_(data.m_128342_("OwnerUUID"));
        // isActiveLegion stops a member of an older legion from ending the owner's current one.
        if (owner != null && ArmyStandardService.isActiveLegion(owner, legionId)
                && KingGuardTracker.legionMembers(legionId).stream().noneMatch(member -> member != event.getEntity())) {
            ArmyStandardService.endLegion(owner, ArmyStandardService.EndReason.DEFEATED, false);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Clears the player's session state when they log out.
            ArmyStandardService.resetAfterSession(player);
        }
    }

    @SubscribeEvent
    public static void onTravel(EntityTravelToDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Fires before the move, so state can be set aside while the player still stands in
            // the old dimension.
            ArmyStandardService.prepareDimensionChange(player);
        }
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Fires after arrival and completes what prepareDimensionChange began.
            ArmyStandardService.finishDimensionChange(player);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Drops in-memory service state so nothing carries into the next server started in the
        // same process.
        ArmyStandardService.clearRuntimeState();
    }
}
