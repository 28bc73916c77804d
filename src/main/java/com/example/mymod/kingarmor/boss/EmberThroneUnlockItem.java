/*
 * Item that grants one permanent cosmetic unlock, chosen by its UnlockType, when used on the
 * server. Use resolves the player's PlayerData, asks it to unlock, and marks the matching claimed
 * flag only if the unlock changed something. A first unlock consumes one item unless the player's
 * f_35937_ ability flag is set, then syncs player data, plays a sound and sends the unlock
 * message. A repeat use leaves the stack alone and shows an already-unlocked message.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class EmberThroneUnlockItem extends Item {
    /**
     * Each constant pairs the translation key shown in the tooltip with the key of the chat
     * message sent on a successful unlock.
     */
    public enum UnlockType {
        BANNER_APPEARANCE(
                "tooltip.fantasyweapons.ember_banner_appearance",
                "message.fantasyweapons.ember_banner_appearance.unlocked"),
        LONE_KING_AURA(
                "tooltip.fantasyweapons.lone_king_proof",
                "message.fantasyweapons.lone_king_proof.unlocked");

        private final String tooltipKey;
        private final String messageKey;

        UnlockType(String tooltipKey, String messageKey) {
            this.tooltipKey = tooltipKey;
            this.messageKey = messageKey;
        }

        String tooltipKey() {
            return tooltipKey;
        }

        String messageKey() {
            return messageKey;
        }
    }

    private final UnlockType type;

    public EmberThroneUnlockItem(UnlockType type, Item.Properties properties) {
        super(properties);
        this.type = type;
    }

    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Only a ServerPlayer reaches player data; any other player returns the m_19096_ holder
        // untouched.
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResultHolder.m_19096_(stack);
        }
        PlayerData data = PlayerDataAccess.get(serverPlayer).resolve().orElse(null);
        // Missing player data returns the same m_19100_ result as a repeat unlock, with nothing
        // consumed or messaged.
        if (data == null) {
            return InteractionResultHolder.m_19100_(stack);
        }
        // Each unlock method returns whether it changed state, and the claimed flag is set only on
        // that first change.
        boolean unlocked = switch (type) {
            case BANNER_APPEARANCE -> {
                boolean changed = data.unlockEmberBannerAppearance();
                if (changed) {
                    data.setEmberBannerAppearanceClaimed(true);
                }
                yield changed;
            }
            case LONE_KING_AURA -> {
                boolean changed = data.unlockLoneKingAura();
                if (changed) {
                    data.setLoneKingProofClaimed(true);
                }
                yield changed;
            }
        };
        if (!unlocked) {
            // The true flag here and the false flag on the success message make the two messages
            // display differently.
            serverPlayer.m_5661_(
                    Component.m_237115_("message.fantasyweapons.ember_reward.already_unlocked"), true);
            return InteractionResultHolder.m_19100_(stack);
        }
        // Shrinks the stack by one unless the f_35937_ ability flag is set.
        if (!serverPlayer.m_150110_().f_35937_) {
            stack.m_41774_(1);
        }
        // Syncs after the data changes so the player's copy shows the new unlock.
        PlayerDataAccess.sync(serverPlayer);
        // Volume 0.9; the pitch is 0.72 for the aura and 1.15 for the banner, so the two rewards
        // sound different.
        serverPlayer.m_9236_().m_5594_(null, serverPlayer.m_20183_(), SoundEvents.f_12376_, SoundSource.PLAYERS,
                0.9F, type == UnlockType.LONE_KING_AURA ? 0.72F : 1.15F);
        serverPlayer.m_5661_(Component.m_237115_(type.messageKey()), false);
        return InteractionResultHolder.m_19090_(stack);
    }

    /**
     * Returns true for every stack of this item.
     */
    public boolean m_5812_(ItemStack stack) {
        return true;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // Adds two lines: the type's own key in dark red, then a shared one-use line in dark gray.
        tooltip.add(Component.m_237115_(type.tooltipKey()).m_130940_(ChatFormatting.DARK_RED));
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.ember_unlock.once")
                .m_130940_(ChatFormatting.DARK_GRAY));
    }
}
