/*
 * Defines a trident item that charges while held and acts when use ends, on the server only. A
 * short charge fires a slow ThunderTridentEntity. A full charge, reached in 40 ticks in godform
 * and 100 otherwise, fires a fast one. If a godform player releases a full charge with eye Y above
 * 200, no entity is spawned; GrandJudgmentManager gets a start point behind the player, a target
 * found by a segmented raycast, and a travel limit. Every throw that goes through plays two
 * sounds, strikes lightning above the player and sets a cooldown.
 */
package com.example.mymod.trident;

import com.example.mymod.Divine.GodformHandler;
import com.example.mymod.client.ClientTooltipContext;
import com.example.mymod.client.MyModClient;
import com.mojang.logging.LogUtils;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

public class ThunderTrident extends TridentItem {
    
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final double GRAND_JUDGMENT_MIN_HEIGHT = 200.0D;
    /**
     * Raycast reach for the grand judgment target, and the extra travel allowed beyond the start
     * point.
     */
    private static final double GRAND_JUDGMENT_TARGET_RANGE = 1024.0D;
    /**
     * Distance the grand judgment start point is set back from the eye along the aim; it is
     * shortened so the horizontal setback never exceeds the next constant.
     */
    private static final double GRAND_JUDGMENT_APPROACH_DISTANCE = 96.0D;
    private static final double GRAND_JUDGMENT_MAX_HORIZONTAL_APPROACH = 64.0D;
    
    public ThunderTrident(Properties pProperties) {
        super(pProperties);
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        super.m_6883_(stack, level, entity, slot, selected);
        // Tags the stack with "Unique" = "thunder_trident" whenever the tag is missing, so every
        // stack that passes through here carries it.
        if (!stack.m_41782_() || !stack.m_41783_().m_128441_("Unique")) {
            stack.m_41784_().m_128359_("Unique", "thunder_trident");
        }
    }
    
    @Override
    public net.minecraft.world.InteractionResultHolder<ItemStack> m_7203_(Level level, Player player,
                                                                              InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Starts using the item so charge can build up; the result comes from releasing it later.
        player.m_6672_(hand);
        return net.minecraft.world.InteractionResultHolder.m_19096_(stack);
    }
    
    @Override
    public int m_8105_(ItemStack pStack) {
        // Use time is long enough that release, not expiry, normally ends use, so charge can be
        // counted down from this value.
        return 72000;
    }
    
    @Override
    public void m_5551_(ItemStack stack, Level level, LivingEntity entityLiving, int timeLeft) {
        // Only players can throw; other users release with no effect.
        if (!(entityLiving instanceof Player player)) {
            return;
        }
        
        // Elapsed charge in ticks, for example 72000 - 71940 = 60 ticks held.
        int charge = m_8105_(stack) - timeLeft;
        int requiredChargeTime = GodformHandler.isGodified(player) ? 40 : 100;
        // With 60 ticks held, the throw is enhanced in godform (threshold 40) but not otherwise
        // (threshold 100).
        boolean enhanced = charge >= requiredChargeTime;
        
        // Everything below runs only when the level is not client side, so entities, sounds and
        // cooldown are created once.
        if (!level.f_46443_) {
            Vec3 aimDirection = player.m_20154_().m_82541_();
            // Grand judgment needs all three conditions: a full charge, godform, and eye Y above
            // 200.
            boolean grandJudgment = enhanced && GodformHandler.isGodified(player) && player.m_20188_() > GRAND_JUDGMENT_MIN_HEIGHT;

            ThunderTridentEntity tridentEntity = null;
            Vec3 grandOrigin = Vec3.f_82478_;
            Vec3 grandTarget = Vec3.f_82478_;
            double grandMaxTravelDistance = 0.0D;
            
            if (grandJudgment) {
                grandTarget = findGrandJudgmentAimPoint(level, player, aimDirection);
                grandOrigin = findGrandJudgmentOrigin(level, player, aimDirection);
                double approachDistance = grandOrigin.m_82554_(player.m_146892_());
                // Travel limit is the setback plus the target range, e.g. 64 + 1024 = 1088 for a
                // level aim.
                grandMaxTravelDistance = approachDistance + GRAND_JUDGMENT_TARGET_RANGE;
            }
            
            if (!grandJudgment) {
                // Normal throw: the entity starts just below eye height and stores the enhanced
                // flag in its persistent data.
                tridentEntity = new ThunderTridentEntity(level, player, stack, enhanced);
                tridentEntity.m_6034_(player.m_20185_(), player.m_20188_() - 0.1, player.m_20189_());
                tridentEntity.getPersistentData().m_128379_("Enhanced", enhanced);

                if (!grandJudgment) {
                    // An enhanced throw moves at 5.0 and a weak one at 0.2, with zero inaccuracy.
                    float speed = enhanced ? 5.0F : 0.2F;
                    float inaccuracy = 0.0F;
                    tridentEntity.m_37251_(player, player.m_146909_(), player.m_146908_(), 0.0F, speed, inaccuracy);
                }

                // If spawning fails, the method returns before sounds, lightning and cooldown, so
                // no cooldown is applied.
                if (!level.m_7967_(tridentEntity)) {
                    LOGGER.error("Failed to spawn ThunderTridentEntity for {} at {}", player.m_36316_().getName(),
                            tridentEntity.m_20182_());
                    return;
                }
            }
            
            // Grand judgment is only started for server players; the manager receives the start
            // point, the aim direction, the target and the travel limit.
            if (grandJudgment && player instanceof ServerPlayer serverPlayer) {
                GrandJudgmentManager.start(serverPlayer, stack.m_41777_(), grandOrigin, aimDirection, grandTarget, grandMaxTravelDistance);
            }
            
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_12089_, player.m_5720_(),
                    1.0F, 1.0F);
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_12563_, player.m_5720_(),
                    1.0F, 1.0F);
            if (level instanceof ServerLevel serverLevel) {
                // The lightning bolt is placed 50 blocks above the player's feet, and is only
                // added if the entity type creates one.
                LightningBolt lightning = EntityType.f_20465_.m_20615_(serverLevel);
                if (lightning != null) {
                    lightning.m_6027_(player.m_20185_(), player.m_20186_() + 50, player.m_20189_());
                    serverLevel.m_7967_(lightning);
                }
            }
            int baseCooldown = 300;
            // Cooldown is 300 ticks, or 100 in godform.
            if (GodformHandler.isGodified(player)) baseCooldown -= 200;
            player.m_36335_().m_41524_(this, baseCooldown);
        }
    }
    
    /**
     * Walks the aim ray in 16-block segments, for 64 steps up to 1024. It returns the first block
     * hit, or the far end of the ray if a segment ends in a chunk that is not present or nothing
     * is hit.
     */
    private static Vec3 findGrandJudgmentAimPoint(Level level, Player player, Vec3 aimDirection) {
        Vec3 start = player.m_146892_();
        Vec3 end = start.m_82549_(aimDirection.m_82490_(GRAND_JUDGMENT_TARGET_RANGE));
        Vec3 segmentStart = start;

        for (double distance = 16.0D; distance <= GRAND_JUDGMENT_TARGET_RANGE; distance += 16.0D) {
            double segmentDistance = Math.min(distance, GRAND_JUDGMENT_TARGET_RANGE);
            Vec3 segmentEnd = start.m_82549_(aimDirection.m_82490_(segmentDistance));
            BlockPos segmentPos = BlockPos.m_274446_(segmentEnd);

            // Shifting block X and Z right by 4 gives chunk coordinates, e.g. X 37 becomes chunk
            // 2; an absent chunk stops the walk so no raycast enters it.
            if (level instanceof ServerLevel serverLevel
                    && !serverLevel.m_7726_().m_5563_(segmentPos.m_123341_() >> 4, segmentPos.m_123343_() >> 4)) {
                return end;
            }

            BlockHitResult blockHit = level.m_45547_(new ClipContext(
                    segmentStart,
                    segmentEnd,
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE,
                    player));

            // Any non-miss result ends the search at the exact hit location.
            if (blockHit.m_6662_() != HitResult.Type.MISS) {
                return blockHit.m_82450_();
            }

            segmentStart = segmentEnd;
        }

        return end;
    }
    
    /**
     * Places the start point behind the eye, opposite the aim. If a block is in the way, it falls
     * back to a point 2 blocks back toward the player from the hit.
     */
    private static Vec3 findGrandJudgmentOrigin(Level level, Player player, Vec3 aimDirection) {
        Vec3 eyePosition = player.m_146892_();
        double horizontalLength = Math.sqrt(aimDirection.f_82479_ * aimDirection.f_82479_
                + aimDirection.f_82481_ * aimDirection.f_82481_);
        double approachDistance = GRAND_JUDGMENT_APPROACH_DISTANCE;
        // Caps the setback at 64 divided by horizontal length, e.g. a level aim (1.0) gives 64 and
        // a length of 0.5 gives 128, capped to 96; a near-vertical aim skips this and keeps 96.
        if (horizontalLength > 1.0E-6D) {
            approachDistance = Math.min(approachDistance, GRAND_JUDGMENT_MAX_HORIZONTAL_APPROACH / horizontalLength);
        }
        Vec3 desiredOrigin = eyePosition.m_82546_(aimDirection.m_82490_(approachDistance));

        BlockHitResult obstruction = level.m_45547_(new ClipContext(
                eyePosition,
                desiredOrigin,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                player));

        if (obstruction.m_6662_() == HitResult.Type.MISS) {
            return desiredOrigin;
        }

        // Moving 2 blocks along the aim from the obstruction keeps the start point off the
        // blocking surface, on the player's side.
        return obstruction.m_82450_().m_82549_(aimDirection.m_82490_(2.0D));
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        // The name's colour is read on every call, so it can change over time; the text itself is
        // a fixed literal.
        int dynamicColor = MyModClient.getDynamicColor();
        return Component.m_237113_("天譴降·皆奠紛爭昊藏")
                .m_130938_(style -> style.m_131148_(TextColor.m_131266_(dynamicColor)));
    }
    
    // Add useful information to the tooltip
    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        
        // Only show tooltips on client side
        if (level == null || !level.f_46443_) {
            return;
        }
        
        // Get current player (client-side)
        Player player = ClientTooltipContext.getPlayer();
        if (player == null) {
            return;
        }
        
        // Check if player is in godform
        boolean isGodified = GodformHandler.isGodified(player);
        
        if (isGodified) {
            // If Shift is held in godform, show godform description
            if (ClientTooltipContext.hasShiftDown()) {
                // Clearing also drops the lines the superclass just added, so only the three
                // godform lines remain.
                tooltip.clear(); // Clear default tooltips
                
                // Add godform description
                tooltip.add(Component.m_237115_("tooltip.fantasyweapons.thunder_trident.godform_title")
                    .m_130940_(ChatFormatting.GOLD));
                tooltip.add(Component.m_237115_("tooltip.fantasyweapons.thunder_trident.godform_line1")
                    .m_130940_(ChatFormatting.YELLOW));
                tooltip.add(Component.m_237115_("tooltip.fantasyweapons.thunder_trident.godform_line2")
                    .m_130940_(ChatFormatting.YELLOW));
            } else {
                // If Shift is not held in godform, show normal effect and hint
                tooltip.add(Component.m_237115_("tooltip.fantasyweapons.thunder_trident.effect")
                    .m_130940_(ChatFormatting.AQUA));
                tooltip.add(Component.m_237115_("tooltip.fantasyweapons.shift_for_godform")
                    .m_130940_(ChatFormatting.GRAY));
            }
        } else {
            // Show normal effect for non-godform players
            tooltip.add(Component.m_237115_("tooltip.fantasyweapons.thunder_trident.effect")
                .m_130940_(ChatFormatting.AQUA));
        }
    }
}
