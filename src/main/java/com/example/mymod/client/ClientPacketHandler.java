/*
 * Routes client-bound packet payloads to client-side state holders, renderers and screens, reading
 * the player, level or open screen from the Minecraft instance as each handler needs. Many
 * handlers just forward their arguments to another class. The lobby, shop and title screens are
 * refreshed in place when one of them is already open. Player handlers do nothing while the player
 * field f_91074_ is null. Player-data sync is the one stateful path: syncPlayerData applies the
 * tag at once or parks it in PENDING_PLAYER_DATA, and flushPendingPlayerData retries parked tags
 * until they apply or expire.
 */
package com.example.mymod.client;

import com.example.mymod.Divine.GodformHaloRenderer;
import com.example.mymod.GoldenRush.RadianceHelper;
import com.example.mymod.HUD.MamasDryFoodBagHUD;
import com.example.mymod.LegacyChoice.LegacyChoiceScreen;
import com.example.mymod.YingJie.AfterimageRenderer;
import com.example.mymod.YingJie.ascension.client.ClientYingJieAscensionState;
import com.example.mymod.codex.CodexDiscovery;
import com.example.mymod.codex.client.CodexScreen;
import com.example.mymod.kingarmor.boss.client.EmberEpilogueDialogueScreen;
import com.example.mymod.kingarmor.boss.client.EmberRewardShopScreen;
import com.example.mymod.kingarmor.boss.client.EmberThroneLobbyScreen;
import com.example.mymod.kingarmor.boss.client.ExpeditionDialogueHud;
import com.example.mymod.kingarmor.legion.client.ClientLegionIdentityRegistry;
import com.example.mymod.kingarmor.legion.client.MeteorFallSoundManager;
import com.example.mymod.kingarmor.legion.social.client.ClientLegionSocialState;
import com.example.mymod.kingarmor.relic.client.ClientIronCavalryState;
import com.example.mymod.kingarmor.relic.client.IronCavalryVisualRenderer;
import com.example.mymod.kingarmor.standard.ArmyStandardSummonMode;
import com.example.mymod.kingarmor.standard.client.ArmyStandardScreen;
import com.example.mymod.networking.EmberEpilogueDialoguePacket;
import com.example.mymod.networking.EmberRewardShopSnapshotPacket;
import com.example.mymod.networking.EmberThroneLobbySnapshotPacket;
import com.example.mymod.networking.ExpeditionDialoguePacket;
import com.example.mymod.networking.IronCavalryStatePacket;
import com.example.mymod.networking.IronCavalryVisualPacket;
import com.example.mymod.networking.LegionSocialVisualPacket;
import com.example.mymod.networking.SyncYingJieAscensionPacket;
import com.example.mymod.networking.TitleCatalogPacket;
import com.example.mymod.networking.YingJieAscensionVisualPacket;
import com.example.mymod.playerdata.PlayerDataProvider;
import com.example.mymod.title.client.TitleCatalogScreen;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Client-side packet execution helper.
 */
public final class ClientPacketHandler {
    /**
     * Age limit in milliseconds for a parked entry; one received at 1000 is still retried at 11000
     * (age exactly 10000, not greater) and dropped at 11001.
     */
    private static final long PENDING_PLAYER_DATA_TTL_MS = 10_000L;
    /**
     * Keyed by player UUID, so a second unapplied packet for the same player replaces the first
     * instead of queueing behind it; a plain HashMap with no locking of its own.
     */
    private static final Map<UUID, PendingPlayerData> PENDING_PLAYER_DATA = new HashMap<>();

    private ClientPacketHandler() {}

    /**
     * The forwarding handlers from here on add no checks of their own, so values reach the target
     * class exactly as sent.
     */
    public static void syncGodformFlight(int entityId, UUID playerId, boolean flying) {
        GodformHaloRenderer.updateFlightState(entityId, playerId, flying);
    }

    public static void syncLegionIdentity(int entityId, UUID ownerId, boolean remove) {
        ClientLegionIdentityRegistry.update(entityId, ownerId, remove);
    }

    public static void playLegionSocialVisual(LegionSocialVisualPacket packet) {
        ClientLegionSocialState.handle(packet);
    }

    public static void showExpeditionDialogue(ExpeditionDialoguePacket packet) {
        ExpeditionDialogueHud.show(packet);
    }

    public static void updateIronCavalry(IronCavalryStatePacket.State state) {
        ClientIronCavalryState.update(state);
    }

    public static void playIronCavalryVisual(IronCavalryVisualPacket packet) {
        IronCavalryVisualRenderer.handle(packet);
    }

    public static void syncYingJieAscension(SyncYingJieAscensionPacket packet) {
        ClientYingJieAscensionState.update(packet);
    }

    public static void playYingJieAscensionVisual(YingJieAscensionVisualPacket packet) {
        ClientYingJieAscensionState.addVisual(packet);
    }

    public static void updateMeteorFallSound(UUID castId, int entityId, boolean playing, double x, double y, double z) {
        MeteorFallSoundManager.update(castId, entityId, playing, x, y, z);
    }

    public static void openLegacyChoiceScreen() {
        net.minecraft.client.Minecraft.m_91087_().m_91152_(new LegacyChoiceScreen());
    }

    public static void triggerMamasBagHud() {
        // Returns silently when f_91074_ is null, so a trigger that arrives before a player exists
        // is lost, not deferred.
        Player player = net.minecraft.client.Minecraft.m_91087_().f_91074_;
        if (player != null) {
            MamasDryFoodBagHUD.trigger(player);
        }
    }

    public static void openCodexScreen(int totalEntries, List<CodexDiscovery> discoveries) {
        net.minecraft.client.Minecraft.m_91087_().m_91152_(new CodexScreen(totalEntries, discoveries));
    }

    public static void openArmyStandardScreen(
            boolean hasArmyStandard,
            String legionType,
            ArmyStandardSummonMode summonMode,
            String commandLabel,
            int summonCooldownTicks) {
        net.minecraft.client.Minecraft.m_91087_().m_91152_(new ArmyStandardScreen(
                hasArmyStandard,
                legionType,
                summonMode,
                commandLabel,
                summonCooldownTicks));
    }

    /**
     * An open lobby screen takes every snapshot in place, whatever openScreen() says; otherwise a
     * new screen is built only when openScreen() is true, so a refresh-only snapshot arriving
     * while another screen or none is shown is dropped.
     */
    public static void openEmberThroneLobby(EmberThroneLobbySnapshotPacket snapshot) {
        net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.m_91087_();
        if (minecraft.f_91080_ instanceof EmberThroneLobbyScreen emberThroneLobbyScreen) {
            emberThroneLobbyScreen.applySnapshot(snapshot);
        } else if (snapshot.openScreen()) {
            minecraft.m_91152_(new EmberThroneLobbyScreen(snapshot));
        }
    }

    /**
     * Same rule as the lobby: refresh an open shop screen, else open a new one only when
     * openScreen() is true.
     */
    public static void openEmberRewardShop(EmberRewardShopSnapshotPacket snapshot) {
        net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.m_91087_();
        if (minecraft.f_91080_ instanceof EmberRewardShopScreen emberRewardShopScreen) {
            emberRewardShopScreen.applySnapshot(snapshot);
        } else if (snapshot.openScreen()) {
            minecraft.m_91152_(new EmberRewardShopScreen(snapshot));
        }
    }

    public static void openEmberEpilogueDialogue(EmberEpilogueDialoguePacket dialogue) {
        net.minecraft.client.Minecraft.m_91087_().m_91152_(new EmberEpilogueDialogueScreen(dialogue));
    }

    public static void openTitleCatalog(TitleCatalogPacket snapshot) {
        net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.m_91087_();
        if (minecraft.f_91080_ instanceof TitleCatalogScreen titleCatalogScreen) {
            titleCatalogScreen.applySnapshot(snapshot);
        } else if (snapshot.openScreen()) {
            // An open CodexScreen becomes the parent of the new catalog; from any other screen, or
            // none, the parent is null.
            Screen parent = minecraft.f_91080_ instanceof CodexScreen ? minecraft.f_91080_ : null;
            minecraft.m_91152_(new TitleCatalogScreen(snapshot, parent));
        }
    }

    public static void setStepHeight(float stepHeight) {
        Player player = net.minecraft.client.Minecraft.m_91087_().f_91074_;
        if (player != null) {
            player.m_274367_(stepHeight);
        }
    }

    /**
     * Scans slots 0 through m_6643_() - 1 for a stack whose tag holds mymod:golden_rush_id equal
     * to stackId; stacks failing either tag check are skipped, and if no slot matches the update
     * is dropped.
     */
    public static void setRadiance(UUID stackId, int radiance, int maxRadiance) {
        Player player = net.minecraft.client.Minecraft.m_91087_().f_91074_;
        if (player == null) return;

        for (int index = 0; index < player.m_150109_().m_6643_(); index++) {
            ItemStack stack = player.m_150109_().m_8020_(index);
            if (!stack.m_41782_() || !stack.m_41783_().m_128403_("mymod:golden_rush_id")) {
                continue;
            }

            UUID syncedStackId = stack.m_41783_().m_128342_("mymod:golden_rush_id");
            if (stackId.equals(syncedStackId)) {
                RadianceHelper.setSyncedRadiance(stack, radiance, maxRadiance);
                // Stops at the first match, so a second stack carrying the same id keeps its old
                // radiance.
                return;
            }
        }
    }

    public static void setGlideState(boolean allow, long duration) {
        Player player = net.minecraft.client.Minecraft.m_91087_().f_91074_;
        if (player == null) return;

        // When allowing, the received value is stored under mymod:can_glide_until as sent, with no
        // offset added; otherwise the key is removed, so readers see it absent rather than zero.
        if (allow) {
            player.getPersistentData().m_128356_("mymod:can_glide_until", duration);
        } else {
            player.getPersistentData().m_128473_("mymod:can_glide_until");
        }
    }

    /**
     * Removal needs no level; adding needs f_91073_ to be non-null and playerId to resolve through
     * m_6815_ to a Player, otherwise no decoy is created.
     */
    public static void syncDecoy(int decoyId, int playerId, int duration, boolean remove) {
        if (remove) {
            AfterimageRenderer.removeStationaryDecoy(decoyId);
            return;
        }

        if (net.minecraft.client.Minecraft.m_91087_().f_91073_ == null) return;

        net.minecraft.world.entity.Entity playerEntity =
                net.minecraft.client.Minecraft.m_91087_().f_91073_.m_6815_(playerId);
        if (playerEntity instanceof Player player) {
            AfterimageRenderer.addStationaryDecoy(decoyId, player, duration);
        }
    }

    public static void setErosionLevel(int level) {
        Player player = net.minecraft.client.Minecraft.m_91087_().f_91074_;
        if (player != null) {
            player.getPersistentData().m_128405_("mymod:erosion_level", level);
        }
    }

    /**
     * On a failed apply the tag returned by m_6426_ is parked with the entity id and the current
     * wall-clock time; it lands only once flushPendingPlayerData is called after the entity
     * appears.
     */
    public static void syncPlayerData(int entityId, UUID playerId, CompoundTag data) {
        if (!applyPlayerData(entityId, playerId, data)) {
            PENDING_PLAYER_DATA.put(playerId, new PendingPlayerData(entityId, data.m_6426_(), System.currentTimeMillis()));
        }
    }

    /**
     * Walks every parked entry once: expired ones are removed without an apply attempt, ones that
     * apply are removed, failures stay for the next call; removal goes through the iterator so the
     * map can shrink mid-walk.
     */
    public static void flushPendingPlayerData() {
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<UUID, PendingPlayerData>> iterator = PENDING_PLAYER_DATA.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, PendingPlayerData> entry = iterator.next();
            PendingPlayerData pending = entry.getValue();
            if (now - pending.receivedAt() > PENDING_PLAYER_DATA_TTL_MS) {
                iterator.remove();
                continue;
            }
            if (applyPlayerData(pending.entityId(), entry.getKey(), pending.data())) {
                iterator.remove();
            }
        }
    }

    public static void clearPendingPlayerData() {
        PENDING_PLAYER_DATA.clear();
    }

    /**
     * Succeeds only when a level exists, entityId resolves to a Player and its m_20148_() equals
     * playerId, so data never lands on a different player found at that entity id. It returns true
     * on a match even without the PlayerDataProvider capability, in which case the data is
     * discarded, not retried.
     */
    private static boolean applyPlayerData(int entityId, UUID playerId, CompoundTag data) {
        if (net.minecraft.client.Minecraft.m_91087_().f_91073_ == null) return false;

        Entity entity = net.minecraft.client.Minecraft.m_91087_().f_91073_.m_6815_(entityId);
        if (entity instanceof Player player && player.m_20148_().equals(playerId)) {
            player.getCapability(PlayerDataProvider.CAPABILITY).ifPresent(cap -> cap.deserializeSyncNBT(data));
            return true;
        }
        return false;
    }

    /**
     * Entity id to look up again, the tag to apply, and the System.currentTimeMillis() value at
     * receipt used for expiry.
     */
    private record PendingPlayerData(int entityId, CompoundTag data, long receivedAt) {}
}
