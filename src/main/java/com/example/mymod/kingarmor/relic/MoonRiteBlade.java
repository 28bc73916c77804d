/*
 * Makes an iron-tier sword that charges while held in use. Elapsed charge time is 72,000 minus the
 * remaining count. Each 10 ticks adds a tier, up to 3. On the server a cue plays at each tier
 * boundary, and when use ends any tier of at least 1 is passed to MoonRiteHandler.release.
 */
package com.example.mymod.kingarmor.relic;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

public class MoonRiteBlade extends SwordItem {
    /**
     * With MAX_TIER 3, the full charge is reached after 30 ticks.
     */
    public static final int TICKS_PER_TIER = 10;
    public static final int MAX_TIER = 3;

    public MoonRiteBlade(Item.Properties properties) {
        super(Tiers.IRON, 3, -2.4f, properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(player.m_21120_(hand));
    }

    @Override
    public int m_8105_(ItemStack stack) {
        // Both charge methods subtract remainingUseDuration from this value to get elapsed ticks,
        // so the two stay consistent if it changes.
        return 72_000;
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.BOW;
    }

    @Override
    public void m_5929_(Level level, LivingEntity entity, ItemStack stack, int remainingUseDuration) {
        // Client-side levels and wielders other than ServerPlayer return early, so cues run only
        // on the server for players.
        if (level.f_46443_ || !(entity instanceof ServerPlayer player)) return;
        int elapsed = m_8105_(stack) - remainingUseDuration;
        // Cues fire once per boundary and ticks past 30 stay silent; elapsed 20 gives tier 20 / 10
        // = 2.
        if (elapsed == 10 || elapsed == 20 || elapsed == 30) {
            int tier = elapsed / TICKS_PER_TIER;
            MoonRiteHandler.playChargeCue(player.m_284548_(), player, tier, SoundSource.PLAYERS, 0.48f);
        }
    }

    @Override
    public void m_5551_(ItemStack stack, Level level, LivingEntity entity, int remainingUseDuration) {
        if (level.f_46443_ || !(entity instanceof ServerPlayer player)) return;
        int elapsed = m_8105_(stack) - remainingUseDuration;
        // Counts whole 10-tick steps, capped at 3: elapsed 9 gives 0 and no attack, 25 gives 2,
        // and 200 gives 3.
        int tier = Math.min(MAX_TIER, elapsed / TICKS_PER_TIER);
        if (tier > 0) {
            MoonRiteHandler.release(player, tier, stack);
        }
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.moon_rite")
                .m_130940_(ChatFormatting.LIGHT_PURPLE));
    }
}
