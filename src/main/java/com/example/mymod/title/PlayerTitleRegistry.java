/*
 * Fixed catalogue of every player title, built once when the class loads and then only read. Each
 * entry pairs an id and look with a condition over the player: godform paths, advancements, armor
 * sets, concept levels or stored player data. Callers fetch titles in descending priority through
 * the list methods, and the service layer uses that order to pick the best title automatically.
 * Registering the same id twice stops class initialization.
 */
package com.example.mymod.title;

import com.example.mymod.Divine.GodformHandler;
import com.example.mymod.MyMod;
import com.example.mymod.YingJie.AdvancementHelper;
import com.example.mymod.YingJie.YingJieHelper;
import com.example.mymod.YingJie.ascension.YingJieAscension;
import com.example.mymod.codex.concept.ConceptDeconstructionService;
import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;

public final class PlayerTitleRegistry {
    /**
     * Shared with the service layer, which looks this title up by id.
     */
    public static final String THRONE_ABOVE_THRONE_ID = "throne_above_throne";
    /**
     * Compared against in the service layer to send a dedicated unlock message for this title.
     */
    public static final String AUTHOR_ID = "author";
    private static final UUID AUTHOR_UUID = UUID.fromString("00000000-0000-4000-8000-000000000000");

    /**
     * Keyed by title id. Insertion order is kept, but callers see priority order through all().
     */
    private static final Map<String, PlayerTitleDefinition> TITLES = new LinkedHashMap<>();

    static {
        register(title("higher_dimensional_overseer", ChatFormatting.GOLD, true, 1_000,
                player -> isGodifiedWithPath(player, "apotheosis_path_watcher")));
        register(title("heavenly_father", ChatFormatting.GOLD, true, 990,
                player -> isGodifiedWithPath(player, "apotheosis_path_azure")));
        register(title("perfect_one", ChatFormatting.GOLD, true, 980,
                player -> isGodifiedWithPath(player, "apotheosis_path_rejects")));
        register(title("mother", ChatFormatting.GOLD, true, 970,
                player -> isGodifiedWithPath(player, "apotheosis_path_divine")));
        register(title("high_god", ChatFormatting.GOLD, true, 900,
                GodformHandler::isGodified));
        register(title("fortunate_immortal", ChatFormatting.AQUA, true, 800,
                player -> AdvancementHelper.hasAdvancement(player, "ascension_to_immortality")
                        && YingJieHelper.hasYingJieInInventory(player)));
        register(title("daluo_golden_immortal", ChatFormatting.GOLD, true, 790,
                player -> YingJieAscension.isAscended(player)
                        && conceptLevel(player, "fantasyweapons:ying_jie") >= 6));
        // The condition only checks the stored unlock, so this title can never be earned by
        // refresh alone and must be granted elsewhere, for example through unlockPermanent. Once
        // granted it always matches.
        register(title(THRONE_ABOVE_THRONE_ID, ChatFormatting.DARK_RED, true, 780,
                player -> hasUnlockedTitle(player, THRONE_ABOVE_THRONE_ID)));
        // Players with no resolvable data get false rather than an error.
        register(title("king_slayer", ChatFormatting.RED, true, 720,
                player -> PlayerDataAccess.get(player)
                        .resolve()
                        .map(PlayerData::isKingSlayerTitleUnlocked)
                        .orElse(false)));
        // Same armor as ember_monarch plus an advancement, ranked higher so auto mode prefers it
        // when both apply.
        register(title("black_emperor", ChatFormatting.DARK_RED, true, 700,
                player -> isWearingKingSet(player)
                        && AdvancementHelper.hasAdvancement(player, "unworthy_throne")));
        // Matches whenever the full king set is worn, with no other requirement.
        register(title("ember_monarch", ChatFormatting.RED, true, 650, PlayerTitleRegistry::isWearingKingSet));
        register(title("galaxy_shepherd", ChatFormatting.BLUE, false, 500,
                PlayerTitleRegistry::isWearingStarlightSet));
        register(title("beast_god", ChatFormatting.GOLD, true, 490,
                player -> conceptLevel(player, "fantasyweapons:ochokochi") >= 6));
        register(title("godseat_marksman", ChatFormatting.DARK_PURPLE, true, 480,
                player -> conceptLevel(player, "fantasyweapons:celestial_downfall_bow") >= 6));
        register(title("dawn_butcher", ChatFormatting.WHITE, false, 470,
                player -> conceptLevel(player, "fantasyweapons:rebirth_sword") >= 6));
        // Hidden title: only the author's account can see or earn it
        register(hiddenTitle(AUTHOR_ID, ChatFormatting.BLUE, true, 2_000,
                player -> AUTHOR_UUID.equals(player.m_20148_()),
                player -> AUTHOR_UUID.equals(player.m_20148_())));
    }

    private PlayerTitleRegistry() {
    }

    /**
     * Builds a new list on each call, highest priority first. The sort is stable, so equal
     * priorities would keep registration order.
     */
    public static List<PlayerTitleDefinition> all() {
        return TITLES.values().stream()
                .sorted(Comparator.comparingInt(PlayerTitleDefinition::priority).reversed())
                .toList();
    }

    /**
     * Unknown ids, including the empty string the service uses for no title, give an empty
     * Optional because no registered id is blank.
     */
    public static Optional<PlayerTitleDefinition> get(String id) {
        return Optional.ofNullable(TITLES.get(id));
    }

    public static List<PlayerTitleDefinition> visibleTo(ServerPlayer player) {
        return all().stream()
                .filter(definition -> definition.visibleTo(player))
                .toList();
    }

    /**
     * putIfAbsent keeps the first definition. A duplicate throws inside the static block and fails
     * class initialization.
     */
    private static void register(PlayerTitleDefinition definition) {
        PlayerTitleDefinition previous = TITLES.putIfAbsent(definition.id(), definition);
        if (previous != null) {
            throw new IllegalStateException("Duplicate player title id: " + definition.id());
        }
    }

    /**
     * Builds a public, collectible title visible to everyone. Keys come from the id: "king_slayer"
     * gives "title.fantasyweapons.king_slayer.name", ".description" and ".unlock".
     */
    private static PlayerTitleDefinition title(String id, ChatFormatting color, boolean bold,
                                               int priority, Predicate<ServerPlayer> condition) {
        String prefix = "title.fantasyweapons." + id;
        return new PlayerTitleDefinition(id, prefix + ".name", prefix + ".description", prefix + ".unlock",
                color, bold, priority, true, condition, player -> true);
    }

    /**
     * Same key layout as title(), but with a custom visibility test, and the title does not count
     * toward the collection.
     */
    private static PlayerTitleDefinition hiddenTitle(String id, ChatFormatting color, boolean bold,
                                                     int priority, Predicate<ServerPlayer> condition,
                                                     Predicate<ServerPlayer> visibility) {
        String prefix = "title.fantasyweapons." + id;
        return new PlayerTitleDefinition(id, prefix + ".name", prefix + ".description", prefix + ".unlock",
                color, bold, priority, false, condition, visibility);
    }

    private static int conceptLevel(ServerPlayer player, String entryId) {
        return ConceptDeconstructionService.level(player, entryId);
    }

    private static boolean hasUnlockedTitle(ServerPlayer player, String titleId) {
        return PlayerDataAccess.get(player).resolve()
                .map(data -> data.hasUnlockedTitle(titleId))
                .orElse(false);
    }

    /**
     * Both parts must hold: being godified alone only qualifies for high_god.
     */
    private static boolean isGodifiedWithPath(ServerPlayer player, String advancement) {
        return GodformHandler.isGodified(player)
                && AdvancementHelper.hasAdvancement(player, advancement);
    }

    private static boolean isWearingKingSet(ServerPlayer player) {
        return isWearingFullSet(player,
                MyMod.KINGS_CROWN.get(),
                MyMod.KINGS_CHESTPLATE.get(),
                MyMod.KINGS_LEGGINGS.get(),
                MyMod.KINGS_BOOTS.get());
    }

    private static boolean isWearingStarlightSet(ServerPlayer player) {
        return isWearingFullSet(player,
                MyMod.STARLIGHT_CROWN.get(),
                MyMod.STARLIGHT_CHESTPLATE.get(),
                MyMod.STARLIGHT_LEGGINGS.get(),
                MyMod.STARLIGHT_BOOTS.get());
    }

    /**
     * Checks all four armor slots in order and stops at the first mismatch. Any missing or
     * different piece fails the whole set.
     */
    private static boolean isWearingFullSet(ServerPlayer player, Item head, Item chest, Item legs, Item feet) {
        return player.m_6844_(EquipmentSlot.HEAD).m_150930_(head)
                && player.m_6844_(EquipmentSlot.CHEST).m_150930_(chest)
                && player.m_6844_(EquipmentSlot.LEGS).m_150930_(legs)
                && player.m_6844_(EquipmentSlot.FEET).m_150930_(feet);
    }
}
