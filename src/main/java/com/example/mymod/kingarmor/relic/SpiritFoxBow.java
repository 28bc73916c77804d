/*
 * A bow item whose use path checks for ammo, and whose second override turns the time held into a
 * shot power, builds an arrow from the found ammo, applies enchantment bonuses and spends ammo and
 * durability. Each spawned arrow is tagged in its persistent data under ARROW_KEY. A red
 * translated tooltip line is added.
 */
package com.example.mymod.kingarmor.relic;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ArrowItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;

public class SpiritFoxBow extends BowItem {
    public static final String ARROW_KEY = "fantasyweapons:spirit_fox_arrow";
    /**
     * Counted draw ticks are multiplied by this before they reach m_40661_, so 10 ticks are
     * treated as 13.
     */
    private static final float DRAW_SPEED_MULTIPLIER = 1.3f;

    public SpiritFoxBow(Item.Properties properties) {
        super(properties);
    }

    /**
     * Use is refused only when the player lacks the f_35937_ ability flag and m_6298_ finds no
     * ammo; otherwise m_6672_ is called for that hand.
     */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack bow = player.m_21120_(hand);
        boolean hasAmmo = !player.m_6298_(bow).m_41619_();
        if (!player.m_150110_().f_35937_ && !hasAmmo) {
            return InteractionResultHolder.m_19100_(bow);
        }
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(bow);
    }

    @Override
    public void m_5551_(ItemStack bow, Level level, LivingEntity entity, int remainingUseDuration) {
        if (!(entity instanceof Player player)) return;

        // Ammo is not spent when the f_35937_ flag is set or the bow carries the f_44952_
        // enchantment.
        boolean infinite = player.m_150110_().f_35937_
                || EnchantmentHelper.m_44843_(Enchantments.f_44952_, bow) > 0;
        ItemStack ammo = player.m_6298_(bow);
        if (ammo.m_41619_() && !infinite) return;
        // With no ammo but an infinite shot, a fresh Items.f_42412_ stack stands in, so later
        // steps always have an item to shoot.
        if (ammo.m_41619_()) ammo = new ItemStack(Items.f_42412_);
        // Infinity holds only for Items.f_42412_ ammo; any other ammo found is still consumed.
        infinite = infinite && ammo.m_41720_() == Items.f_42412_;

        // Ticks held are the full duration minus what remains, e.g. 100 minus 90 gives 10, which
        // is scaled and rounded to 13.
        int usedTicks = this.m_8105_(bow) - remainingUseDuration;
        float power = m_40661_(Math.round(usedTicks * DRAW_SPEED_MULTIPLIER));
        // Below 0.1 power the call ends with no arrow, sound, ammo use or stat change.
        if (power < 0.1f) return;

        if (!level.f_46443_) {
            // Ammo that is not an ArrowItem falls back to the ArrowItem of Items.f_42412_.
            ArrowItem arrowItem = ammo.m_41720_() instanceof ArrowItem item ? item : (ArrowItem) Items.f_42412_;
            AbstractArrow arrow = arrowItem.m_6394_(level, ammo, player);
            arrow.getPersistentData().m_128379_(ARROW_KEY, true);
            // The speed argument is power times 3, so a power of 1.0 gives 3.0.
            arrow.m_37251_(player, player.m_146909_(), player.m_146908_(), 0.0f, power * 3.0f, 1.0f);
            if (power == 1.0f) arrow.m_36762_(true);
            int powerLevel = EnchantmentHelper.m_44843_(Enchantments.f_44988_, bow);
            // Adds powerLevel * 0.5 + 0.5 to the current value, e.g. level 3 adds 2.0.
            if (powerLevel > 0) arrow.m_36781_(arrow.m_36789_() + powerLevel * 0.5D + 0.5D);
            int punch = EnchantmentHelper.m_44843_(Enchantments.f_44989_, bow);
            if (punch > 0) arrow.m_36735_(punch);
            if (EnchantmentHelper.m_44843_(Enchantments.f_44990_, bow) > 0) {
                arrow.m_20254_(100);
            }
            bow.m_41622_(1, player, p -> p.m_21190_(player.m_7655_()));
            // Shots that spent no ammo get CREATIVE_ONLY pickup.
            if (infinite || player.m_150110_().f_35937_) {
                arrow.f_36705_ = AbstractArrow.Pickup.CREATIVE_ONLY;
            }
            level.m_7967_(arrow);
        }

        // The sound plays whether or not f_46443_ is set; pitch gains 0.5 per unit of power over a
        // random base.
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), SoundEvents.f_11687_,
                SoundSource.PLAYERS, 1.0f, 1.0f / (level.m_213780_().m_188501_() * 0.4f + 1.2f) + power * 0.5f);
        if (!infinite && !player.m_150110_().f_35937_) {
            ammo.m_41774_(1);
            // An emptied stack is handed to the inventory's m_36057_.
            if (ammo.m_41619_()) player.m_150109_().m_36057_(ammo);
        }
        player.m_36246_(Stats.f_12982_.m_12902_(this));
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.spirit_fox")
                .m_130940_(ChatFormatting.RED));
    }
}
