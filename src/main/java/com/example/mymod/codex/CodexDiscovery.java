/*
 * Holds one discovery of an item: the day, dimension and biome, the source, and whether it is
 * revealed, with NBT round-tripping and copy-on-reveal.
 */
package com.example.mymod.codex;

import net.minecraft.nbt.CompoundTag;

public record CodexDiscovery(String itemId, long day, String dimensionId, String biomeId,
                             CodexDiscoverySource source, boolean revealed) {
    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("item", itemId);
        tag.m_128356_("day", day);
        tag.m_128359_("dimension", dimensionId);
        tag.m_128359_("biome", biomeId);
        tag.m_128359_("source", source.name());
        tag.m_128379_("revealed", revealed);
        return tag;
    }

    /**
     * A stored day of 0 or below reads back as 1, and an unrecognised source name falls back to
     * INVENTORY through fromName.
     */
    public static CodexDiscovery deserializeNBT(CompoundTag tag) {
        return new CodexDiscovery(
                tag.m_128461_("item"),
                Math.max(1L, tag.m_128454_("day")),
                tag.m_128461_("dimension"),
                tag.m_128461_("biome"),
                CodexDiscoverySource.fromName(tag.m_128461_("source")),
                tag.m_128471_("revealed"));
    }

    /**
     * Returns the same instance when already revealed, otherwise a copy that changes only
     * revealed.
     */
    public CodexDiscovery reveal() {
        return this.revealed ? this
                : new CodexDiscovery(this.itemId, this.day, this.dimensionId, this.biomeId, this.source, true);
    }
}
