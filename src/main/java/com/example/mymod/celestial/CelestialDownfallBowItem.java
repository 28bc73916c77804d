/*
 * Bow that fires from an ammo count kept on its own stack rather than from arrows in the
 * inventory. On the server, every inventory tick tags the stack, gives it an instance UUID,
 * refreshes its capacity, fills ammo on first sight and runs recovery through
 * CelestialAmmoHandler. Releasing either triggers an obliteration on the player's marked target at
 * half charge or more, or fires a vanilla arrow tagged as coming from this bow. The instance UUID
 * lets findOwnedStack locate this exact stack later, and the bar methods show ammo as a fraction
 * of the maximum.
 */
package com.example.mymod.celestial;

import com.example.mymod.client.ClientTooltipContext;
import com.example.mymod.codex.concept.ConceptDeconstructionService;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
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

public class CelestialDownfallBowItem extends BowItem {
    public static final String CONCEPT_ENTRY_ID = "fantasyweapons:celestial_downfall_bow";
    public static final String INSTANCE_ID_KEY = "fantasyweapons:celestial_downfall_bow_id";

    public CelestialDownfallBowItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        // Replays the re-equip animation only on a slot or item change, so tag updates on each
        // tick do not retrigger it.
        return slotChanged || oldStack.m_41720_() != newStack.m_41720_();
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        super.m_6883_(stack, level, entity, slot, selected);
        // Runs only on the server and only for players.
        if (!level.f_46443_ && entity instanceof Player player) {
            CompoundTag tag = stack.m_41784_();
            if (!tag.m_128441_("Unique")) {
                tag.m_128359_("Unique", "celestial_downfall_bow");
            }
            ensureInstanceId(stack);
            // Capacity is refreshed before the first fill, so that fill uses the current maximum.
            CelestialAmmoHandler.refreshCapacity(stack, player);
            // Only a stack without this key yet is filled to the maximum; a stored value of zero
            // still has the key and is left as it is.
            if (!tag.m_128441_("mymod:celestial_ammo")) {
                CelestialAmmoHandler.setAmmo(stack, CelestialAmmoHandler.getMaxAmmo(stack));
            }
            CelestialAmmoHandler.tickRecovery(stack, player);
        }
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        if (ClientTooltipContext.hasShiftDown()) {
            // With shift held, everything already added, including the parent's lines, is replaced
            // by the godform text.
            tooltip.clear();
            tooltip.add(Component.m_237115_("tooltip.fantasyweapons.celestial_downfall_bow.godform_title").m_130940_(ChatFormatting.GOLD));
            tooltip.add(Component.m_237115_("tooltip.fantasyweapons.celestial_downfall_bow.godform_line1").m_130940_(ChatFormatting.YELLOW));
        } else {
            tooltip.add(Component.m_237115_("tooltip.fantasyweapons.celestial_downfall_bow.effect").m_130940_(ChatFormatting.AQUA));
            tooltip.add(Component.m_237115_("tooltip.fantasyweapons.shift_for_ochokochi").m_130940_(ChatFormatting.GRAY));
        }
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack heldStack = player.m_21120_(hand);
        // With no ammo, the method returns before m_6672_ is called, so drawing never starts.
        if (CelestialAmmoHandler.getAmmo(heldStack) <= 0) {
            return InteractionResultHolder.m_19100_(heldStack);
        }
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(heldStack);
    }

    @Override
    public void m_5551_(ItemStack bowStack, Level level, LivingEntity entity, int chargeTime) {
        if (level.f_46443_ || !(entity instanceof Player player)) {
            return;
        }
        // Charge ticks are m_8105_ minus the remaining chargeTime, clamped to 0..m_8105_. If
        // m_8105_ is 72000 and chargeTime is 71980, 20 ticks are passed, which the BowItem power
        // curve maps to 1.0.
        int useDuration = Math.max(0, Math.min(this.m_8105_(bowStack), this.m_8105_(bowStack) - chargeTime));
        serverReleaseUsing(bowStack, level, player, useDuration);
    }

    public void serverReleaseUsing(ItemStack bowStack, Level level, Player player, int useDuration) {
        float power = BowItem.m_40661_(useDuration);
        // Ammo is checked here as well, so direct callers of this public method cannot fire from
        // an empty bow.
        if (CelestialAmmoHandler.getAmmo(bowStack) <= 0) {
            return;
        }

        // Check if target is marked
        LivingEntity markedTarget = CelestialDownfallHandler.getMarkedTarget(player);

        if (markedTarget != null && markedTarget.m_6084_()) {
            // A draw that is too weak returns before consuming ammo, so nothing is spent.
            if (power < 0.5F) return; // Require more charge for finishing strike
            CelestialAmmoHandler.consumeAmmo(bowStack);
            CelestialDownfallHandler.executeObliteration(player, markedTarget, bowStack);
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_12558_, SoundSource.PLAYERS, 1.0F, 1.2F);
        } else {
            // Fire normal arrow
            if (power < 0.1F) return;
            CelestialAmmoHandler.consumeAmmo(bowStack);
            fireNormalArrow(level, player, bowStack, power);
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_12520_, SoundSource.PLAYERS, 1.0F, 0.8F);
        }
    }

    private void fireNormalArrow(Level level, Player player, ItemStack bowStack, float power) {
        if (level.f_46443_) return;

        ArrowItem arrowItem = (ArrowItem) Items.f_42412_;
        // A fresh arrow stack is passed in, so no arrows come out of the player's inventory.
        AbstractArrow arrowEntity = arrowItem.m_6394_(level, new ItemStack(Items.f_42412_), player);
        arrowEntity.getPersistentData().m_128379_("mymod:from_celestial_downfall", true);
        // Set velocity
        arrowEntity.m_37251_(player, player.m_146909_(), player.m_146908_(), 0.0F, power * 6.0F, 1.0F);

        // Exact equality holds because the power curve caps at 1.0 for a full draw.
        if (power == 1.0F) {
            arrowEntity.m_36762_(true);
        }

        // Add Power enchantments
        int powerLevel = EnchantmentHelper.getTagEnchantmentLevel(Enchantments.f_44988_, bowStack);
        if (powerLevel > 0) {
            // Adds 0.5 per Power level plus 0.5 to base damage; level 3 adds 2.0.
            arrowEntity.m_36781_(arrowEntity.m_36789_() + (double)powerLevel * 0.5D + 0.5D);
        }

        // Add Punch enchantments
        int punchLevel = EnchantmentHelper.getTagEnchantmentLevel(Enchantments.f_44989_, bowStack);
        if (punchLevel > 0) {
            arrowEntity.m_36735_(punchLevel);
        }

        // Add Flame enchantments
        if (EnchantmentHelper.getTagEnchantmentLevel(Enchantments.f_44990_, bowStack) > 0) {
            arrowEntity.m_20254_(100);
        }

        // Damage bow
        bowStack.m_41622_(1, player, (p) -> p.m_21190_(player.m_7655_()));

        level.m_7967_(arrowEntity);
    }

    @Override
    public boolean m_142522_(ItemStack stack) {
        // The bar shows whenever ammo is below the maximum.
        return CelestialAmmoHandler.getAmmo(stack) < CelestialAmmoHandler.getMaxAmmo(stack);
    }

    @Override
    public int m_142158_(ItemStack stack) {
        int currentAmmo = CelestialAmmoHandler.getAmmo(stack);
        int maxAmmo = CelestialAmmoHandler.getMaxAmmo(stack);
        if (maxAmmo == 0) return 0;
        // Thirteen segments: 7 of 10 gives round(9.1), which is 9. A maximum of 0 returns 0 before
        // the division.
        return Math.round(13.0F * (float) currentAmmo / (float) maxAmmo);
    }

    @Override
    public int m_142159_(ItemStack stack) {
        return 0xFFFF;
    }

    /**
     * Creates the id on first call and returns the same stored id on every later call.
     */
    public static UUID ensureInstanceId(ItemStack stack) {
        CompoundTag tag = stack.m_41784_();
        if (!tag.m_128403_(INSTANCE_ID_KEY)) {
            tag.m_128362_(INSTANCE_ID_KEY, UUID.randomUUID());
        }
        return tag.m_128342_(INSTANCE_ID_KEY);
    }

    /**
     * Scans every slot of m_150109_ and returns the first bow whose stored id matches; stacks
     * without the key are skipped, and the empty stack is returned when nothing matches.
     */
    public static ItemStack findOwnedStack(Player player, UUID instanceId) {
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack candidate = player.m_150109_().m_8020_(slot);
            if (!(candidate.m_41720_() instanceof CelestialDownfallBowItem)) {
                continue;
            }
            if (!candidate.m_41782_() || !candidate.m_41783_().m_128403_(INSTANCE_ID_KEY)) {
                continue;
            }
            if (instanceId.equals(candidate.m_41783_().m_128342_(INSTANCE_ID_KEY))) {
                return candidate;
            }
        }
        return ItemStack.f_41583_;
    }

    public static boolean hasAttunement(Player player, int attunement) {
        return ConceptDeconstructionService.active(player, CONCEPT_ENTRY_ID, attunement);
    }

    /**
     * Refreshes the capacity of every bow in the inventory, then calls m_38946_ on f_36095_ once,
     * only if some refresh reported a change.
     */
    public static void refreshAttunement(ServerPlayer player) {
        boolean changed = false;
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack candidate = player.m_150109_().m_8020_(slot);
            if (!(candidate.m_41720_() instanceof CelestialDownfallBowItem)) {
                continue;
            }
            changed |= CelestialAmmoHandler.refreshCapacity(candidate, player);
        }
        if (changed) {
            player.f_36095_.m_38946_();
        }
    }
}
