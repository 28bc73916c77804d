/*
 * Holds a warehouse of item entries, each a count-1 template stack plus a count capped at one
 * billion. Entries belong either to the single active batch (a nonzero batch id, paired with the
 * pool it came from) or to the archive (batch id 0). beginBatch archives whatever is active before
 * adding a new batch. The archive merges entries with the same item and tags, while removal and
 * dissolving clear the active batch id once none of its entries remain. serializeNBT and
 * deserializeNBT round-trip the full state; loading clamps ids and counts and re-merges the
 * archive.
 */
package com.example.mymod.LootToken;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class LootWarehouseData {
    private static final String ENTRIES_KEY = "entries";
    private static final String NEXT_ENTRY_ID_KEY = "next_entry_id";
    private static final String NEXT_BATCH_ID_KEY = "next_batch_id";
    private static final String ACTIVE_BATCH_ID_KEY = "active_batch_id";
    private static final String ACTIVE_POOL_ID_KEY = "active_pool_id";
    private static final String ENTRY_ID_KEY = "id";
    private static final String ENTRY_BATCH_KEY = "batch";
    private static final String ENTRY_STACK_KEY = "stack";
    private static final String ENTRY_COUNT_KEY = "count";
    /**
     * Upper bound for an entry's count, applied when archived entries merge and when counts are
     * loaded.
     */
    private static final int MAX_STORED_COUNT = 1_000_000_000;

    /**
     * Kept in insertion order. Entry ids come from nextEntryId, so each id is unique within one
     * load.
     */
    private final List<Entry> entries = new ArrayList<>();
    private long nextEntryId = 1L;
    private long nextBatchId = 1L;
    /**
     * Zero means no active batch. Batch ids start at 1, so 0 is free to mark archived entries.
     */
    private long activeBatchId = 0L;
    /**
     * Not reset when a batch is archived, so it keeps the last batch's pool.
     */
    private ResourceLocation activePoolId = LootTokenPools.NORMAL_POOL_ID;

    /**
     * Archiving first means an unclaimed previous batch is moved into the archive rather than
     * lost. Empty stacks are skipped. For example, a stack of 3 arrows becomes one entry with a
     * count-1 template and count 3. If every stack is empty, the batch id is still assigned but
     * has no entries, so hasActiveBatch reports false.
     */
    public void beginBatch(ResourceLocation poolId, List<ItemStack> stacks) {
        archiveActiveBatch();
        activeBatchId = nextBatchId++;
        activePoolId = poolId == null ? LootTokenPools.NORMAL_POOL_ID : poolId;
        for (ItemStack stack : stacks) {
            if (stack.m_41619_()) {
                continue;
            }
            ItemStack template = stack.m_41777_();
            int count = Math.max(1, template.m_41613_());
            template.m_41764_(1);
            entries.add(new Entry(nextEntryId++, activeBatchId, template, count));
        }
    }

    public boolean hasActiveBatch() {
        // A batch with no entries left does not count as active.
        return activeBatchId != 0L && entries.stream().anyMatch(entry -> entry.batchId == activeBatchId);
    }

    public ResourceLocation activePoolId() {
        return activePoolId;
    }

    public List<EntryView> activeEntries() {
        if (activeBatchId == 0L) {
            return List.of();
        }
        return entries.stream()
                .filter(entry -> entry.batchId == activeBatchId)
                .map(Entry::view)
                .toList();
    }

    public List<EntryView> archivedEntries() {
        return entries.stream()
                .filter(entry -> entry.batchId == 0L)
                .map(Entry::view)
                .toList();
    }

    /**
     * Entries are relabelled to batch 0 before merging, so they combine with archived entries of
     * the same item.
     */
    public void archiveActiveBatch() {
        if (activeBatchId == 0L) {
            return;
        }
        for (Entry entry : entries) {
            if (entry.batchId == activeBatchId) {
                entry.batchId = 0L;
            }
        }
        activeBatchId = 0L;
        mergeArchivedEntries();
    }

    /**
     * Counts below 1 are raised to 1, as in beginBatch. The merge then folds the new entry into
     * any matching archived one.
     */
    public void addArchived(ItemStack stack) {
        if (stack.m_41619_()) {
            return;
        }
        ItemStack template = stack.m_41777_();
        int count = Math.max(1, template.m_41613_());
        template.m_41764_(1);
        entries.add(new Entry(nextEntryId++, 0L, template, count));
        mergeArchivedEntries();
    }

    /**
     * Removes whole entries of refined items regardless of their counts, and only from the active
     * batch. The return value counts entries removed, not items.
     */
    public int dissolveActiveRefinedRewards() {
        if (activeBatchId == 0L) {
            return 0;
        }
        int dissolvedSlots = 0;
        Iterator<Entry> iterator = entries.iterator();
        while (iterator.hasNext()) {
            Entry entry = iterator.next();
            if (entry.batchId == activeBatchId && isDissolvable(entry.template)) {
                iterator.remove();
                dissolvedSlots++;
            }
        }
        clearEmptyActiveBatch();
        return dissolvedSlots;
    }

    /**
     * Searches entries of any batch by id and takes min(count, requested). For example, count 5
     * with 8 requested removes 5 and deletes the entry. A non-positive request or an unknown id
     * returns 0.
     */
    public int removeAmount(long entryId, int requested) {
        if (requested <= 0) {
            return 0;
        }
        Iterator<Entry> iterator = entries.iterator();
        while (iterator.hasNext()) {
            Entry entry = iterator.next();
            if (entry.id != entryId) {
                continue;
            }
            int removed = Math.min(entry.count, requested);
            entry.count -= removed;
            if (entry.count <= 0) {
                iterator.remove();
            }
            clearEmptyActiveBatch();
            return removed;
        }
        return 0;
    }

    /**
     * Returns a copied view, or null when no entry has that id.
     */
    public EntryView find(long entryId) {
        return entries.stream()
                .filter(entry -> entry.id == entryId)
                .findFirst()
                .map(Entry::view)
                .orElse(null);
    }

    public void clearEmptyActiveBatch() {
        if (activeBatchId != 0L && entries.stream().noneMatch(entry -> entry.batchId == activeBatchId)) {
            activeBatchId = 0L;
        }
    }

    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        tag.m_128356_(NEXT_ENTRY_ID_KEY, nextEntryId);
        tag.m_128356_(NEXT_BATCH_ID_KEY, nextBatchId);
        tag.m_128356_(ACTIVE_BATCH_ID_KEY, activeBatchId);
        tag.m_128359_(ACTIVE_POOL_ID_KEY, activePoolId.toString());
        ListTag entryTags = new ListTag();
        for (Entry entry : entries) {
            CompoundTag entryTag = new CompoundTag();
            entryTag.m_128356_(ENTRY_ID_KEY, entry.id);
            entryTag.m_128356_(ENTRY_BATCH_KEY, entry.batchId);
            entryTag.m_128405_(ENTRY_COUNT_KEY, entry.count);
            // The template is saved with count 1; the real amount is stored under the count key.
            entryTag.m_128365_(ENTRY_STACK_KEY, entry.template.m_41739_(new CompoundTag()));
            entryTags.add(entryTag);
        }
        tag.m_128365_(ENTRIES_KEY, entryTags);
        return tag;
    }

    /**
     * Missing numeric keys read as 0 and are clamped up, so nextEntryId and nextBatchId are at
     * least 1.
     */
    public void deserializeNBT(CompoundTag tag) {
        entries.clear();
        nextEntryId = Math.max(1L, tag.m_128454_(NEXT_ENTRY_ID_KEY));
        nextBatchId = Math.max(1L, tag.m_128454_(NEXT_BATCH_ID_KEY));
        activeBatchId = Math.max(0L, tag.m_128454_(ACTIVE_BATCH_ID_KEY));
        // When the stored string does not parse, the normal pool is used.
        ResourceLocation decodedPool = ResourceLocation.m_135820_(tag.m_128461_(ACTIVE_POOL_ID_KEY));
        activePoolId = decodedPool == null ? LootTokenPools.NORMAL_POOL_ID : decodedPool;
        long greatestEntryId = 0L;
        // 10 is the compound tag type id
        ListTag entryTags = tag.m_128437_(ENTRIES_KEY, 10);
        for (int index = 0; index < entryTags.size(); index++) {
            CompoundTag entryTag = entryTags.m_128728_(index);
            ItemStack template = ItemStack.m_41712_(entryTag.m_128469_(ENTRY_STACK_KEY));
            // Counts are clamped to 0 through one billion. Entries whose count ends up at zero, or
            // whose stack is empty, are dropped.
            int count = Math.min(MAX_STORED_COUNT, Math.max(0, entryTag.m_128451_(ENTRY_COUNT_KEY)));
            if (template.m_41619_() || count == 0) {
                continue;
            }
            template.m_41764_(1);
            long id = Math.max(1L, entryTag.m_128454_(ENTRY_ID_KEY));
            long batchId = Math.max(0L, entryTag.m_128454_(ENTRY_BATCH_KEY));
            entries.add(new Entry(id, batchId, template, count));
            greatestEntryId = Math.max(greatestEntryId, id);
        }
        // Raises nextEntryId past every loaded id, so new entries cannot reuse one. For example,
        // loaded ids 4 and 9 give at least 10.
        nextEntryId = Math.max(nextEntryId, greatestEntryId + 1L);
        clearEmptyActiveBatch();
        mergeArchivedEntries();
    }

    /**
     * For each archived entry, later archived entries with the same item and tags are folded into
     * it. The earlier entry keeps its id. The inner loop runs backwards, so removing index j only
     * shifts entries that were already checked. Counts are summed as longs and then capped:
     * 900000000 plus 300000000 becomes 1000000000, and the excess is lost.
     */
    private void mergeArchivedEntries() {
        for (int i = 0; i < entries.size(); i++) {
            Entry target = entries.get(i);
            if (target.batchId != 0L) {
                continue;
            }
            for (int j = entries.size() - 1; j > i; j--) {
                Entry candidate = entries.get(j);
                if (candidate.batchId == 0L && ItemStack.m_150942_(target.template, candidate.template)) {
                    long merged = (long)target.count + candidate.count;
                    target.count = (int)Math.min(MAX_STORED_COUNT, merged);
                    entries.remove(j);
                }
            }
        }
    }

    private static boolean isDissolvable(ItemStack stack) {
        return LootTokenPools.isRefinedReward(stack);
    }

    /**
     * Mutable record of one entry. view hands out copies, so its template is never exposed.
     */
    private static final class Entry {
        private final long id;
        private long batchId;
        private final ItemStack template;
        private int count;

        private Entry(long id, long batchId, ItemStack template, int count) {
            this.id = id;
            this.batchId = batchId;
            this.template = template;
            this.count = count;
        }

        private EntryView view() {
            return new EntryView(id, batchId, template.m_41777_(), count);
        }
    }

    /**
     * The constructor copies the template and forces its count to 1, so changes to a view never
     * reach stored entries.
     */
    public record EntryView(long id, long batchId, ItemStack template, int count) {
        public EntryView {
            template = template.m_41777_();
            template.m_41764_(1);
        }

        /**
         * Clamps the request to between 1 and count. With count 5, requesting 0 gives 1 and
         * requesting 9 gives 5.
         */
        public ItemStack createStack(int requested) {
            ItemStack stack = template.m_41777_();
            stack.m_41764_(Math.min(count, Math.max(1, requested)));
            return stack;
        }
    }
}
