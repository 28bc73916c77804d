/*
 * Runs a shield-like item whose state lives in the stack's compound tag under four keys: current
 * integrity, maximum integrity, a broken flag and a countdown. m_6883_ recomputes the maximum from
 * the holder player's stats, fills integrity the first time, regenerates it slowly and counts down
 * the broken period before refilling. Other code changes integrity through damageIntegrity and
 * repairIntegrity. Reaching zero sets the broken flag, starts a 300-step countdown and fires the
 * shockwave once. While broken, use is refused, the bar turns red and the name is struck through.
 */
package com.example.mymod.Silence;

import com.example.mymod.client.ClientTooltipContext;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class SilenceShieldItem extends Item {
    /**
     * These four keys are shared by the tick, damage, repair, bar and name methods, so renaming
     * one breaks data already saved on existing stacks.
     */
    public static final String NBT_INTEGRITY = "mymod:integrity";
    public static final String NBT_MAX_INTEGRITY = "mymod:max_integrity";
    public static final String NBT_IS_BROKEN = "mymod:is_broken";
    public static final String NBT_BROKEN_TIMER = "mymod:broken_timer";

    public SilenceShieldItem(Item.Properties properties) {
        super(properties.m_41487_(1));
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.BLOCK;
    }

    @Override
    public int m_8105_(ItemStack stack) {
        return 72000;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        
        // 如果破碎了，禁止格挡
        if (stack.m_41784_().m_128471_(NBT_IS_BROKEN)) {
            return InteractionResultHolder.m_19100_(stack);
        }

        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(stack);
    }

    @Override
    public boolean m_142522_(ItemStack stack) {
        return getIntegrity(stack) < getMaxIntegrity(stack);
    }

    @Override
    public int m_142158_(ItemStack stack) {
        // With integrity 65 and max 130 the ratio is 0.5, and Math.round(6.5f) gives 7. If both
        // keys are still absent, 0/0 yields NaN, which Math.round turns into 0.
        float ratio = (float) getIntegrity(stack) / getMaxIntegrity(stack);
        return Math.round(ratio * 13.0f);
    }

    @Override
    public int m_142159_(ItemStack stack) {
        // Broken is checked first, so red wins even though integrity is also forced to 0 during
        // the countdown.
        if (stack.m_41784_().m_128471_(NBT_IS_BROKEN)) return 0xFF5555; // 红色
        return 0x55FFFF; // 静谧界蓝
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        
        if (ClientTooltipContext.hasShiftDown()) {
            // Clearing drops every line that super already added, so with shift held only the four
            // godform lines remain.
            tooltip.clear();
            tooltip.add(Component.m_237115_("tooltip.fantasyweapons.the_silence.godform_title").m_130940_(ChatFormatting.GOLD));
            tooltip.add(Component.m_237115_("tooltip.fantasyweapons.the_silence.godform_line1").m_130940_(ChatFormatting.YELLOW));
            tooltip.add(Component.m_237115_("tooltip.fantasyweapons.the_silence.godform_line2").m_130940_(ChatFormatting.YELLOW));
            tooltip.add(Component.m_237115_("tooltip.fantasyweapons.the_silence.godform_line3").m_130940_(ChatFormatting.YELLOW));
        } else {
            tooltip.add(Component.m_237115_("tooltip.fantasyweapons.the_silence.effect").m_130940_(ChatFormatting.AQUA));
            tooltip.add(Component.m_237115_("tooltip.fantasyweapons.shift_for_ochokochi").m_130940_(ChatFormatting.GRAY));
        }
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        // Every state change below runs only when f_46443_ is false and the entity is a Player.
        if (level.f_46443_ || !(entity instanceof Player player)) return;
        
        CompoundTag tag = stack.m_41784_();
        
        // 注入唯一标识
        if (!stack.m_41782_() || !stack.m_41783_().m_128441_("Unique")) {
            stack.m_41784_().m_128359_("Unique", "the_silence");
        }
        
        // 1. 动态计算最大完整度 (根据玩家属性)
        double maxHP = player.m_21233_();
        double toughness = player.m_21133_(Attributes.f_22285_);
        // Each term is truncated on its own. maxHP 20.0 and toughness 2.5 give 100 + 20 + 12 =
        // 132.
        int maxInteg = 100 + (int)maxHP + (int)(toughness * 5);
        // The maximum is rewritten on every call, so it follows the player's current stats.
        // Current integrity is not lowered here when the new maximum is smaller.
        tag.m_128405_(NBT_MAX_INTEGRITY, maxInteg);

        // 初始化当前完整度
        if (!tag.m_128441_(NBT_INTEGRITY)) {
            tag.m_128405_(NBT_INTEGRITY, maxInteg);
        }

        // 2. 修复与重置逻辑
        if (tag.m_128471_(NBT_IS_BROKEN)) {
            int timer = tag.m_128451_(NBT_BROKEN_TIMER);
            // Calls with a timer of 300 down to 1 decrement it while holding integrity at 0. The
            // next call sees 0, clears the flag, refills and plays the sound.
            if (timer > 0) {
                tag.m_128405_(NBT_BROKEN_TIMER, timer - 1);
                // 重置期间进度条强制为 0
                tag.m_128405_(NBT_INTEGRITY, 0);
            } else {
                tag.m_128379_(NBT_IS_BROKEN, false);
                tag.m_128405_(NBT_INTEGRITY, maxInteg); // 修复，打满
                player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11736_, SoundSource.PLAYERS, 1.0f, 2.0f);
            }
        } else {
            // Regeneration happens only on calls where f_19797_ is a multiple of 20 and m_6117_
            // returns false.
            if (player.f_19797_ % 20 == 0 && !player.m_6117_()) {
                int current = tag.m_128451_(NBT_INTEGRITY);
                if (current < maxInteg) {
                    // 未使用时缓慢修复完整度
                    int repair = Math.max(1, (int)(maxInteg * 0.03));
                    tag.m_128405_(NBT_INTEGRITY, Math.min(maxInteg, current + repair));
                }
            }
        }
    }

    public static int getIntegrity(ItemStack stack) {
        return stack.m_41784_().m_128451_(NBT_INTEGRITY);
    }

    public static int getMaxIntegrity(ItemStack stack) {
        return stack.m_41784_().m_128451_(NBT_MAX_INTEGRITY);
    }

    public static void damageIntegrity(ItemStack stack, int amount, Player player) {
        CompoundTag tag = stack.m_41784_();
        int current = tag.m_128451_(NBT_INTEGRITY);
        int next = current - amount;

        // Taking 15 from 10 gives -5, so integrity is clamped to 0. The flag check means further
        // hits while broken neither restart the timer nor fire another shockwave.
        if (next <= 0) {
            tag.m_128405_(NBT_INTEGRITY, 0);
            if (!tag.m_128471_(NBT_IS_BROKEN)) {
                tag.m_128379_(NBT_IS_BROKEN, true);
                tag.m_128405_(NBT_BROKEN_TIMER, 300); // 设置 15 秒 (300tick) 惩罚
                // 触发破碎的撞击波
                triggerBreakShockwave(player);
            }
        } else {
            tag.m_128405_(NBT_INTEGRITY, next);
        }
    }

    public static void repairIntegrity(ItemStack stack, int amount) {
        CompoundTag tag = stack.m_41784_();
        // No repair is applied while broken. The restore is left to the countdown in m_6883_.
        if (tag.m_128471_(NBT_IS_BROKEN)) return; // 破碎不修

        int current = tag.m_128451_(NBT_INTEGRITY);
        int max = tag.m_128451_(NBT_MAX_INTEGRITY);
        // The result is capped at the stored maximum, and the current value is read fresh so
        // earlier damage is accounted for.
        tag.m_128405_(NBT_INTEGRITY, Math.min(max, current + amount));
    }

    private static void triggerBreakShockwave(Player player) {
        Level level = player.m_9236_();
        // This early return is what makes the ServerLevel cast below hold.
        if (level.f_46443_) return;

        ServerLevel serverLevel = (ServerLevel) level;
        double radius = 6.0;
        AABB area = player.m_20191_().m_82400_(radius);
        // Targets come from the area built with a 6-unit radius, excluding the breaking player and
        // keeping only entities that pass m_6084_.
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, area, e -> e != player && e.m_6084_());

        for (LivingEntity target : targets) {
            // dx and dz are measured from the player to the target and passed negated to m_147240_
            // with strength 1.5.
            double dx = target.m_20185_() - player.m_20185_();
            double dz = target.m_20189_() - player.m_20189_();
            target.m_147240_(1.5, -dx, -dz);
            target.m_6469_(player.m_269291_().m_269425_(), 2.0f);
        }

        // All three bursts are centered 1.0 above the player's position, with counts of 1, 40 and
        // 30.
        serverLevel.m_8767_(ParticleTypes.f_123813_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 1, 0, 0, 0, 0);
        serverLevel.m_8767_(ParticleTypes.f_123796_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 40, 0.5, 0.5, 0.5, 0.2);
        serverLevel.m_8767_(ParticleTypes.f_123765_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 30, 0.3, 0.3, 0.3, 0.1);
        
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11983_, SoundSource.PLAYERS, 2.0f, 0.5f);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11913_, SoundSource.PLAYERS, 1.0f, 0.8f);
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        if (stack.m_41784_().m_128471_(NBT_IS_BROKEN)) {
            // The broken name is built from the m_5671_ key and styled red with strikethrough.
            // Otherwise the default name is returned.
            return Component.m_237115_(m_5671_(stack)).m_130944_(ChatFormatting.RED, ChatFormatting.STRIKETHROUGH);
        }
        return super.m_7626_(stack);
    }
}
