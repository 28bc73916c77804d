package com.example.mymod.Ochokochi;

import com.example.mymod.client.ClientTooltipContext;
import com.example.mymod.codex.concept.ConceptDeconstructionService;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class ochokochi extends AxeItem {

    public static final String CONCEPT_ENTRY_ID = "fantasyweapons:ochokochi";

    public ochokochi(Tier tier, float attackDamage, float attackSpeed, Item.Properties props) {
        super(tier, attackDamage, attackSpeed, props);
    }
    
    @Override
    public void setDamage(ItemStack stack, int damage) {
        // Override to prevent durability damage - weapon remains permanently undamaged
        super.setDamage(stack, 0);
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        super.m_6883_(stack, level, entity, slot, selected);
        if (!stack.m_41782_() || !stack.m_41783_().m_128441_("Unique")) {
            stack.m_41784_().m_128359_("Unique", "ochokochi");
        }
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        
        if (ClientTooltipContext.hasShiftDown()) {
            // Shift held - show full description
            tooltip.clear();
            tooltip.add(Component.m_237115_("tooltip.fantasyweapons.ochokochi.godform_title").m_130940_(ChatFormatting.GOLD));
            tooltip.add(Component.m_237115_("tooltip.fantasyweapons.ochokochi.godform_line1").m_130940_(ChatFormatting.YELLOW));
            tooltip.add(Component.m_237115_("tooltip.fantasyweapons.ochokochi.godform_line2").m_130940_(ChatFormatting.YELLOW));
            tooltip.add(Component.m_237115_("tooltip.fantasyweapons.ochokochi.godform_line3").m_130940_(ChatFormatting.YELLOW));
        } else {
            // Shift not held - show hint and brief summary
            tooltip.add(Component.m_237115_("tooltip.fantasyweapons.ochokochi.effect").m_130940_(ChatFormatting.AQUA));
            tooltip.add(Component.m_237115_("tooltip.fantasyweapons.shift_for_ochokochi").m_130940_(ChatFormatting.GRAY));
        }
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        
        // Check if on item-specific cooldown or War Stomp is already running
        if (player.m_36335_().m_41519_(this) || OchokochiHandler.isWarStompActive(player)) {
            return InteractionResultHolder.m_19100_(stack);
        }
        
        if (!hasAttunement(player, 6)) {
            // No attunement - start charging
            player.m_6672_(hand);
            // Play charging start sound
            if (level.f_46443_) {
                level.m_6263_(player, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_11862_, SoundSource.PLAYERS, 1.0F, 1.0F);
            }
            return InteractionResultHolder.m_19096_(stack);
        }
        
        // Has Attunement 6 - activate War Stomp immediately
        if (!level.f_46443_) { // Server-side only
            OchokochiHandler.beginWarStomp(player, this);
            
            // Add dramatic activation sound effects
            level.m_5594_(null, player.m_20183_(), SoundEvents.f_215771_, 
                SoundSource.PLAYERS, 1.4F, 0.8F);
            
            // Additional thunder effect for War Stomp activation
            level.m_5594_(null, player.m_20183_(), SoundEvents.f_12363_, 
                SoundSource.PLAYERS, 0.8F, 1.0F);
        }
        
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    @Override public int m_8105_(ItemStack stack) { return 72000; } // Allow practically unlimited charging

    @Override
    public void m_5551_(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        if (!(entity instanceof Player player)) return;
        
        int chargeTime = m_8105_(stack) - timeLeft;
        
        // Only activate when fully charged (after 1 second minimum)
        if (chargeTime >= 20) {
            if (level.f_46443_) { // Client-side
                // Add dramatic activation sound effects
                player.m_5496_(SoundEvents.f_215771_, 1.4F, 0.8F);
                
                // Additional thunder effect for War Stomp activation
                player.m_5496_(SoundEvents.f_12363_, 0.8F, 1.0F);
            }
            
            // Start the War Stomp channeling effect - always use server-side
            if (!level.f_46443_) { // Only do this on the actual server
                OchokochiHandler.beginWarStomp(player, this);
            }
        }
    }

    public static boolean hasAttunement(Player p, int level) {
        return ConceptDeconstructionService.active(p, CONCEPT_ENTRY_ID, level);
    }
    
    // Handle charging visual and audio effects while the item is being used
    @Override
    public void m_5929_(Level level, LivingEntity livingEntity, ItemStack stack, int timeCharged) {
        if (!(livingEntity instanceof Player player)) return;
        
        int chargeTime = m_8105_(stack) - timeCharged;
        
        if (!level.f_46443_) {
            // Server: play charging sound every 20 ticks (1 second)
            if (chargeTime > 0 && chargeTime % 20 == 0) {
                level.m_5594_(null, player.m_20183_(), SoundEvents.f_215762_, 
                    SoundSource.PLAYERS, 1.0F, 1.2F);
            }
            return;
        }
        
        RandomSource random = level.m_213780_();
        
        // Client: show metal particles while charging
        if (chargeTime > 0) {
            // Metal particle effect around the player
            int particleCount = 1 + (chargeTime / 20); // More particles as charge builds
            for (int i = 0; i < particleCount; i++) {
                double x = player.m_20185_() + (random.m_188500_() - 0.5) * player.m_20205_() * 1.5;
                double y = player.m_20186_() + random.m_188500_() * player.m_20206_();
                double z = player.m_20189_() + (random.m_188500_() - 0.5) * player.m_20205_() * 1.5;
                
                // Simple metal particles
                level.m_7106_(ParticleTypes.f_123783_, x, y, z, 0, 0.05, 0);
            }
        }
    }
}
