/*
 * Keeps a client-side map from entity id to an owner UUID and the level time at which that pairing
 * was last sent in through update, so isOwnedBy can answer ownership checks. A client tick handler
 * empties the whole map whenever no level is loaded, and otherwise prunes stale entries once per
 * 100 level ticks.
 */
package com.example.mymod.kingarmor.legion.client;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Stores a lightweight client-side ownership index.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class ClientLegionIdentityRegistry {
    private static final Map<Integer, Entry> IDENTITIES = new HashMap<>();

    private ClientLegionIdentityRegistry() {
    }

    /**
     * When remove is true the entry is simply dropped; otherwise a repeated update for the same id
     * overwrites the owner and refreshes its timestamp.
     */
    public static void update(int entityId, UUID ownerId, boolean remove) {
        if (remove) {
            IDENTITIES.remove(entityId);
        } else {
            Minecraft minecraft = Minecraft.m_91087_();
            long now = minecraft.f_91073_ == null ? 0L : minecraft.f_91073_.m_46467_();
            IDENTITIES.put(entityId, new Entry(ownerId, now));
        }
    }

    /**
     * An id with no entry reports false, so unknown or pruned entities are never treated as owned.
     */
    public static boolean isOwnedBy(int entityId, UUID ownerId) {
        Entry entry = IDENTITIES.get(entityId);
        return entry != null && entry.ownerId().equals(ownerId);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            IDENTITIES.clear();
            return;
        }
        if (minecraft.f_91073_.m_46467_() % 100L != 0L) {
            return;
        }
        // Every 100 ticks, drop entries whose entity is gone and that have not been refreshed recently
        long now = minecraft.f_91073_.m_46467_();
        // An entry is dropped only if both conditions hold. For example, an entry stamped at 150
        // whose entity no longer resolves survives the check at 200 (50 behind) and is removed at
        // 300 (150 behind).
        IDENTITIES.entrySet().removeIf(entry ->
                minecraft.f_91073_.m_6815_(entry.getKey()) == null
                        && now - entry.getValue().lastSeenAt() > 100L);
    }

    private record Entry(UUID ownerId, long lastSeenAt) {
    }
}
