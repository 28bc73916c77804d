/*
 * Registers the PlayerData capability on the mod bus. On the Forge bus it attaches a new provider
 * to each Player and keeps the data consistent through lifecycle events. Clone copies the full NBT
 * from the old entity to the new one. Login, respawn and dimension change push the player's data
 * to that player and to its trackers, and the start of tracking pushes a tracked player's data to
 * the new observer. Login, logout and death all clear per-player runtime state.
 */
package com.example.mymod.playerdata;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 注册 Player Capability，并在玩家生命周期事件中维护动态数据同步。
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class PlayerDataEvents {
    private PlayerDataEvents() {
    }

    @SubscribeEvent
    public static void registerCapabilities(RegisterCapabilitiesEvent event) {
        event.register(PlayerData.class);
    }

    @Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static final class ForgeEvents {
        private ForgeEvents() {
        }

        @SubscribeEvent
        public static void attachCapabilities(AttachCapabilitiesEvent<Entity> event) {
            if (event.getObject() instanceof Player) {
                PlayerDataProvider provider = new PlayerDataProvider();
                event.addCapability(PlayerDataProvider.ID, provider);
                // When the entity's capabilities are invalidated, this invalidates the provider
                // too, so LazyOptionals that are still held stop resolving.
                event.addListener(provider::invalidate);
            }
        }

        @SubscribeEvent
        public static void clonePlayer(PlayerEvent.Clone event) {
            // The original entity's capabilities must be revived before the copy, or the lookup
            // below finds nothing. They are invalidated again once the copy is done.
            event.getOriginal().reviveCaps();
            event.getOriginal().getCapability(PlayerDataProvider.CAPABILITY).ifPresent(oldData ->
                    event.getEntity().getCapability(PlayerDataProvider.CAPABILITY).ifPresent(newData ->
                            newData.deserializeNBT(oldData.serializeNBT())));
            event.getOriginal().invalidateCaps();
            // The full copy also runs on death. Only then is the paladin combat state cleared and
            // runtime state dropped; a non-death clone, such as leaving the End, keeps both.
            if (event.isWasDeath()) {
                event.getEntity().getCapability(PlayerDataProvider.CAPABILITY)
                        .ifPresent(PlayerData::clearPaladinCombatState);
                PlayerRuntimeState.clear(event.getEntity().m_20148_());
            }
        }

        @SubscribeEvent
        public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
            if (event.getEntity() instanceof ServerPlayer player) {
                PlayerRuntimeState.clear(player.m_20148_());
                PlayerDataAccess.sync(player);
            }
        }

        @SubscribeEvent
        public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
            PlayerRuntimeState.clear(event.getEntity().m_20148_());
        }

        @SubscribeEvent
        public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
            if (event.getEntity() instanceof ServerPlayer player) {
                PlayerDataAccess.sync(player);
            }
        }

        @SubscribeEvent
        public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
            if (event.getEntity() instanceof ServerPlayer player) {
                PlayerDataAccess.sync(player);
            }
        }

        @SubscribeEvent
        public static void onStartTracking(PlayerEvent.StartTracking event) {
            // Both sides must be server players, so tracking a non-player entity sends nothing.
            if (event.getEntity() instanceof ServerPlayer observer && event.getTarget() instanceof ServerPlayer trackedPlayer) {
                PlayerDataAccess.syncTo(trackedPlayer, observer);
            }
        }
    }
}
