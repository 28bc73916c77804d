/*
 * Keeps each player's stored title state in line with the registry and picks the title shown
 * beside their name. refresh unlocks newly earned titles, clears a selection that is no longer
 * valid, recalculates the effective title, updates the display name when it changes and caches it
 * by UUID. The other entry points handle screen actions and permanent grants, change player data,
 * call refresh, and send the client a catalogue snapshot.
 */
package com.example.mymod.title;

import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.TitleCatalogPacket;
import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class PlayerTitleService {
    /**
     * Last resolved title id per player, with "" for none. Filled lazily and removed through
     * clearRuntimeState.
     */
    private static final Map<UUID, String> EFFECTIVE_TITLES = new HashMap<>();

    private PlayerTitleService() {
    }

    /**
     * Does nothing when the player has no data. Only visible titles are checked, so a hidden title
     * is never unlocked for players who cannot see it.
     */
    public static void refresh(ServerPlayer player, boolean notifyUnlocks) {
        PlayerDataAccess.get(player).ifPresent(data -> {
            boolean unlockedAny = false;
            for (PlayerTitleDefinition definition : PlayerTitleRegistry.visibleTo(player)) {
                // The condition runs first, so unlockTitle is only called for titles currently
                // earned. Only a true result from it triggers the message and the later snapshot.
                if (definition.matches(player) && data.unlockTitle(definition.id())) {
                    unlockedAny = true;
                    if (notifyUnlocks) {
                        sendUnlockMessage(player, definition);
                    }
                }
            }

            // A selection that is no longer unlocked or visible is dropped, and the player goes
            // back to auto mode instead of showing nothing.
            if (!data.getSelectedTitle().isBlank()
                    && (!data.hasUnlockedTitle(data.getSelectedTitle())
                    || PlayerTitleRegistry.get(data.getSelectedTitle())
                    .filter(definition -> definition.visibleTo(player))
                    .isEmpty())) {
                data.setSelectedTitle("");
                data.setTitleAutoMode(true);
            }

            String effective = resolveEffectiveTitle(player, data);
            // On the first call previous is null, so the display name is always refreshed once.
            String previous = EFFECTIVE_TITLES.put(player.m_20148_(), effective);
            if (!effective.equals(previous)) {
                player.refreshDisplayName();
            }
            if (unlockedAny) {
                sendSnapshot(player, false);
            }
        });
    }

    /**
     * On a cache miss it refreshes first. If the player has no data, refresh stores nothing and
     * the id falls back to "", which gives an empty result.
     */
    public static Optional<PlayerTitleDefinition> effectiveTitle(ServerPlayer player) {
        String id = EFFECTIVE_TITLES.get(player.m_20148_());
        if (id == null) {
            refresh(player, false);
            id = EFFECTIVE_TITLES.getOrDefault(player.m_20148_(), "");
        }
        return PlayerTitleRegistry.get(id)
                .filter(definition -> definition.visibleTo(player));
    }

    public static Optional<Component> decoratedTitle(ServerPlayer player) {
        return effectiveTitle(player).map(PlayerTitleDefinition::decoratedName);
    }

    /**
     * Returns false for an unknown or invisible id, or when the title was already unlocked.
     * Otherwise the title is stored and the client gets a snapshot.
     */
    public static boolean unlockPermanent(ServerPlayer player, String titleId, boolean notify) {
        PlayerTitleDefinition definition = PlayerTitleRegistry.get(titleId)
                .filter(candidate -> candidate.visibleTo(player))
                .orElse(null);
        if (definition == null) {
            return false;
        }
        // A one-element array lets the lambda report its result, since a lambda cannot assign a
        // local variable.
        boolean[] unlocked = {false};
        PlayerDataAccess.update(player, data -> unlocked[0] = data.unlockTitle(titleId), true);
        if (!unlocked[0]) {
            return false;
        }
        if (notify) {
            sendUnlockMessage(player, definition);
        }
        // Runs with notifications off so this unlock is not announced a second time.
        refresh(player, false);
        sendSnapshot(player, false);
        return true;
    }

    /**
     * Each action ends with a snapshot that opens the screen, including EQUIP requests that were
     * ignored because the title is hidden or locked.
     */
    public static void handleAction(ServerPlayer player, TitleScreenAction action, String requestedTitleId) {
        PlayerDataAccess.get(player).ifPresent(data -> {
            switch (action) {
                case OPEN -> refresh(player, true);
                case ENABLE_AUTO -> data.setTitleAutoMode(true);
                case HIDE -> {
                    data.setTitleAutoMode(false);
                    data.setSelectedTitle("");
                }
                case EQUIP -> PlayerTitleRegistry.get(requestedTitleId)
                        .filter(definition -> definition.visibleTo(player))
                        .filter(definition -> data.hasUnlockedTitle(definition.id()))
                        .ifPresent(definition -> {
                            data.setSelectedTitle(definition.id());
                            data.setTitleAutoMode(false);
                        });
            }
            // OPEN has already refreshed, with notifications. The other actions changed the data
            // and refresh silently so the cache and display name pick up the change.
            if (action != TitleScreenAction.OPEN) {
                refresh(player, false);
            }
            sendSnapshot(player, true);
        });
    }

    /**
     * Each entry carries both the stored unlock flag and whether the condition holds right now, so
     * the client can tell earned titles from currently active ones.
     */
    public static void sendSnapshot(ServerPlayer player, boolean openScreen) {
        PlayerDataAccess.get(player).ifPresent(data -> {
            String effective = resolveEffectiveTitle(player, data);
            List<TitleCatalogPacket.Entry> entries = PlayerTitleRegistry.visibleTo(player).stream()
                    .map(definition -> new TitleCatalogPacket.Entry(
                            definition.id(),
                            definition.displayName(),
                            Component.m_237115_(definition.descriptionKey()),
                            Component.m_237115_(definition.unlockHintKey()),
                            definition.rgbColor(),
                            definition.bold(),
                            definition.countsTowardCollection(),
                            data.hasUnlockedTitle(definition.id()),
                            definition.matches(player)
                    ))
                    .toList();
            ModMessages.sendToPlayer(new TitleCatalogPacket(
                    openScreen,
                    data.isTitleAutoMode(),
                    data.getSelectedTitle(),
                    effective,
                    entries), player);
        });
    }

    public static void clearRuntimeState(UUID playerId) {
        EFFECTIVE_TITLES.remove(playerId);
    }

    /**
     * The author title gets its own message without the decorated name. Every other title uses the
     * generic message with the decorated name as its argument.
     */
    private static void sendUnlockMessage(ServerPlayer player, PlayerTitleDefinition definition) {
        player.m_213846_(definition.id().equals(PlayerTitleRegistry.AUTHOR_ID)
                ? Component.m_237115_("message.fantasyweapons.title.author_recognized")
                : Component.m_237110_("message.fantasyweapons.title.unlocked", definition.decoratedName()));
    }

    /**
     * Manual mode returns the selected id only while it is still visible and unlocked, otherwise
     * "". Auto mode takes the first title in priority order that is visible, unlocked and
     * currently matching. For example, a player with ember_monarch (650) and galaxy_shepherd (500)
     * unlocked who wears only the starlight set gets galaxy_shepherd.
     */
    private static String resolveEffectiveTitle(ServerPlayer player, PlayerData data) {
        if (!data.isTitleAutoMode()) {
            return PlayerTitleRegistry.get(data.getSelectedTitle())
                    .filter(definition -> definition.visibleTo(player))
                    .filter(definition -> data.hasUnlockedTitle(definition.id()))
                    .map(PlayerTitleDefinition::id)
                    .orElse("");
        }
        return PlayerTitleRegistry.all().stream()
                .filter(definition -> definition.visibleTo(player))
                .filter(definition -> data.hasUnlockedTitle(definition.id()))
                .filter(definition -> definition.matches(player))
                .findFirst()
                .map(PlayerTitleDefinition::id)
                .orElse("");
    }
}
