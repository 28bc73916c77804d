/*
 * Runs codex attunement actions on the server: a request names an entry id, an action and a level,
 * and handle checks it before passing it to fuse or toggle. Progress lives in player data reached
 * through PlayerDataAccess: an unlocked level per entry plus an on/off flag per level. A fuse
 * spends one matching ingredient, raises the level by one and switches the new level on. A toggle
 * flips one unlocked level. Both then call the entry's refresh hook so its effects follow the
 * stored state. The query methods level, enabled, active, activeCount and ingredientCount read the
 * same data without changing it.
 */
package com.example.mymod.codex.concept;

import com.example.mymod.Avalon.AvalonEffectHandler;
import com.example.mymod.GoldenRush.GoldenRushItem;
import com.example.mymod.MyMod;
import com.example.mymod.Ochokochi.OchokochiHandler;
import com.example.mymod.Paladin.Paladin;
import com.example.mymod.RebirthSword.RebirthHandler;
import com.example.mymod.Superlight.SuperLightBowItem;
import com.example.mymod.VoidWalker.VoidWalkerStateHandler;
import com.example.mymod.YingJie.ascension.YingJieAscensionManager;
import com.example.mymod.armor.StarlightArmorHandler;
import com.example.mymod.celestial.CelestialDownfallBowItem;
import com.example.mymod.codex.CodexEntries;
import com.example.mymod.codex.CodexItem;
import com.example.mymod.playerdata.PlayerDataAccess;
import com.example.mymod.stasisarmor.StasisArmorHandler;
import com.example.mymod.title.PlayerTitleService;
import com.example.mymod.victory.VictoryItem;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Server authority for codex attunement progression and rule toggles. */
public final class ConceptDeconstructionService {
    /**
     * FUSE raises the entry's level; TOGGLE flips one already unlocked level and uses the
     * attunement argument of handle, which FUSE ignores.
     */
    public enum Action {
        FUSE,
        TOGGLE
    }

    private ConceptDeconstructionService() {
    }

    /**
     * Yields 0 when the player's data cannot be resolved, so callers treat missing data as no
     * progress.
     */
    public static int level(Player player, String entryId) {
        return PlayerDataAccess.get(player).resolve()
                .map(data -> data.getConceptAttunementLevel(entryId))
                .orElse(0);
    }

    /**
     * Yields false when the player's data cannot be resolved.
     */
    public static boolean enabled(Player player, String entryId, int attunement) {
        return PlayerDataAccess.get(player).resolve()
                .map(data -> data.isConceptAttunementEnabled(entryId, attunement))
                .orElse(false);
    }

    /**
     * Same result as enabled; the name is only another way to ask the same question.
     */
    public static boolean active(Player player, String entryId, int attunement) {
        return enabled(player, entryId, attunement);
    }

    public static int activeCount(Player player, String entryId, int maxAttunement) {
        return PlayerDataAccess.get(player).resolve().map(data -> {
            int active = 0;
            // Stored levels above the cap are not counted. Example: cap 6, stored level 4 with
            // levels 2 and 4 switched on, so the loop checks 1 to 4 and returns 2.
            int unlocked = Math.min(maxAttunement, data.getConceptAttunementLevel(entryId));
            for (int level = 1; level <= unlocked; level++)
                if (data.isConceptAttunementEnabled(entryId, level))
                    active++;
            return active;
        }).orElse(0);
    }

    /**
     * Adds up the count of every stack in slots 0 through 35 that the definition accepts, so
     * several partial stacks add together.
     */
    public static int ingredientCount(Player player, ConceptDeconstructionDefinition definition) {
        int owned = 0;
        Inventory inventory = player.m_150109_();
        for (int i = 0; i < 36; i++) {
            ItemStack stack = inventory.m_8020_(i);
            if (definition.accepts(stack))
                owned += stack.m_41613_();
        }
        return owned;
    }

    /**
     * Returns without any feedback when the id has no definition, the player has no codex, or the
     * entry is not yet discovered. The lookup comes first because both actions need the
     * definition.
     */
    public static void handle(ServerPlayer player, String entryId, Action action, int attunement) {
        ConceptDeconstructionDefinition definition = ConceptDeconstructionRegistry.get(entryId).orElse(null);
        if (definition == null || !hasCodex(player) || !hasDiscovery(player, entryId))
            return;
        if (action == Action.FUSE)
            fuse(player, definition);
        else if (action == Action.TOGGLE)
            toggle(player, definition, attunement);
    }

    private static void fuse(ServerPlayer player, ConceptDeconstructionDefinition definition) {
        int current = level(player, definition.entryId());
        // The cap is checked before anything is consumed, so a fuse at the cap never spends an
        // ingredient.
        if (current >= definition.maxAttunement()) {
            player.m_5661_(Component.m_237115_("message.fantasyweapons.concept.maximum"), true);
            return;
        }
        // The ingredient is consumed before the data changes, so a failed consume leaves the level
        // as it was.
        if (!consumeIngredient(player, definition)) {
            player.m_5661_(Component.m_237115_("message.fantasyweapons.concept.missing_ingredient"),
                    true);
            return;
        }
        int nextLevel = current + 1;
        // The new level is unlocked and switched on in one update, so a freshly fused level starts
        // active.
        PlayerDataAccess.update(player, data -> {
            data.setConceptAttunementLevel(definition.entryId(), nextLevel);
            data.setConceptAttunementEnabled(definition.entryId(), nextLevel, true);
        }, true);
        // Runs after the data update, so the entry hook and the title refresh see the new level.
        refreshEntryEffects(player, definition.entryId());
        PlayerTitleService.refresh(player, true);
        // Pitch rises with level: 1.0 + 1 × 0.07 = 1.07 at level 1, and 1.0 + 6 × 0.07 = 1.42 at
        // level 6.
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11887_, SoundSource.PLAYERS,
                0.9F, 1.0F + nextLevel * 0.07F);
        if (player.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(ParticleTypes.f_123809_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 36,
                    0.65, 0.80, 0.65, 0.12);
        }
        player.m_5661_(Component.m_237110_(
                "message.fantasyweapons.concept.fused", nextLevel), true);
    }

    private static void toggle(ServerPlayer player, ConceptDeconstructionDefinition definition,
            int attunement) {
        int unlocked = level(player, definition.entryId());
        // Only levels 1 to min(unlocked, cap) can be toggled. Example: with 3 unlocked, a request
        // for 4 or 0 is ignored and nothing changes.
        if (attunement <= 0 || attunement > unlocked || attunement > definition.maxAttunement())
            return;
        // Reads the current flag and stores its opposite. The sound pitch then tells the player
        // which way it went: 1.15 when switched on, 0.8 when switched off.
        boolean enabled = !enabled(player, definition.entryId(), attunement);
        PlayerDataAccess.update(player,
                data -> data.setConceptAttunementEnabled(definition.entryId(), attunement, enabled), true);
        refreshEntryEffects(player, definition.entryId());
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12490_.get(), SoundSource.PLAYERS,
                0.5F, enabled ? 1.15F : 0.8F);
    }

    /**
     * Only the first accepting slot in 0 through 35 is changed, by an amount of 1, and the
     * inventory is then marked changed. Later matching slots stay untouched, and false means no
     * slot matched.
     */
    private static boolean consumeIngredient(ServerPlayer player, ConceptDeconstructionDefinition definition) {
        Inventory inventory = player.m_150109_();
        for (int i = 0; i < 36; i++) {
            ItemStack stack = inventory.m_8020_(i);
            if (!definition.accepts(stack))
                continue;
            stack.m_41774_(1);
            inventory.m_6596_();
            return true;
        }
        return false;
    }

    /**
     * The first two checks accept any CodexItem instance, while the slot loop compares against the
     * registered MyMod.CODEX item. An item that is a CodexItem but not that registered item is
     * therefore only found by the first two checks.
     */
    private static boolean hasCodex(Player player) {
        if (player.m_21205_().m_41720_() instanceof CodexItem
                || player.m_21206_().m_41720_() instanceof CodexItem)
            return true;
        for (int i = 0; i < 36; i++) {
            if (player.m_150109_().m_8020_(i).m_150930_(MyMod.CODEX.get()))
                return true;
        }
        return false;
    }

    /**
     * Yields false when data cannot be resolved, so handle refuses the action in that case.
     */
    private static boolean hasDiscovery(Player player, String entryId) {
        return PlayerDataAccess.get(player).resolve()
                .map(data -> data.hasCodexDiscovery(entryId))
                .orElse(false);
    }

    /**
     * Routes attunement changes to the matching entry's refresh hook.
     */
    private static void refreshEntryEffects(ServerPlayer player, String entryId) {
        // Dispatches on the entry id with equals checks. Only the ids listed here trigger a hook;
        // any other registered id falls through with no call.
        if (entryId.equals(CodexEntries.STARLIGHT_SET.entryId()))
            StarlightArmorHandler.refreshAttunement(player);
        else if (entryId.equals("fantasyweapons:avalon_purification_matrix"))
            AvalonEffectHandler.refreshAttunement(player);
        else if (entryId.equals("fantasyweapons:void_walker"))
            VoidWalkerStateHandler.refreshAttunement(player);
        else if (entryId.equals("fantasyweapons:golden_rush"))
            GoldenRushItem.refreshAttunement(player);
        else if (entryId.equals("fantasyweapons:celestial_downfall_bow"))
            CelestialDownfallBowItem.refreshAttunement(player);
        else if (entryId.equals("fantasyweapons:ochokochi"))
            OchokochiHandler.refreshAttunement(player);
        else if (entryId.equals("fantasyweapons:rebirth_sword"))
            RebirthHandler.refreshAttunement(player);
        else if (entryId.equals("fantasyweapons:super_light_bow"))
            SuperLightBowItem.refreshAttunement(player);
        else if (entryId.equals("fantasyweapons:paladin"))
            Paladin.refreshAttunement(player);
        else if (entryId.equals(CodexEntries.STASIS_SET.entryId()))
            StasisArmorHandler.refreshAttunement(player);
        else if (entryId.equals("fantasyweapons:ying_jie"))
            YingJieAscensionManager.refreshAttunement(player);
        else if (entryId.equals("fantasyweapons:victory"))
            VictoryItem.refreshAttunement(player);
    }
}
