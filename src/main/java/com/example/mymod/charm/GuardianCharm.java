/*
 * An item that writes a "Unique" marker into its stack's tag on each inventory tick and, when used
 * by a player, runs GuardianCharmHandler.activate unless the player's persistent data already has
 * GuardianStatus set. A pending cooldown can be skipped by paying experience. The cooldown end
 * time is read from the stack's tag under a key built from the level. The tooltip reads the same
 * key to show the seconds left.
 */
package com.example.mymod.charm;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class GuardianCharm extends Item {

    public GuardianCharm(Properties properties) {
        super(properties); 
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        super.m_6883_(stack, level, entity, slot, selected);
        // Writes the marker only when the stack has no tag or lacks "Unique", so repeated ticks
        // leave an existing value unchanged.
        if (!stack.m_41782_() || !stack.m_41783_().m_128441_("Unique")) {
            stack.m_41784_().m_128359_("Unique", "guardian_charm");
        }
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack itemStack = player.m_21120_(hand);
        if (!level.f_46443_) {
            CompoundTag playerData = player.getPersistentData();
            long gameTime = level.m_46467_();
            // Cooldowns are stored per level key, so one stack can hold separate end times, one
            // for each value that m_46472_() yields.
            String worldKey = level.m_46472_().m_135782_() + "_Cooldown";
            
            CompoundTag charmNBT = itemStack.m_41784_();
            long cooldownEndTime = charmNBT.m_128454_(worldKey);

            // An already active guard blocks use before any cooldown or experience check is made.
            if (playerData.m_128471_("GuardianStatus")) {
                player.m_5661_(Component.m_237113_("你已經處於守護狀態"), true);
                return InteractionResultHolder.m_19100_(itemStack);
            }

            if (gameTime < cooldownEndTime) {
                long remainingCooldown = cooldownEndTime - gameTime;
                // The cast applies before the division, and the cost is one experience point per
                // 20 ticks left; for example, 610 ticks remaining costs 30.
                int requiredXP = (int) remainingCooldown / 20;
                int currentXP = player.f_36079_; // 獲取當前總經驗值

                if (currentXP >= requiredXP) {
                    player.m_6756_(-requiredXP);
                    // Zero is below any non-negative game time, so the next use skips this
                    // cooldown branch.
                    charmNBT.m_128356_(worldKey, 0); // 清空冷卻
                    player.m_5661_(Component.m_237113_("護符強行激活，扣除經驗值 " + requiredXP), true);
                    
                    GuardianCharmHandler.activate(player);
                    player.m_5661_(Component.m_237113_("守護之誓已激活"), true);
                    return InteractionResultHolder.m_19090_(itemStack);
                } else {
                    player.m_5661_(Component.m_237113_("經驗值不足，需要 " + requiredXP + " 點經驗"), true);
                    return InteractionResultHolder.m_19100_(itemStack);
                }
            }

            // Reached when no cooldown is pending, which includes a stored end time at or before
            // the current game time.
            GuardianCharmHandler.activate(player);
            player.m_5661_(Component.m_237113_("守護之誓已激活"), true);
        }
        return InteractionResultHolder.m_19090_(itemStack);
    }


    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);

        String translation = net.minecraft.network.chat.Component.m_237115_("tooltip.fantasyweapons.guardian_charm.effect").getString();
        // The regex matches a literal backslash followed by n, so translated text containing
        // "A\nB" written with those two characters becomes two tooltip lines.
        String[] lines = translation.split("\\\\n");
        for (String line : lines) {
            tooltip.add(Component.m_237113_(line));
        }

        // The level may be null here, in which case only the effect text is shown.
        if (level != null) {
            CompoundTag charmNBT = stack.m_41784_();
            String worldKey = level.m_46472_().m_135782_() + "_Cooldown";
            long cooldownEndTime = charmNBT.m_128454_(worldKey);
            long gameTime = level.m_46467_();
            long timeLeft = cooldownEndTime - gameTime;

            if (timeLeft > 0) {
                // Integer division floors to whole seconds, so 25 ticks left shows 1 and 19 ticks
                // left shows 0 while the charm is still cooling down.
                tooltip.add(Component.m_237113_("冷卻時間: " + (timeLeft / 20) + " 秒"));
            } else {
                tooltip.add(Component.m_237113_("準備完成"));
            }
        }
    }
}
