/*
 * Records the first time a player obtains a tagged item as a codex discovery stored in that
 * player's data. discover checks the stack, upgrades the source of an entry already known, or
 * stores a new entry with its day, dimension and biome. Armor set pieces are folded into one group
 * entry that appears only once every piece has been observed. Older per-piece data is rewritten
 * the first time discoveries are read. The first new discovery also drops a codex book from above
 * the player, which is handed over on landing or when its tick budget runs out.
 */
package com.example.mymod.codex;

import com.example.mymod.MyMod;
import com.example.mymod.YingJie.AdvancementHelper;
import com.example.mymod.advancement.StarlightArmorCountTrigger;
import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;
import com.example.mymod.server.DelayedTaskScheduler;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

public final class CodexDiscoveryService {
    /**
     * Player data with a lower codex schema version is rewritten once by normalizeLegacySetEntries
     * and then stamped with this value.
     */
    private static final int CURRENT_CODEX_SCHEMA_VERSION = 1;

    private CodexDiscoveryService() {
    }

    /**
     * Returns true only for a newly observed item. Stacks failing m_41619_, lacking the
     * DISCOVERABLE tag or having no registry key are ignored.
     */
    public static boolean discover(ServerPlayer player, ItemStack stack, CodexDiscoverySource source) {
        if (stack.m_41619_() || !stack.m_204117_(CodexEntries.DISCOVERABLE)) {
            return false;
        }

        ResourceLocation itemKey = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (itemKey == null) {
            return false;
        }

        String itemId = itemKey.toString();
        // With no player data this defaults to true, so the item counts as known and false is
        // returned without storing anything.
        boolean alreadyKnown = PlayerDataAccess.get(player)
                .map(data -> {
                    normalizeLegacySetEntries(player, data);
                    return data.hasObservedCodexItem(itemId);
                })
                .orElse(true);
        if (alreadyKnown) {
            upgradeDiscoverySource(player, itemId, source);
            return false;
        }

        CodexDiscovery discovery = createDiscovery(player, itemKey, source);
        // One-element arrays let the lambda below hand its results back to this method.
        boolean[] observed = { false };
        boolean[] shouldGrantBook = { false };
        PlayerDataAccess.get(player).ifPresent(data -> {
            observed[0] = data.observeCodexItem(itemId);
            if (!observed[0]) {
                return;
            }
            // A set piece adds the group entry only when it is the last piece to be observed; an
            // item outside any group gets its own entry at once.
            CodexEntries.groupForItem(itemId).ifPresentOrElse(group -> {
                if (group.pieceIds().stream().allMatch(data::hasObservedCodexItem)) {
                    data.addCodexDiscovery(asGroupDiscovery(discovery, group.entryId()));
                }
            }, () -> data.addCodexDiscovery(discovery));
            // Only the first discovery a player ever makes sets the granted flag, so the meteor
            // drop happens once per player.
            if (!data.isCodexGranted()) {
                data.setCodexGranted(true);
                shouldGrantBook[0] = true;
            }
        });
        if (!observed[0]) {
            return false;
        }

        if (CodexEntries.STARLIGHT_SET.pieceIds().contains(itemId)) {
            StarlightArmorCountTrigger.INSTANCE.trigger(player);
        }

        if (shouldGrantBook[0]) {
            dropCodexMeteor(player);
        }

        checkCompletion(player);
        return true;
    }

    /**
     * Only replaces an entry whose stored source is INVENTORY with the better source, keeping its
     * day, dimension, biome and revealed flag; a repeat INVENTORY sighting changes nothing. Set
     * pieces are looked up under their group entry id.
     */
    private static void upgradeDiscoverySource(ServerPlayer player, String itemId, CodexDiscoverySource source) {
        if (source == CodexDiscoverySource.INVENTORY) {
            return;
        }
        String entryId = CodexEntries.groupForItem(itemId)
                .map(CodexEntries.EntryGroup::entryId)
                .orElse(itemId);
        PlayerDataAccess.get(player).ifPresent(data -> data.getCodexDiscoveries().stream()
                .filter(discovery -> discovery.itemId().equals(entryId)
                        && discovery.source() == CodexDiscoverySource.INVENTORY)
                .findFirst()
                .ifPresent(discovery -> data.replaceCodexDiscovery(new CodexDiscovery(
                        discovery.itemId(), discovery.day(), discovery.dimensionId(), discovery.biomeId(),
                        source, discovery.revealed()))));
    }

    /**
     * Normalizes legacy set entries before reading, so every caller sees group entries; players
     * without data get an empty list.
     */
    public static List<CodexDiscovery> discoveries(ServerPlayer player) {
        return PlayerDataAccess.get(player)
                .map(data -> {
                    normalizeLegacySetEntries(player, data);
                    return data.getCodexDiscoveries();
                })
                .orElse(List.of());
    }

    public static int totalEntries() {
        return CodexEntries.expectedEntryIds().size();
    }

    /**
     * Does nothing unless isHoldingCodex passes and ResourceLocation.m_135820_ returns non-null
     * for the id.
     */
    public static void reveal(ServerPlayer player, String itemId) {
        if (!isHoldingCodex(player) || ResourceLocation.m_135820_(itemId) == null) {
            return;
        }
        PlayerDataAccess.update(player, data -> data.revealCodexDiscovery(itemId), false);
    }

    private static CodexDiscovery createDiscovery(ServerPlayer player, ResourceLocation itemKey,
            CodexDiscoverySource source) {
        ServerLevel level = player.m_284548_();
        // Dividing by 24000 and adding one makes the count start at 1: a value of 23999 gives day
        // 1, 24000 gives day 2.
        long day = level.m_7654_().m_129783_().m_46468_() / 24000L + 1L;
        // Falls back to minecraft:the_void when the biome holder has no key.
        String biome = level.m_204166_(player.m_20183_()).m_203543_()
                .map(key -> key.m_135782_().toString())
                .orElse("minecraft:the_void");
        return new CodexDiscovery(itemKey.toString(), day, level.m_46472_().m_135782_().toString(), biome,
                source, false);
    }

    /**
     * Keeps the piece's day, dimension, biome and source but files it under the group id with
     * revealed reset to false.
     */
    private static CodexDiscovery asGroupDiscovery(CodexDiscovery discovery, String groupEntryId) {
        return new CodexDiscovery(groupEntryId, discovery.day(), discovery.dimensionId(), discovery.biomeId(),
                discovery.source(), false);
    }

    private static boolean isHoldingCodex(ServerPlayer player) {
        // Passes when either of the two stacks checked holds the codex item.
        return player.m_21205_().m_150930_(MyMod.CODEX.get())
                || player.m_21206_().m_150930_(MyMod.CODEX.get());
    }

    private static void checkCompletion(ServerPlayer player) {
        List<CodexDiscovery> known = discoveries(player);
        Set<String> expected = CodexEntries.expectedEntryIds();
        // The size test is a cheap early exit; an empty expected set never awards anything.
        if (expected.isEmpty() || known.size() < expected.size()) {
            return;
        }
        // A set comparison is still needed because the list can hold ids that are not expected
        // entries, so a matching count alone proves nothing.
        Set<String> discovered = known.stream()
                .map(CodexDiscovery::itemId)
                .collect(Collectors.toSet());
        if (!discovered.containsAll(expected)) {
            return;
        }
        AdvancementHelper.awardAdvancement(player, "sum_of_all_pasts");
    }

    // Replaces per-piece entries of armor sets with a single group entry.
    private static void normalizeLegacySetEntries(ServerPlayer player, PlayerData data) {
        // Returns at once for data already at the current version, so the rewrite runs at most
        // once per player data.
        if (data.getCodexSchemaVersion() >= CURRENT_CODEX_SCHEMA_VERSION) {
            return;
        }

        List<CodexDiscovery> discoveries = data.getCodexDiscoveries();
        // Marks each stored non-group entry as observed, including old per-piece entries, so the
        // all-pieces check below can succeed for data saved before observation was tracked.
        discoveries.forEach(entry -> {
            if (ResourceLocation.m_135820_(entry.itemId()) != null
                    && CodexEntries.groupForEntry(entry.itemId()).isEmpty()) {
                data.observeCodexItem(entry.itemId());
            }
        });

        for (CodexEntries.EntryGroup group : CodexEntries.GROUPS) {
            CodexDiscovery latestLegacyEntry = null;
            for (CodexDiscovery discovery : discoveries) {
                if (!group.pieceIds().contains(discovery.itemId())) {
                    continue;
                }
                // The last matching piece in list order becomes the basis for the group entry's
                // day and place.
                latestLegacyEntry = discovery;
                data.removeCodexDiscovery(discovery.itemId());
            }
            if (!data.hasCodexDiscovery(group.entryId())
                    && group.pieceIds().stream().allMatch(data::hasObservedCodexItem)) {
                // Without any legacy piece entry, the group entry is dated now at the player's
                // position, using the group's icon item and the INVENTORY source.
                CodexDiscovery basis = latestLegacyEntry != null ? latestLegacyEntry
                        : createDiscovery(player, new ResourceLocation(group.iconItemId()),
                                CodexDiscoverySource.INVENTORY);
                data.addCodexDiscovery(asGroupDiscovery(basis, group.entryId()));
            }
        }

        data.setCodexSchemaVersion(CURRENT_CODEX_SCHEMA_VERSION);
    }

    private static void dropCodexMeteor(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        // The book spawns ten blocks above the player at a random angle and a horizontal distance
        // between 1.5 and 3.0.
        double angle = player.m_217043_().m_188500_() * Math.PI * 2.0;
        double distance = 1.5 + player.m_217043_().m_188500_() * 1.5;
        ItemEntity book = new ItemEntity(level,
                player.m_20185_() + Math.cos(angle) * distance,
                player.m_20186_() + 10.0,
                player.m_20189_() + Math.sin(angle) * distance,
                new ItemStack(MyMod.CODEX.get()));
        book.m_32010_(Integer.MAX_VALUE);
        book.m_146915_(true);
        book.m_20331_(true);
        level.m_7967_(book);
        // Starts the fall with a budget of 80 steps; if it never hits the check below, delivery
        // happens when the budget reaches zero.
        animateMeteor(player, level, book, 80);
    }

    /**
     * Reschedules itself one step later until the book is gone, the budget runs out or m_20096_
     * reports true, which triggers the burst, the sound and delivery.
     */
    private static void animateMeteor(ServerPlayer player, ServerLevel level, ItemEntity book, int remainingTicks) {
        if (!book.m_6084_()) {
            return;
        }
        if (remainingTicks <= 0) {
            deliverCodex(player, level, book);
            return;
        }
        level.m_8767_(ParticleTypes.f_123810_, book.m_20185_(), book.m_20186_() + 0.2, book.m_20189_(),
                3, 0.12, 0.20, 0.12, 0.01);
        level.m_8767_(ParticleTypes.f_175830_, book.m_20185_(), book.m_20186_(), book.m_20189_(),
                2, 0.08, 0.08, 0.08, 0.02);
        if (book.m_20096_()) {
            book.m_20242_(true);
            book.m_20256_(Vec3.f_82478_);
            level.m_8767_(ParticleTypes.f_123809_, book.m_20185_(), book.m_20186_() + 0.4, book.m_20189_(),
                    36, 0.70, 0.35, 0.70, 0.25);
            level.m_5594_(null, book.m_20183_(), SoundEvents.f_11887_, SoundSource.PLAYERS, 1.0F, 0.75F);
            deliverCodex(player, level, book);
            return;
        }
        DelayedTaskScheduler.scheduleTask(1L, () -> animateMeteor(player, level, book, remainingTicks - 1));
    }

    private static void deliverCodex(ServerPlayer player, ServerLevel level, ItemEntity book) {
        if (!book.m_6084_()) {
            return;
        }
        // A copy is offered so the book entity keeps its own stack; the copy ending empty means
        // all of it went into the inventory.
        ItemStack codex = book.m_32055_().m_41777_();
        player.m_150109_().m_36054_(codex);
        if (codex.m_41619_()) {
            book.m_146870_();
            level.m_5594_(null, player.m_20183_(), SoundEvents.f_11713_, SoundSource.PLAYERS, 0.8F, 0.9F);
        } else {
            // Inventory is full; keep the book floating and retry later.
            book.m_32010_(Integer.MAX_VALUE);
            book.lifespan = Integer.MAX_VALUE;
            book.m_20242_(true);
            book.m_20256_(Vec3.f_82478_);
            // Retries every 20 steps for as long as the book entity passes m_6084_, with no retry
            // limit.
            DelayedTaskScheduler.scheduleTask(20L, () -> deliverCodex(player, level, book));
        }
    }
}
