/*
 * Holds one player's state for several separate features and converts it to and from NBT. These
 * features are purification and godform values, skill timers, codex discoveries, concept
 * attunements, rebirth-pact kill counts, the paladin shield, the army standard, void walker and
 * recovery positions, the loot warehouse, and titles and banners. Setters clamp or normalise their
 * input, and the NBT readers apply the same clamps to loaded data, so stored values stay within
 * fixed ranges. serializeSyncNBT writes a subset, and serializeNBT starts from that tag and adds
 * the rest. In the same way deserializeNBT calls deserializeSyncNBT first, so reading a sync tag
 * alone leaves the codex, army standard, rebirth pacts, recovery, warehouse, titles and
 * bastion-banner fields untouched. Every collection except the skill timers keeps insertion order,
 * and that is the order in which it is written to NBT lists.
 */
package com.example.mymod.playerdata;

import com.example.mymod.LootToken.LootWarehouseData;
import com.example.mymod.codex.CodexDiscovery;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;

/**
 * A plain mutable holder; fresh instances start from the same defaults the readers substitute for
 * blank data, such as mode "survival" and dimension "minecraft:overworld".
 */
public class PlayerData {
    /**
     * Never negative: both setPurificationLayers and the sync reader pass the value through
     * Math.max(0, …).
     */
    private int purificationLayers = 0;
    private boolean godified = false;
    /**
     * Kept within 0..4 by setApotheosisPath, e.g. 7 is stored as 4 and -1 as 0; the sync reader
     * goes through the same setter.
     */
    private int apotheosisPath = 0;
    /**
     * Floored at 0 by its setter, which the sync reader also uses, so a negative saved value loads
     * as 0.
     */
    private int godformHealTimer = 0;
    /**
     * NBT keys; the readers look values up only by these exact strings, so renaming one makes
     * previously saved data for that field read back as the library's default for a missing key.
     */
    private static final String PURIFICATION_LAYERS_KEY = "purification_layers";
    private static final String GODIFIED_KEY = "godified";
    private static final String APOTHEOSIS_PATH_KEY = "apotheosis_path";
    private static final String GODFORM_HEAL_TIMER_KEY = "godform_heal_timer";
    private static final String SKILL_TIMERS_KEY = "skill_timers";
    private static final String CODEX_DISCOVERIES_KEY = "codex_discoveries";
    private static final String CODEX_GRANTED_KEY = "codex_granted";
    private static final String CODEX_OBSERVED_ITEMS_KEY = "codex_observed_items";
    private static final String CODEX_SCHEMA_VERSION_KEY = "codex_schema_version";
    private static final String CONCEPT_ATTUNEMENTS_KEY = "concept_attunements";
    private static final String CONCEPT_ENTRY_KEY = "entry";
    private static final String CONCEPT_LEVEL_KEY = "level";
    private static final String CONCEPT_ENABLED_KEY = "enabled";
    private static final String CONCEPT_DISABLED_LEVELS_KEY = "disabled_levels";
    private static final String REBIRTH_PACTS_KEY = "rebirth_pacts";
    /**
     * Only positive timer values are stored, so an absent key and a cleared timer both read as 0
     * through getSkillTimer; being a HashMap, its entries are written to the skill_timers tag in
     * no particular order.
     */
    private final Map<String, Long> skillTimers = new HashMap<>();
    /**
     * Keyed by each discovery's itemId(); the linked map keeps first-added order for
     * getCodexDiscoveries and the saved list, and replacing a value keeps its position.
     */
    private final Map<String, CodexDiscovery> codexDiscoveries = new LinkedHashMap<>();
    /**
     * Tracked apart from codexDiscoveries, so an item can be observed without having a discovery
     * entry, and the reverse.
     */
    private final Set<String> codexObservedItems = new LinkedHashSet<>();
    /**
     * Levels 1..64 per entry id; a level of 0 is never stored, the entry is removed instead.
     */
    private final Map<String, Integer> conceptAttunements = new LinkedHashMap<>();
    /**
     * Levels switched off per entry; keys exist only for ids present in conceptAttunements,
     * because removing an attunement removes its set and toggling requires a nonzero level.
     */
    private final Map<String, Set<Integer>> disabledConceptAttunements = new LinkedHashMap<>();
    /**
     * Kill counts per entity type id, kept within 1..108; reaching 108 counts as a completed pact.
     */
    private final Map<String, Integer> rebirthPactKills = new LinkedHashMap<>();
    private static final String PALADIN_STAGE_KEY = "paladin_stage";
    private static final String PALADIN_SHIELD_LAYERS_KEY = "paladin_shield_layers";
    private static final String PALADIN_SHIELD_EXPIRES_KEY = "paladin_shield_expires";
    private static final String ARMY_STANDARD_LEGION_KEY = "army_standard_legion";
    private static final String ARMY_STANDARD_TYPE_KEY = "army_standard_type";
    private static final String ARMY_STANDARD_DIMENSION_KEY = "army_standard_dimension";
    private static final String ARMY_STANDARD_ANCHOR_KEY = "army_standard_anchor";
    private static final String ARMY_STANDARD_COOLDOWN_KEY = "army_standard_cooldown";
    private static final String VOID_WALKER_ACTIVE_KEY = "void_walker_active";
    private static final String VOID_WALKER_ORIGINAL_MODE_KEY = "void_walker_original_mode";
    private static final String VOID_WALKER_AUTOMATIC_KEY = "void_walker_automatic";
    private static final String VOID_WALKER_HAD_NIGHT_VISION_KEY = "void_walker_had_night_vision";
    private static final String VOID_WALKER_NIGHT_VISION_DURATION_KEY = "void_walker_night_vision_duration";
    private static final String VOID_WALKER_NIGHT_VISION_AMPLIFIER_KEY = "void_walker_night_vision_amplifier";
    private static final String VOID_WALKER_NIGHT_VISION_AMBIENT_KEY = "void_walker_night_vision_ambient";
    private static final String VOID_WALKER_NIGHT_VISION_VISIBLE_KEY = "void_walker_night_vision_visible";
    private static final String VOID_WALKER_NIGHT_VISION_ICON_KEY = "void_walker_night_vision_icon";
    private static final String VOID_WALKER_SAFE_DIMENSION_KEY = "void_walker_safe_dimension";
    private static final String VOID_WALKER_SAFE_X_KEY = "void_walker_safe_x";
    private static final String VOID_WALKER_SAFE_Y_KEY = "void_walker_safe_y";
    private static final String VOID_WALKER_SAFE_Z_KEY = "void_walker_safe_z";
    private static final String VOID_WALKER_SAFE_YAW_KEY = "void_walker_safe_yaw";
    private static final String VOID_WALKER_SAFE_PITCH_KEY = "void_walker_safe_pitch";
    private static final String YING_JIE_DALUO_RECOVERY_KEY = "ying_jie_daluo_recovery";
    private static final String YING_JIE_DALUO_DIMENSION_KEY = "ying_jie_daluo_dimension";
    private static final String YING_JIE_DALUO_SAFE_X_KEY = "ying_jie_daluo_safe_x";
    private static final String YING_JIE_DALUO_SAFE_Y_KEY = "ying_jie_daluo_safe_y";
    private static final String YING_JIE_DALUO_SAFE_Z_KEY = "ying_jie_daluo_safe_z";
    private static final String YING_JIE_DALUO_SAFE_YAW_KEY = "ying_jie_daluo_safe_yaw";
    private static final String YING_JIE_DALUO_SAFE_PITCH_KEY = "ying_jie_daluo_safe_pitch";
    private static final String YING_JIE_DALUO_FALLBACK_X_KEY = "ying_jie_daluo_fallback_x";
    private static final String YING_JIE_DALUO_FALLBACK_Y_KEY = "ying_jie_daluo_fallback_y";
    private static final String YING_JIE_DALUO_FALLBACK_Z_KEY = "ying_jie_daluo_fallback_z";
    private static final String YING_JIE_DALUO_HAD_MAYFLY_KEY = "ying_jie_daluo_had_mayfly";
    private static final String YING_JIE_DALUO_HAD_FLYING_KEY = "ying_jie_daluo_had_flying";
    private static final String LOOT_WAREHOUSE_KEY = "loot_warehouse";
    private static final String UNLOCKED_TITLES_KEY = "unlocked_titles";
    private static final String SELECTED_TITLE_KEY = "selected_title";
    private static final String TITLE_AUTO_MODE_KEY = "title_auto_mode";
    private static final String BASTION_BANNER_CLAIMED_KEY = "bastion_banner_claimed";
    private static final String LEGION_VICTORY_BANNERS_KEY = "legion_victory_banners";
    private static final String SELECTED_LEGION_BANNER_KEY = "selected_legion_banner";
    private static final String EMBER_BANNER_APPEARANCE_KEY = "ember_banner_appearance";
    private static final String EMBER_BANNER_APPEARANCE_CLAIMED_KEY = "ember_banner_appearance_claimed";
    private static final String LONE_KING_AURA_KEY = "lone_king_aura";
    private static final String LONE_KING_PROOF_CLAIMED_KEY = "lone_king_proof_claimed";
    private static final String KING_SLAYER_TITLE_KEY = "king_slayer_title";
    /**
     * 0 means idle, 1 waiting (setPaladinWaiting), 2 shield active (setPaladinShield); the sync
     * reader zeroes layers and expiry for any stage other than 2.
     */
    private int paladinStage = 0;
    private int paladinShieldLayers = 0;
    private long paladinShieldExpiresAt = 0L;
    private boolean codexGranted = false;
    private int codexSchemaVersion = 0;
    /**
     * Null means no standard is active; it is written only when non-null and read back as null
     * when absent.
     */
    private UUID armyStandardLegionId;
    private String armyStandardType = "";
    private String armyStandardDimension = "";
    /**
     * Dimension and anchor are stored exactly as passed, with no range check; only the cooldown
     * below is floored at 0.
     */
    private long armyStandardAnchor = 0L;
    /**
     * Independent of the legion fields: clearArmyStandardLegion leaves it alone, so a cooldown
     * survives clearing the standard.
     */
    private long armyStandardCooldownUntil = 0L;
    private boolean voidWalkerActive = false;
    /**
     * beginVoidWalker and the sync reader both substitute "survival" for a null or blank mode, so
     * this is never blank.
     */
    private String voidWalkerOriginalMode = "survival";
    private boolean voidWalkerAutomatic = false;
    /**
     * Night vision values passed to beginVoidWalker; duration and amplifier are floored at 0, and
     * clearVoidWalkerState resets every one of them.
     */
    private boolean voidWalkerHadNightVision = false;
    private int voidWalkerNightVisionDuration = 0;
    private int voidWalkerNightVisionAmplifier = 0;
    private boolean voidWalkerNightVisionAmbient = false;
    private boolean voidWalkerNightVisionVisible = false;
    private boolean voidWalkerNightVisionIcon = false;
    /**
     * A null or blank dimension never replaces this value in updateVoidWalkerSafePosition, and the
     * reader falls back to the overworld when the stored string is blank.
     */
    private String voidWalkerSafeDimension = "minecraft:overworld";
    private double voidWalkerSafeX = 0.0;
    private double voidWalkerSafeY = 0.0;
    private double voidWalkerSafeZ = 0.0;
    private float voidWalkerSafeYaw = 0.0F;
    private float voidWalkerSafePitch = 0.0F;
    /**
     * Set by beginYingJieDaluoRecovery and reset by clearYingJieDaluoRecovery; the dimension, safe
     * position and fallback fields below keep their values after the reset.
     */
    private boolean yingJieDaluoRecoveryPending = false;
    private String yingJieDaluoDimension = "minecraft:overworld";
    private double yingJieDaluoSafeX = 0.0;
    private double yingJieDaluoSafeY = 0.0;
    private double yingJieDaluoSafeZ = 0.0;
    private float yingJieDaluoSafeYaw = 0.0F;
    private float yingJieDaluoSafePitch = 0.0F;
    /**
     * Fallback coordinates are set only by beginYingJieDaluoRecovery;
     * updateYingJieDaluoSafePosition leaves them unchanged.
     */
    private double yingJieDaluoFallbackX = 0.0;
    private double yingJieDaluoFallbackY = 0.0;
    private double yingJieDaluoFallbackZ = 0.0;
    private boolean yingJieDaluoHadMayfly = false;
    private boolean yingJieDaluoHadFlying = false;
    /**
     * The same instance for the life of this object: getLootWarehouse hands out the live object,
     * serializeNBT writes it, and deserializeNBT reads into it rather than replacing it.
     */
    private final LootWarehouseData lootWarehouse = new LootWarehouseData();
    private final Set<String> unlockedTitles = new LinkedHashSet<>();
    /**
     * Not checked against unlockedTitles by the setter or the reader, unlike selectedLegionBanner.
     */
    private String selectedTitle = "";
    /**
     * Defaults to true, which matches what deserializeNBT uses when the key is missing.
     */
    private boolean titleAutoMode = true;
    private boolean bastionBannerClaimed = false;
    private final Set<String> legionVictoryBanners = new LinkedHashSet<>();
    /**
     * Either "" or a member of legionVictoryBanners whenever it is set through
     * setSelectedLegionBanner or the sync reader.
     */
    private String selectedLegionBanner = "";
    /**
     * These flags are one-way through the unlock methods; only deserialization or the claim
     * setters can turn them back to false.
     */
    private boolean emberBannerAppearanceUnlocked = false;
    private boolean emberBannerAppearanceClaimed = false;
    private boolean loneKingAuraUnlocked = false;
    private boolean loneKingProofClaimed = false;
    private boolean kingSlayerTitleUnlocked = false;

    public int getPurificationLayers() {
        return purificationLayers;
    }

    /**
     * Negative input is stored as 0, e.g. -3 becomes 0.
     */
    public void setPurificationLayers(int value) {
        this.purificationLayers = Math.max(0, value);
    }

    public boolean isGodified() {
        return godified;
    }

    public void setGodified(boolean value) {
        this.godified = value;
    }

    public int getApotheosisPath() {
        return apotheosisPath;
    }

    public void setApotheosisPath(int value) {
        this.apotheosisPath = Math.max(0, Math.min(4, value));
    }

    public int getGodformHealTimer() {
        return godformHealTimer;
    }

    public void setGodformHealTimer(int value) {
        this.godformHealTimer = Math.max(0, value);
    }

    /**
     * Returns 0 for a key with no stored timer.
     */
    public long getSkillTimer(String key) {
        return skillTimers.getOrDefault(key, 0L);
    }

    /**
     * Zero or negative removes the key instead of storing it. For example, after
     * setSkillTimer("x", 0), getSkillTimer("x") returns 0 and nothing is saved under that key.
     */
    public void setSkillTimer(String key, long value) {
        if (value <= 0L) {
            skillTimers.remove(key);
        } else {
            skillTimers.put(key, value);
        }
    }

    /**
     * Same effect as setSkillTimer(key, 0).
     */
    public void clearSkillTimer(String key) {
        skillTimers.remove(key);
    }

    /**
     * Returns an unmodifiable snapshot in insertion order; later changes to this object are not
     * reflected in it.
     */
    public List<CodexDiscovery> getCodexDiscoveries() {
        return List.copyOf(codexDiscoveries.values());
    }

    public boolean hasCodexDiscovery(String itemId) {
        return codexDiscoveries.containsKey(itemId);
    }

    /**
     * Returns true only when no discovery existed for that item id; an existing entry is kept as
     * is, so overwriting one needs replaceCodexDiscovery.
     */
    public boolean addCodexDiscovery(CodexDiscovery discovery) {
        return codexDiscoveries.putIfAbsent(discovery.itemId(), discovery) == null;
    }

    /**
     * Counterpart of addCodexDiscovery: it only overwrites and never inserts, so false means there
     * was no entry for that item id.
     */
    public boolean replaceCodexDiscovery(CodexDiscovery discovery) {
        if (!codexDiscoveries.containsKey(discovery.itemId())) return false;
        codexDiscoveries.put(discovery.itemId(), discovery);
        return true;
    }

    public void removeCodexDiscovery(String itemId) {
        codexDiscoveries.remove(itemId);
    }

    public boolean hasObservedCodexItem(String itemId) {
        return codexObservedItems.contains(itemId);
    }

    /**
     * Set.add returns true only the first time an item id is observed.
     */
    public boolean observeCodexItem(String itemId) {
        return codexObservedItems.add(itemId);
    }

    /**
     * Swaps in discovery.reveal() only when an entry exists and is not yet revealed; false covers
     * both a missing entry and one already revealed.
     */
    public boolean revealCodexDiscovery(String itemId) {
        CodexDiscovery discovery = codexDiscoveries.get(itemId);
        if (discovery != null && !discovery.revealed()) {
            codexDiscoveries.put(itemId, discovery.reveal());
            return true;
        }
        return false;
    }

    public boolean isCodexGranted() {
        return codexGranted;
    }

    public void setCodexGranted(boolean codexGranted) {
        this.codexGranted = codexGranted;
    }

    public int getCodexSchemaVersion() {
        return codexSchemaVersion;
    }

    /**
     * Floored at 0 here, and the full reader goes through this setter too.
     */
    public void setCodexSchemaVersion(int codexSchemaVersion) {
        this.codexSchemaVersion = Math.max(0, codexSchemaVersion);
    }

    /**
     * Returns 0 for an entry that was never attuned or was removed.
     */
    public int getConceptAttunementLevel(String entryId) {
        return conceptAttunements.getOrDefault(entryId, 0);
    }

    /**
     * Null or blank ids are ignored. The level is clamped to 0..64, e.g. 70 stores 64, and -2
     * clamps to 0, which deletes the entry and its disabled-level set. A lower nonzero level keeps
     * the disabled set as is; levels above the new level then have no effect in
     * isConceptAttunementEnabled and are dropped when saved data is next read.
     */
    public void setConceptAttunementLevel(String entryId, int level) {
        if (entryId == null || entryId.isBlank()) return;
        int clamped = Math.max(0, Math.min(64, level));
        if (clamped == 0) {
            conceptAttunements.remove(entryId);
            disabledConceptAttunements.remove(entryId);
        } else {
            conceptAttunements.put(entryId, clamped);
        }
    }

    /**
     * A level counts as enabled only if it is within 1..current level and not in the disabled set.
     * For example, with level 3 and disabled {2}, level 2 gives false, 3 gives true, and 4 gives
     * false.
     */
    public boolean isConceptAttunementEnabled(String entryId, int level) {
        return level > 0 && level <= getConceptAttunementLevel(entryId)
                && !disabledConceptAttunements.getOrDefault(entryId, Set.of()).contains(level);
    }

    /**
     * Levels outside 1..current level are ignored, so an entry must already be attuned before a
     * level can be toggled. Enabling removes the level and drops the set once it is empty, which
     * keeps the no-empty-set rule. Disabling adds to a set created on demand, and repeating it
     * changes nothing.
     */
    public void setConceptAttunementEnabled(String entryId, int level, boolean enabled) {
        if (level <= 0 || level > getConceptAttunementLevel(entryId)) return;
        if (enabled) {
            Set<Integer> disabled = disabledConceptAttunements.get(entryId);
            if (disabled != null) {
                disabled.remove(level);
                if (disabled.isEmpty()) disabledConceptAttunements.remove(entryId);
            }
        } else {
            disabledConceptAttunements.computeIfAbsent(entryId, key -> new LinkedHashSet<>()).add(level);
        }
    }

    public int getRebirthPactKills(String entityTypeId) {
        return rebirthPactKills.getOrDefault(entityTypeId, 0);
    }

    /**
     * Null or blank ids are ignored, and kills are clamped to 0..108. For example, 150 stores 108
     * and completes the pact, while 0 or less removes the entry.
     */
    public void setRebirthPactKills(String entityTypeId, int kills) {
        if (entityTypeId == null || entityTypeId.isBlank()) return;
        int clamped = Math.max(0, Math.min(108, kills));
        if (clamped == 0) rebirthPactKills.remove(entityTypeId);
        else rebirthPactKills.put(entityTypeId, clamped);
    }

    /**
     * Because counts are capped at 108, this is true exactly when the stored count equals the cap.
     */
    public boolean hasRebirthPact(String entityTypeId) {
        return getRebirthPactKills(entityTypeId) >= 108;
    }

    /**
     * Counts entries at the 108 cap; entries below it are pacts still in progress.
     */
    public int getCompletedRebirthPactCount() {
        return (int) rebirthPactKills.values().stream().filter(kills -> kills >= 108).count();
    }

    /**
     * An unmodifiable copy whose iteration order is unspecified, unlike the linked map it comes
     * from.
     */
    public Map<String, Integer> getRebirthPactProgress() {
        return Map.copyOf(rebirthPactKills);
    }

    public int getPaladinStage() {
        return paladinStage;
    }

    public int getPaladinShieldLayers() {
        return paladinShieldLayers;
    }

    public long getPaladinShieldExpiresAt() {
        return paladinShieldExpiresAt;
    }

    /** Stage 1: waiting, with no shield. */
    public void setPaladinWaiting() {
        // Zeroing layers and expiry keeps stage 1 consistent with what the sync reader enforces
        // for any stage other than 2.
        paladinStage = 1;
        paladinShieldLayers = 0;
        paladinShieldExpiresAt = 0L;
    }

    /** Stage 2: shield active with the given layers until the given time. */
    public void setPaladinShield(int layers, long expiresAt) {
        // Layers are clamped to 0..64 and expiry is floored at 0, matching the reader; e.g. 100
        // layers are stored as 64.
        paladinStage = 2;
        paladinShieldLayers = Math.max(0, Math.min(64, layers));
        paladinShieldExpiresAt = Math.max(0L, expiresAt);
    }

    /**
     * Changes only the layer count, not the stage or expiry; a value set outside stage 2 is zeroed
     * the next time sync data is read.
     */
    public void setPaladinShieldLayers(int layers) {
        paladinShieldLayers = Math.max(0, Math.min(64, layers));
    }

    /**
     * Returns to stage 0 with no shield, the same state a fresh instance starts in.
     */
    public void clearPaladinCombatState() {
        paladinStage = 0;
        paladinShieldLayers = 0;
        paladinShieldExpiresAt = 0L;
    }

    public UUID getArmyStandardLegionId() {
        return armyStandardLegionId;
    }

    public String getArmyStandardType() {
        return armyStandardType;
    }

    public String getArmyStandardDimension() {
        return armyStandardDimension;
    }

    public long getArmyStandardAnchor() {
        return armyStandardAnchor;
    }

    public long getArmyStandardCooldownUntil() {
        return armyStandardCooldownUntil;
    }

    /**
     * Overwrites the legion, type, dimension and anchor together, storing them as given; the
     * cooldown is managed separately through setArmyStandardCooldownUntil.
     */
    public void activateArmyStandard(UUID legionId, String type, String dimension, long anchor) {
        armyStandardLegionId = legionId;
        armyStandardType = type;
        armyStandardDimension = dimension;
        armyStandardAnchor = anchor;
    }

    /**
     * Moves the anchor and dimension without touching the legion id or type.
     */
    public void updateArmyStandardAnchor(String dimension, long anchor) {
        armyStandardDimension = dimension;
        armyStandardAnchor = anchor;
    }

    /**
     * Resets the four standard fields to their empty values, which is also what the reader
     * produces when they are missing; the cooldown is kept.
     */
    public void clearArmyStandardLegion() {
        armyStandardLegionId = null;
        armyStandardType = "";
        armyStandardDimension = "";
        armyStandardAnchor = 0L;
    }

    /**
     * Negative times are stored as 0, and the reader applies the same floor.
     */
    public void setArmyStandardCooldownUntil(long cooldownUntil) {
        armyStandardCooldownUntil = Math.max(0L, cooldownUntil);
    }

    public boolean isVoidWalkerActive() {
        return voidWalkerActive;
    }

    public String getVoidWalkerOriginalMode() {
        return voidWalkerOriginalMode;
    }

    public boolean isVoidWalkerAutomatic() {
        return voidWalkerAutomatic;
    }

    public boolean hadVoidWalkerNightVision() {
        return voidWalkerHadNightVision;
    }

    public int getVoidWalkerNightVisionDuration() {
        return voidWalkerNightVisionDuration;
    }

    public int getVoidWalkerNightVisionAmplifier() {
        return voidWalkerNightVisionAmplifier;
    }

    public boolean isVoidWalkerNightVisionAmbient() {
        return voidWalkerNightVisionAmbient;
    }

    public boolean isVoidWalkerNightVisionVisible() {
        return voidWalkerNightVisionVisible;
    }

    public boolean isVoidWalkerNightVisionIcon() {
        return voidWalkerNightVisionIcon;
    }

    public String getVoidWalkerSafeDimension() {
        return voidWalkerSafeDimension;
    }

    public double getVoidWalkerSafeX() {
        return voidWalkerSafeX;
    }

    public double getVoidWalkerSafeY() {
        return voidWalkerSafeY;
    }

    public double getVoidWalkerSafeZ() {
        return voidWalkerSafeZ;
    }

    public float getVoidWalkerSafeYaw() {
        return voidWalkerSafeYaw;
    }

    public float getVoidWalkerSafePitch() {
        return voidWalkerSafePitch;
    }

    /**
     * Marks the void walker active and records the previous mode, the night vision values and a
     * safe position in one call. A null or blank mode becomes survival, and a negative duration or
     * amplifier becomes 0. The position goes through updateVoidWalkerSafePosition, so its
     * blank-dimension rule applies here too.
     */
    public void beginVoidWalker(String originalMode, boolean automatic, boolean hadNightVision, int nightVisionDuration,
            int nightVisionAmplifier, boolean nightVisionAmbient, boolean nightVisionVisible, boolean nightVisionIcon,
            String dimension, double x, double y, double z, float yaw, float pitch) {
        voidWalkerActive = true;
        voidWalkerOriginalMode = originalMode == null || originalMode.isBlank() ? "survival" : originalMode;
        voidWalkerAutomatic = automatic;
        voidWalkerHadNightVision = hadNightVision;
        voidWalkerNightVisionDuration = Math.max(0, nightVisionDuration);
        voidWalkerNightVisionAmplifier = Math.max(0, nightVisionAmplifier);
        voidWalkerNightVisionAmbient = nightVisionAmbient;
        voidWalkerNightVisionVisible = nightVisionVisible;
        voidWalkerNightVisionIcon = nightVisionIcon;
        updateVoidWalkerSafePosition(dimension, x, y, z, yaw, pitch);
    }

    /**
     * A null or blank dimension keeps the previously stored one while the coordinates and angles
     * are still replaced; e.g. ("", 10, 64, 10, 0, 0) moves the point within the stored dimension.
     */
    public void updateVoidWalkerSafePosition(String dimension, double x, double y, double z, float yaw, float pitch) {
        if (dimension != null && !dimension.isBlank()) {
            voidWalkerSafeDimension = dimension;
        }
        voidWalkerSafeX = x;
        voidWalkerSafeY = y;
        voidWalkerSafeZ = z;
        voidWalkerSafeYaw = yaw;
        voidWalkerSafePitch = pitch;
    }

    /**
     * Resets the active flag, the automatic flag and the night vision values only. The original
     * mode and safe position keep their last values and are still written by serializeSyncNBT.
     */
    public void clearVoidWalkerState() {
        voidWalkerActive = false;
        voidWalkerAutomatic = false;
        voidWalkerHadNightVision = false;
        voidWalkerNightVisionDuration = 0;
        voidWalkerNightVisionAmplifier = 0;
        voidWalkerNightVisionAmbient = false;
        voidWalkerNightVisionVisible = false;
        voidWalkerNightVisionIcon = false;
    }

    public boolean isYingJieDaluoRecoveryPending() {
        return yingJieDaluoRecoveryPending;
    }

    public String getYingJieDaluoDimension() {
        return yingJieDaluoDimension;
    }

    public double getYingJieDaluoSafeX() {
        return yingJieDaluoSafeX;
    }

    public double getYingJieDaluoSafeY() {
        return yingJieDaluoSafeY;
    }

    public double getYingJieDaluoSafeZ() {
        return yingJieDaluoSafeZ;
    }

    public float getYingJieDaluoSafeYaw() {
        return yingJieDaluoSafeYaw;
    }

    public float getYingJieDaluoSafePitch() {
        return yingJieDaluoSafePitch;
    }

    public double getYingJieDaluoFallbackX() {
        return yingJieDaluoFallbackX;
    }

    public double getYingJieDaluoFallbackY() {
        return yingJieDaluoFallbackY;
    }

    public double getYingJieDaluoFallbackZ() {
        return yingJieDaluoFallbackZ;
    }

    public boolean hadYingJieDaluoMayfly() {
        return yingJieDaluoHadMayfly;
    }

    public boolean hadYingJieDaluoFlying() {
        return yingJieDaluoHadFlying;
    }

    /**
     * Sets the pending flag and stores the whole recovery snapshot; the safe position goes through
     * updateYingJieDaluoSafePosition so both paths write it the same way.
     */
    public void beginYingJieDaluoRecovery(String dimension, double safeX, double safeY, double safeZ, float safeYaw,
            float safePitch, double fallbackX, double fallbackY, double fallbackZ, boolean hadMayfly,
            boolean hadFlying) {
        yingJieDaluoRecoveryPending = true;
        // Unlike the void walker update, a null or blank dimension here is replaced by the
        // overworld rather than keeping the previous value.
        yingJieDaluoDimension = dimension == null || dimension.isBlank() ? "minecraft:overworld" : dimension;
        updateYingJieDaluoSafePosition(safeX, safeY, safeZ, safeYaw, safePitch);
        yingJieDaluoFallbackX = fallbackX;
        yingJieDaluoFallbackY = fallbackY;
        yingJieDaluoFallbackZ = fallbackZ;
        yingJieDaluoHadMayfly = hadMayfly;
        yingJieDaluoHadFlying = hadFlying;
    }

    /**
     * Changes only the safe point and facing; the dimension and fallback coordinates stay as they
     * were.
     */
    public void updateYingJieDaluoSafePosition(double x, double y, double z, float yaw, float pitch) {
        yingJieDaluoSafeX = x;
        yingJieDaluoSafeY = y;
        yingJieDaluoSafeZ = z;
        yingJieDaluoSafeYaw = yaw;
        yingJieDaluoSafePitch = pitch;
    }

    /**
     * Clears the pending flag and both flight flags; the dimension, positions and fallback are
     * kept and still saved.
     */
    public void clearYingJieDaluoRecovery() {
        yingJieDaluoRecoveryPending = false;
        yingJieDaluoHadMayfly = false;
        yingJieDaluoHadFlying = false;
    }

    /**
     * Returns the live warehouse, so changes made through it are saved by serializeNBT without
     * further calls.
     */
    public LootWarehouseData getLootWarehouse() {
        return lootWarehouse;
    }

    /**
     * An unmodifiable copy with unspecified iteration order; changes must go through unlockTitle.
     */
    public Set<String> getUnlockedTitles() {
        return Set.copyOf(unlockedTitles);
    }

    /**
     * Null returns false without querying the set.
     */
    public boolean hasUnlockedTitle(String titleId) {
        return titleId != null && unlockedTitles.contains(titleId);
    }

    /**
     * Returns true only for a non-null, non-blank id that was not already unlocked.
     */
    public boolean unlockTitle(String titleId) {
        return titleId != null && !titleId.isBlank() && unlockedTitles.add(titleId);
    }

    public String getSelectedTitle() {
        return selectedTitle;
    }

    /**
     * Null is stored as ""; the id is not checked against unlockedTitles.
     */
    public void setSelectedTitle(String titleId) {
        selectedTitle = titleId == null ? "" : titleId;
    }

    public boolean isTitleAutoMode() {
        return titleAutoMode;
    }

    public void setTitleAutoMode(boolean autoMode) {
        titleAutoMode = autoMode;
    }

    public boolean hasClaimedBastionBanner() {
        return bastionBannerClaimed;
    }

    public void setBastionBannerClaimed(boolean claimed) {
        bastionBannerClaimed = claimed;
    }

    public Set<String> getLegionVictoryBanners() {
        return Set.copyOf(legionVictoryBanners);
    }

    public boolean hasLegionVictoryBanner(String type) {
        return type != null && legionVictoryBanners.contains(type);
    }

    /**
     * Same rule as unlockTitle: true only for a new, non-null, non-blank type.
     */
    public boolean unlockLegionVictoryBanner(String type) {
        return type != null && !type.isBlank() && legionVictoryBanners.add(type);
    }

    public String getSelectedLegionBanner() {
        return selectedLegionBanner;
    }

    /**
     * Only a type that is already unlocked is accepted. Anything else, including null, clears the
     * selection to "", so choosing a locked type leaves no banner selected rather than keeping the
     * previous one.
     */
    public void setSelectedLegionBanner(String type) {
        selectedLegionBanner = hasLegionVictoryBanner(type) ? type : "";
    }

    public boolean isEmberBannerAppearanceUnlocked() {
        return emberBannerAppearanceUnlocked;
    }

    /**
     * Returns true only on the first unlock; later calls change nothing and return false.
     */
    public boolean unlockEmberBannerAppearance() {
        if (emberBannerAppearanceUnlocked) return false;
        emberBannerAppearanceUnlocked = true;
        return true;
    }

    public boolean hasClaimedEmberBannerAppearance() {
        return emberBannerAppearanceClaimed;
    }

    public void setEmberBannerAppearanceClaimed(boolean claimed) {
        emberBannerAppearanceClaimed = claimed;
    }

    public boolean isLoneKingAuraUnlocked() {
        return loneKingAuraUnlocked;
    }

    public boolean unlockLoneKingAura() {
        if (loneKingAuraUnlocked) return false;
        loneKingAuraUnlocked = true;
        return true;
    }

    public boolean hasClaimedLoneKingProof() {
        return loneKingProofClaimed;
    }

    public void setLoneKingProofClaimed(boolean claimed) {
        loneKingProofClaimed = claimed;
    }

    public boolean isKingSlayerTitleUnlocked() {
        return kingSlayerTitleUnlocked;
    }

    public boolean unlockKingSlayerTitle() {
        if (kingSlayerTitleUnlocked) return false;
        kingSlayerTitleUnlocked = true;
        return true;
    }

    /**
     * Builds the full save tag by starting from serializeSyncNBT and adding the fields that tag
     * leaves out; the key sets do not overlap, so nothing from the sync part is overwritten.
     */
    public CompoundTag serializeNBT() {
        CompoundTag tag = serializeSyncNBT();
        tag.m_128379_(CODEX_GRANTED_KEY, codexGranted);
        tag.m_128405_(CODEX_SCHEMA_VERSION_KEY, codexSchemaVersion);
        ListTag discoveries = new ListTag();
        // Each discovery writes its own compound, in the linked map's insertion order.
        codexDiscoveries.values().forEach(discovery -> discoveries.add(discovery.serializeNBT()));
        tag.m_128365_(CODEX_DISCOVERIES_KEY, discoveries);
        ListTag observedItems = new ListTag();
        codexObservedItems.forEach(itemId -> observedItems.add(StringTag.m_129297_(itemId)));
        tag.m_128365_(CODEX_OBSERVED_ITEMS_KEY, observedItems);
        // The legion id is written only when present; deserializeNBT reads its absence back as
        // null.
        if (armyStandardLegionId != null) tag.m_128362_(ARMY_STANDARD_LEGION_KEY, armyStandardLegionId);
        tag.m_128359_(ARMY_STANDARD_TYPE_KEY, armyStandardType);
        tag.m_128359_(ARMY_STANDARD_DIMENSION_KEY, armyStandardDimension);
        tag.m_128356_(ARMY_STANDARD_ANCHOR_KEY, armyStandardAnchor);
        tag.m_128356_(ARMY_STANDARD_COOLDOWN_KEY, armyStandardCooldownUntil);
        CompoundTag rebirthPacts = new CompoundTag();
        // Each pact becomes an int entry keyed by its entity type id inside one nested compound.
        rebirthPactKills.forEach(rebirthPacts::m_128405_);
        tag.m_128365_(REBIRTH_PACTS_KEY, rebirthPacts);
        tag.m_128379_(YING_JIE_DALUO_RECOVERY_KEY, yingJieDaluoRecoveryPending);
        tag.m_128359_(YING_JIE_DALUO_DIMENSION_KEY, yingJieDaluoDimension);
        tag.m_128347_(YING_JIE_DALUO_SAFE_X_KEY, yingJieDaluoSafeX);
        tag.m_128347_(YING_JIE_DALUO_SAFE_Y_KEY, yingJieDaluoSafeY);
        tag.m_128347_(YING_JIE_DALUO_SAFE_Z_KEY, yingJieDaluoSafeZ);
        tag.m_128350_(YING_JIE_DALUO_SAFE_YAW_KEY, yingJieDaluoSafeYaw);
        tag.m_128350_(YING_JIE_DALUO_SAFE_PITCH_KEY, yingJieDaluoSafePitch);
        tag.m_128347_(YING_JIE_DALUO_FALLBACK_X_KEY, yingJieDaluoFallbackX);
        tag.m_128347_(YING_JIE_DALUO_FALLBACK_Y_KEY, yingJieDaluoFallbackY);
        tag.m_128347_(YING_JIE_DALUO_FALLBACK_Z_KEY, yingJieDaluoFallbackZ);
        tag.m_128379_(YING_JIE_DALUO_HAD_MAYFLY_KEY, yingJieDaluoHadMayfly);
        tag.m_128379_(YING_JIE_DALUO_HAD_FLYING_KEY, yingJieDaluoHadFlying);
        // The warehouse writes itself into a nested compound under its own key.
        tag.m_128365_(LOOT_WAREHOUSE_KEY, lootWarehouse.serializeNBT());
        ListTag titles = new ListTag();
        unlockedTitles.forEach(titleId -> titles.add(StringTag.m_129297_(titleId)));
        tag.m_128365_(UNLOCKED_TITLES_KEY, titles);
        tag.m_128359_(SELECTED_TITLE_KEY, selectedTitle);
        tag.m_128379_(TITLE_AUTO_MODE_KEY, titleAutoMode);
        tag.m_128379_(BASTION_BANNER_CLAIMED_KEY, bastionBannerClaimed);
        return tag;
    }

    /**
     * Builds a new tag on each call, so serializeNBT can add to it without affecting other
     * callers. It holds the purification and godform values, void walker state, paladin state,
     * legion banners, unlock and claim flags, skill timers and concept attunements.
     */
    public CompoundTag serializeSyncNBT() {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_(PURIFICATION_LAYERS_KEY, purificationLayers);
        tag.m_128379_(GODIFIED_KEY, godified);
        tag.m_128405_(APOTHEOSIS_PATH_KEY, apotheosisPath);
        tag.m_128405_(GODFORM_HEAL_TIMER_KEY, godformHealTimer);
        tag.m_128379_(VOID_WALKER_ACTIVE_KEY, voidWalkerActive);
        tag.m_128359_(VOID_WALKER_ORIGINAL_MODE_KEY, voidWalkerOriginalMode);
        tag.m_128379_(VOID_WALKER_AUTOMATIC_KEY, voidWalkerAutomatic);
        tag.m_128379_(VOID_WALKER_HAD_NIGHT_VISION_KEY, voidWalkerHadNightVision);
        tag.m_128405_(VOID_WALKER_NIGHT_VISION_DURATION_KEY, voidWalkerNightVisionDuration);
        tag.m_128405_(VOID_WALKER_NIGHT_VISION_AMPLIFIER_KEY, voidWalkerNightVisionAmplifier);
        tag.m_128379_(VOID_WALKER_NIGHT_VISION_AMBIENT_KEY, voidWalkerNightVisionAmbient);
        tag.m_128379_(VOID_WALKER_NIGHT_VISION_VISIBLE_KEY, voidWalkerNightVisionVisible);
        tag.m_128379_(VOID_WALKER_NIGHT_VISION_ICON_KEY, voidWalkerNightVisionIcon);
        tag.m_128359_(VOID_WALKER_SAFE_DIMENSION_KEY, voidWalkerSafeDimension);
        tag.m_128347_(VOID_WALKER_SAFE_X_KEY, voidWalkerSafeX);
        tag.m_128347_(VOID_WALKER_SAFE_Y_KEY, voidWalkerSafeY);
        tag.m_128347_(VOID_WALKER_SAFE_Z_KEY, voidWalkerSafeZ);
        tag.m_128350_(VOID_WALKER_SAFE_YAW_KEY, voidWalkerSafeYaw);
        tag.m_128350_(VOID_WALKER_SAFE_PITCH_KEY, voidWalkerSafePitch);
        tag.m_128405_(PALADIN_STAGE_KEY, paladinStage);
        tag.m_128405_(PALADIN_SHIELD_LAYERS_KEY, paladinShieldLayers);
        tag.m_128356_(PALADIN_SHIELD_EXPIRES_KEY, paladinShieldExpiresAt);
        ListTag legionBanners = new ListTag();
        legionVictoryBanners.forEach(type -> legionBanners.add(StringTag.m_129297_(type)));
        tag.m_128365_(LEGION_VICTORY_BANNERS_KEY, legionBanners);
        tag.m_128359_(SELECTED_LEGION_BANNER_KEY, selectedLegionBanner);
        tag.m_128379_(EMBER_BANNER_APPEARANCE_KEY, emberBannerAppearanceUnlocked);
        tag.m_128379_(EMBER_BANNER_APPEARANCE_CLAIMED_KEY, emberBannerAppearanceClaimed);
        tag.m_128379_(LONE_KING_AURA_KEY, loneKingAuraUnlocked);
        tag.m_128379_(LONE_KING_PROOF_CLAIMED_KEY, loneKingProofClaimed);
        tag.m_128379_(KING_SLAYER_TITLE_KEY, kingSlayerTitleUnlocked);
        CompoundTag skillTimersTag = new CompoundTag();
        // Each timer is written as a long under its skill id inside a nested compound.
        skillTimers.forEach(skillTimersTag::m_128356_);
        tag.m_128365_(SKILL_TIMERS_KEY, skillTimersTag);
        writeConceptAttunements(tag);
        return tag;
    }

    /**
     * Reads the sync fields first, then the rest. Every collection is cleared before being
     * refilled, so reading into an instance already in use replaces its state rather than merging
     * into it.
     */
    public void deserializeNBT(CompoundTag compound) {
        deserializeSyncNBT(compound);
        codexGranted = compound.m_128471_(CODEX_GRANTED_KEY);
        // Goes through the setter so a negative stored version loads as 0.
        setCodexSchemaVersion(compound.m_128451_(CODEX_SCHEMA_VERSION_KEY));
        codexDiscoveries.clear();
        ListTag discoveries = compound.m_128437_(CODEX_DISCOVERIES_KEY, 10);
        for (int i = 0; i < discoveries.size(); i++) {
            var discovery = CodexDiscovery.deserializeNBT(discoveries.m_128728_(i));
            // Discoveries with a blank item id are skipped; a later entry with the same id
            // replaces an earlier one but keeps the earlier position.
            if (!discovery.itemId().isBlank()) codexDiscoveries.put(discovery.itemId(), discovery);
        }
        codexObservedItems.clear();
        ListTag observedItems = compound.m_128437_(CODEX_OBSERVED_ITEMS_KEY, 8);
        for (int i = 0; i < observedItems.size(); i++) {
            String itemId = observedItems.m_128778_(i);
            if (!itemId.isBlank()) codexObservedItems.add(itemId);
        }
        // Null when no id was saved, matching the conditional write in serializeNBT.
        armyStandardLegionId = compound.m_128403_(ARMY_STANDARD_LEGION_KEY)
                ? compound.m_128342_(ARMY_STANDARD_LEGION_KEY)
                : null;
        armyStandardType = compound.m_128461_(ARMY_STANDARD_TYPE_KEY);
        armyStandardDimension = compound.m_128461_(ARMY_STANDARD_DIMENSION_KEY);
        armyStandardAnchor = compound.m_128454_(ARMY_STANDARD_ANCHOR_KEY);
        // Only the cooldown is floored here; type, dimension and anchor are taken as stored.
        armyStandardCooldownUntil = Math.max(0L, compound.m_128454_(ARMY_STANDARD_COOLDOWN_KEY));
        rebirthPactKills.clear();
        CompoundTag rebirthPacts = compound.m_128469_(REBIRTH_PACTS_KEY);
        // Goes through setRebirthPactKills, so counts are clamped to 0..108 and zero counts leave
        // no entry; e.g. a stored 200 loads as 108.
        for (String key : rebirthPacts.m_128431_()) setRebirthPactKills(key, rebirthPacts.m_128451_(key));
        yingJieDaluoRecoveryPending = compound.m_128471_(YING_JIE_DALUO_RECOVERY_KEY);
        yingJieDaluoDimension = compound.m_128461_(YING_JIE_DALUO_DIMENSION_KEY);
        // Same fallback as beginYingJieDaluoRecovery, so the dimension is never blank after
        // loading.
        if (yingJieDaluoDimension.isBlank()) yingJieDaluoDimension = "minecraft:overworld";
        yingJieDaluoSafeX = compound.m_128459_(YING_JIE_DALUO_SAFE_X_KEY);
        yingJieDaluoSafeY = compound.m_128459_(YING_JIE_DALUO_SAFE_Y_KEY);
        yingJieDaluoSafeZ = compound.m_128459_(YING_JIE_DALUO_SAFE_Z_KEY);
        yingJieDaluoSafeYaw = compound.m_128457_(YING_JIE_DALUO_SAFE_YAW_KEY);
        yingJieDaluoSafePitch = compound.m_128457_(YING_JIE_DALUO_SAFE_PITCH_KEY);
        yingJieDaluoFallbackX = compound.m_128459_(YING_JIE_DALUO_FALLBACK_X_KEY);
        yingJieDaluoFallbackY = compound.m_128459_(YING_JIE_DALUO_FALLBACK_Y_KEY);
        yingJieDaluoFallbackZ = compound.m_128459_(YING_JIE_DALUO_FALLBACK_Z_KEY);
        yingJieDaluoHadMayfly = compound.m_128471_(YING_JIE_DALUO_HAD_MAYFLY_KEY);
        yingJieDaluoHadFlying = compound.m_128471_(YING_JIE_DALUO_HAD_FLYING_KEY);
        // Reads into the existing warehouse instance, so references obtained earlier from
        // getLootWarehouse stay valid.
        lootWarehouse.deserializeNBT(compound.m_128469_(LOOT_WAREHOUSE_KEY));
        unlockedTitles.clear();
        ListTag titles = compound.m_128437_(UNLOCKED_TITLES_KEY, 8);
        for (int i = 0; i < titles.size(); i++) {
            String titleId = titles.m_128778_(i);
            if (!titleId.isBlank()) unlockedTitles.add(titleId);
        }
        // Loaded as stored, without checking it against the titles just read.
        selectedTitle = compound.m_128461_(SELECTED_TITLE_KEY);
        // Auto mode defaults to on when the key is missing
        titleAutoMode = !compound.m_128425_(TITLE_AUTO_MODE_KEY, 1) || compound.m_128471_(TITLE_AUTO_MODE_KEY);
        bastionBannerClaimed = compound.m_128471_(BASTION_BANNER_CLAIMED_KEY);
    }

    /**
     * Reads only the sync subset and can be called on its own with a tag from serializeSyncNBT;
     * fields written only by serializeNBT are left untouched.
     */
    public void deserializeSyncNBT(CompoundTag compound) {
        // These three go through their setters, so the same clamps apply to loaded values as to
        // runtime updates.
        setPurificationLayers(compound.m_128451_(PURIFICATION_LAYERS_KEY));
        godified = compound.m_128471_(GODIFIED_KEY);
        setApotheosisPath(compound.m_128451_(APOTHEOSIS_PATH_KEY));
        setGodformHealTimer(compound.m_128451_(GODFORM_HEAL_TIMER_KEY));
        voidWalkerActive = compound.m_128471_(VOID_WALKER_ACTIVE_KEY);
        voidWalkerOriginalMode = compound.m_128461_(VOID_WALKER_ORIGINAL_MODE_KEY);
        // A blank mode loads as survival, matching beginVoidWalker's rule.
        if (voidWalkerOriginalMode.isBlank()) voidWalkerOriginalMode = "survival";
        voidWalkerAutomatic = compound.m_128471_(VOID_WALKER_AUTOMATIC_KEY);
        voidWalkerHadNightVision = compound.m_128471_(VOID_WALKER_HAD_NIGHT_VISION_KEY);
        voidWalkerNightVisionDuration = Math.max(0, compound.m_128451_(VOID_WALKER_NIGHT_VISION_DURATION_KEY));
        voidWalkerNightVisionAmplifier = Math.max(0, compound.m_128451_(VOID_WALKER_NIGHT_VISION_AMPLIFIER_KEY));
        voidWalkerNightVisionAmbient = compound.m_128471_(VOID_WALKER_NIGHT_VISION_AMBIENT_KEY);
        voidWalkerNightVisionVisible = compound.m_128471_(VOID_WALKER_NIGHT_VISION_VISIBLE_KEY);
        voidWalkerNightVisionIcon = compound.m_128471_(VOID_WALKER_NIGHT_VISION_ICON_KEY);
        voidWalkerSafeDimension = compound.m_128461_(VOID_WALKER_SAFE_DIMENSION_KEY);
        // A blank safe dimension loads as the overworld, so the field is never blank after
        // reading.
        if (voidWalkerSafeDimension.isBlank()) voidWalkerSafeDimension = "minecraft:overworld";
        voidWalkerSafeX = compound.m_128459_(VOID_WALKER_SAFE_X_KEY);
        voidWalkerSafeY = compound.m_128459_(VOID_WALKER_SAFE_Y_KEY);
        voidWalkerSafeZ = compound.m_128459_(VOID_WALKER_SAFE_Z_KEY);
        voidWalkerSafeYaw = compound.m_128457_(VOID_WALKER_SAFE_YAW_KEY);
        voidWalkerSafePitch = compound.m_128457_(VOID_WALKER_SAFE_PITCH_KEY);
        // The stage is clamped to 0..2, e.g. a stored 5 reads as 2, and layers and expiry get the
        // same bounds as setPaladinShield.
        paladinStage = Math.max(0, Math.min(2, compound.m_128451_(PALADIN_STAGE_KEY)));
        paladinShieldLayers = Math.max(0, Math.min(64, compound.m_128451_(PALADIN_SHIELD_LAYERS_KEY)));
        paladinShieldExpiresAt = Math.max(0L, compound.m_128454_(PALADIN_SHIELD_EXPIRES_KEY));
        // Shield values are zeroed for any stage other than 2, so an idle or waiting player never
        // loads with shield layers.
        if (paladinStage != 2) {
            paladinShieldLayers = 0;
            paladinShieldExpiresAt = 0L;
        }
        legionVictoryBanners.clear();
        ListTag legionBanners = compound.m_128437_(LEGION_VICTORY_BANNERS_KEY, 8);
        for (int i = 0; i < legionBanners.size(); i++) {
            String type = legionBanners.m_128778_(i);
            if (!type.isBlank()) legionVictoryBanners.add(type);
        }
        selectedLegionBanner = compound.m_128461_(SELECTED_LEGION_BANNER_KEY);
        // The banner set must be loaded before this check; a selection not among the loaded
        // banners is cleared to "".
        if (!legionVictoryBanners.contains(selectedLegionBanner)) selectedLegionBanner = "";
        emberBannerAppearanceUnlocked = compound.m_128471_(EMBER_BANNER_APPEARANCE_KEY);
        emberBannerAppearanceClaimed = compound.m_128471_(EMBER_BANNER_APPEARANCE_CLAIMED_KEY);
        loneKingAuraUnlocked = compound.m_128471_(LONE_KING_AURA_KEY);
        loneKingProofClaimed = compound.m_128471_(LONE_KING_PROOF_CLAIMED_KEY);
        kingSlayerTitleUnlocked = compound.m_128471_(KING_SLAYER_TITLE_KEY);
        // Timers are loaded directly, without setSkillTimer's positive-only check.
        skillTimers.clear();
        CompoundTag skillTimersTag = compound.m_128469_(SKILL_TIMERS_KEY);
        for (String key : skillTimersTag.m_128431_()) {
            skillTimers.put(key, skillTimersTag.m_128454_(key));
        }
        // Attunements are read last and replace both attunement maps completely.
        readConceptAttunements(compound);
    }

    /**
     * Writes one compound per attuned entry with its id, its level and its disabled levels as a
     * sorted int array; e.g. a disabled set {5, 2} is written as [2, 5].
     */
    private void writeConceptAttunements(CompoundTag tag) {
        ListTag entries = new ListTag();
        conceptAttunements.forEach((entryId, level) -> {
            CompoundTag entry = new CompoundTag();
            entry.m_128359_(CONCEPT_ENTRY_KEY, entryId);
            entry.m_128405_(CONCEPT_LEVEL_KEY, level);
            Set<Integer> disabled = disabledConceptAttunements.getOrDefault(entryId, Set.of());
            // Entries with nothing disabled still get an empty array, so the reader takes the
            // array branch and never reaches the older single-flag form for them.
            entry.m_128385_(CONCEPT_DISABLED_LEVELS_KEY,
                    disabled.stream().mapToInt(Integer::intValue).sorted().toArray());
            entries.add(entry);
        });
        tag.m_128365_(CONCEPT_ATTUNEMENTS_KEY, entries);
    }

    /**
     * Rebuilds both attunement maps from the list, skipping entries that have a blank id or a
     * level of 0.
     */
    private void readConceptAttunements(CompoundTag tag) {
        conceptAttunements.clear();
        disabledConceptAttunements.clear();
        ListTag entries = tag.m_128437_(CONCEPT_ATTUNEMENTS_KEY, 10);
        for (int i = 0; i < entries.size(); i++) {
            CompoundTag entry = entries.m_128728_(i);
            String entryId = entry.m_128461_(CONCEPT_ENTRY_KEY);
            // Clamped to 0..64 as in setConceptAttunementLevel, e.g. a stored 90 loads as 64.
            int level = Math.max(0, Math.min(64, entry.m_128451_(CONCEPT_LEVEL_KEY)));
            if (entryId.isBlank() || level == 0) continue;
            conceptAttunements.put(entryId, level);
            // The array form wins whenever present; disabled levels are kept only within 1..level,
            // e.g. level 3 with [0, 2, 5] keeps {2}.
            if (entry.m_128425_(CONCEPT_DISABLED_LEVELS_KEY, 11)) {
                for (int disabledLevel : entry.m_128465_(CONCEPT_DISABLED_LEVELS_KEY)) {
                    if (disabledLevel > 0 && disabledLevel <= level) {
                        disabledConceptAttunements
                                .computeIfAbsent(entryId, key -> new LinkedHashSet<>())
                                .add(disabledLevel);
                    }
                }
            } else if (entry.m_128441_(CONCEPT_ENABLED_KEY) && !entry.m_128471_(CONCEPT_ENABLED_KEY)) {
                // Older data stored a single enabled flag; a disabled entry disables every level
                Set<Integer> disabled = disabledConceptAttunements.computeIfAbsent(entryId, key -> new LinkedHashSet<>());
                // For example, level 3 with enabled false gives the disabled set {1, 2, 3}; if the
                // flag is missing or true, nothing is disabled.
                for (int disabledLevel = 1; disabledLevel <= level; disabledLevel++) disabled.add(disabledLevel);
            }
        }
    }

}
