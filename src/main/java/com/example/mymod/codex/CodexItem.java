/*
 * Opens the codex and keeps the held book's cover in step with the player's progress. On use, a
 * server player is sent an OpenCodexPacket carrying the entry total and their discoveries from
 * CodexDiscoveryService. While the book is carried, every 40 ticks its tag gets a cover stage from
 * 0 to 4, written under both COVER_STAGE_KEY and CustomModelData, and m_5812_ reads that same key
 * back.
 */
package com.example.mymod.codex;

import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.OpenCodexPacket;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class CodexItem extends Item {
    private static final String COVER_STAGE_KEY = "fantasyweapons:codex_cover_stage";

    public CodexItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // Only a server player gets the packet; any other call just returns the held stack.
        if (player instanceof ServerPlayer serverPlayer) {
            ModMessages.sendToPlayer(new OpenCodexPacket(
                    CodexDiscoveryService.totalEntries(),
                    CodexDiscoveryService.discoveries(serverPlayer)
            ), serverPlayer);
        }
        return InteractionResultHolder.m_19092_(player.m_21120_(hand), level.m_5776_());
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slotId, boolean isSelected) {
        // Only refresh the cover on the server, every 40 ticks
        if (level.m_5776_() || !(entity instanceof ServerPlayer player) || player.f_19797_ % 40 != 0) {
            return;
        }

        int discovered = CodexDiscoveryService.discoveries(player).size();
        int total = CodexDiscoveryService.totalEntries();
        int stage = coverStage(discovered, total);
        // Both values are compared, so a stack whose model data was changed elsewhere is rewritten
        // even when the stage key already matches.
        if (stack.m_41784_().m_128451_(COVER_STAGE_KEY) == stage
                && stack.m_41784_().m_128451_("CustomModelData") == stage) {
            return;
        }
        stack.m_41784_().m_128405_(COVER_STAGE_KEY, stage);
        stack.m_41784_().m_128405_("CustomModelData", stage);
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        // True only for a stack that has a tag and a stored stage of 4, which coverStage gives
        // only when every entry is discovered.
        return stack.m_41782_() && stack.m_41783_().m_128451_(COVER_STAGE_KEY) >= 4;
    }

    /**
     * Maps the discovered fraction to quarter steps: 5 of 8 gives 0.625, stage 2, and 1 of 8 gives
     * stage 0; a zero total returns 0 before any division.
     */
    private static int coverStage(int discovered, int total) {
        if (total <= 0 || discovered <= 0) {
            return 0;
        }
        float completion = (float) discovered / (float) total;
        if (completion >= 1.0f) {
            return 4;
        }
        if (completion >= 0.75f) {
            return 3;
        }
        if (completion >= 0.5f) {
            return 2;
        }
        if (completion >= 0.25f) {
            return 1;
        }
        return 0;
    }
}
