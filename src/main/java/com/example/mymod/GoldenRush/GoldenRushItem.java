/*
 * Defines a sword item that keeps its state in the stack's NBT: a radiance value, a per-stack
 * instance UUID and an optional signpost mark made of target, timer and owner keys. Each tick
 * where level.f_46443_ is false, it refreshes capacity and expires or strips the mark. When the
 * item is selected, it sends a radiance sync packet, but only if PlayerSyncTracker reports the
 * snapshot changed. Using the item either throws a spear that carries the instance UUID or, if the
 * user owns the mark, runs handlePursuit against the marked entity. Both paths end in a 200-tick
 * cooldown whose length is stored on the stack so reduceCooldown can rescale it.
 */
package com.example.mymod.GoldenRush;

import com.example.mymod.MyMod;
import com.example.mymod.YingJie.AdvancementHelper;
import com.example.mymod.client.ClientTooltipContext;
import com.example.mymod.codex.concept.ConceptDeconstructionService;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.PlayerSyncTracker;
import com.example.mymod.networking.SyncRadiancePacket;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class GoldenRushItem extends SwordItem {

    public static final String CONCEPT_ENTRY_ID = "fantasyweapons:golden_rush";
    /**
     * NBT keys of the mark: target UUID, expiry time (or a short relative duration, see
     * handleSignpostTimer) and the owner UUID that must match the user.
     */
    public static final String SIGNPOST_TARGET_KEY = "mymod:signpost_target";
    public static final String SIGNPOST_TIMER_KEY = "mymod:signpost_timer";
    public static final String SIGNPOST_OWNER_KEY = "mymod:signpost_owner";
    /**
     * Per-stack UUID that lets findOwnedStack pick out this exact stack; it is created lazily by
     * ensureInstanceId.
     */
    public static final String INSTANCE_ID_KEY = "mymod:golden_rush_id";
    /**
     * Cooldown in ticks after each throw, pursuit or expired mark; also the threshold at or below
     * which a stored timer is read as relative.
     */
    public static final int RIGHT_CLICK_COOLDOWN = 200;
    /**
     * Channel name under which PlayerSyncTracker keeps the last radiance snapshot for each player.
     */
    private static final String RADIANCE_SYNC_CHANNEL = "golden_rush_radiance";

    public GoldenRushItem(Properties properties) {
        super(GoldenRushTier.INSTANCE, 3, -2.0F, properties);
    }

    @Override
    public boolean m_41465_() {

        return false;
    }

    @Override
    public void setDamage(ItemStack stack, int damage) {

        // Whatever damage is requested, zero is stored.
        super.setDamage(stack, 0);
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        super.m_6883_(stack, level, entity, slot, selected);
        // Adds the Unique marker and a zero radiance entry the first time the stack ticks without
        // them, so later reads find both keys.
        if (!stack.m_41782_() || !stack.m_41783_().m_128441_("Unique")) {
            stack.m_41784_().m_128359_("Unique", "golden_rush");
        }
        if (!stack.m_41784_().m_128441_("mymod:radiance")) {
            stack.m_41784_().m_128405_("mymod:radiance", 0);
        }
        if (entity instanceof Player player && !level.f_46443_) {
            // Capacity is refreshed before the snapshot is built, so currentCapacity reads the
            // value after any refresh.
            boolean capacityChanged = RadianceHelper.refreshCapacity(stack, player);
            handleSignpostTimer(stack, level, player);
            if (selected) {
                int currentRadiance = RadianceHelper.getRadiance(stack);
                int currentCapacity = RadianceHelper.getMaxRadiance(stack);
                UUID instanceId = ensureInstanceId(stack);
                RadianceSnapshot snapshot = new RadianceSnapshot(instanceId, currentRadiance, currentCapacity);
                // RadianceSnapshot is a record, so two snapshots with the same instance, radiance
                // and capacity are equal; an unchanged state sends nothing.
                if (player instanceof ServerPlayer serverPlayer && PlayerSyncTracker.changed(
                        player.m_20148_(),
                        RADIANCE_SYNC_CHANNEL,
                        snapshot)) {
                    ModMessages.sendToPlayer(new SyncRadiancePacket(instanceId, currentRadiance, currentCapacity),
                            serverPlayer);
                }
            }
            // Only runs on a capacity change, not on every tick.
            if (capacityChanged) {
                player.f_36095_.m_38946_();
            }
        }
    }

    /**
     * Worked case: a stored timer of 100 at game time 5000 is rewritten as 5100, and once m_46467_
     * reaches 5100, or a different player's UUID is checked against the owner key, all three mark
     * keys are removed and the 200-tick cooldown starts. Stacks with no timer key are left
     * untouched.
     */
    private void handleSignpostTimer(ItemStack stack, Level level, Player player) {
        CompoundTag tag = stack.m_41784_();
        if (!tag.m_128441_(SIGNPOST_TIMER_KEY)) {
            return;
        }
        long expiresAt = tag.m_128454_(SIGNPOST_TIMER_KEY);

        // Small values are a relative duration; convert them to an absolute game time
        if (expiresAt <= RIGHT_CLICK_COOLDOWN) {

            // Math.max turns a negative stored duration into zero, which makes the mark expire on
            // this same tick.
            expiresAt = level.m_46467_() + Math.max(0L, expiresAt);
            tag.m_128356_(SIGNPOST_TIMER_KEY, expiresAt);
        }
        // A mark with no owner key is never treated as foreign here; only the timer can clear it.
        boolean wrongOwner = tag.m_128403_(SIGNPOST_OWNER_KEY)
                && !player.m_20148_().equals(tag.m_128342_(SIGNPOST_OWNER_KEY));
        if (wrongOwner || level.m_46467_() >= expiresAt) {
            clearSignpost(tag);
            startCooldown(stack, player, RIGHT_CLICK_COOLDOWN);
        }
    }

    /**
     * Removes all three keys together, so m_7203_ and the renderer never see a partial mark.
     */
    private static void clearSignpost(CompoundTag tag) {
        tag.m_128473_(SIGNPOST_TARGET_KEY);
        tag.m_128473_(SIGNPOST_TIMER_KEY);
        tag.m_128473_(SIGNPOST_OWNER_KEY);
    }

    /**
     * On the first call, a random UUID is generated and stored; later calls return that stored
     * value.
     */
    public static UUID ensureInstanceId(ItemStack stack) {
        CompoundTag tag = stack.m_41784_();
        if (!tag.m_128403_(INSTANCE_ID_KEY)) {
            tag.m_128362_(INSTANCE_ID_KEY, UUID.randomUUID());
        }
        return tag.m_128342_(INSTANCE_ID_KEY);
    }

    /**
     * Checks the slots in order and returns the first GOLDEN_RUSH stack whose stored id equals
     * instanceId, or ItemStack.f_41583_ when none matches. Stacks without an id are skipped, not
     * given one.
     */
    public static ItemStack findOwnedStack(Player player, UUID instanceId) {
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack candidate = player.m_150109_().m_8020_(slot);
            if (candidate.m_150930_(MyMod.GOLDEN_RUSH.get()) && candidate.m_41782_()
                    && candidate.m_41783_().m_128403_(INSTANCE_ID_KEY)
                    && instanceId.equals(candidate.m_41783_().m_128342_(INSTANCE_ID_KEY))) {
                return candidate;
            }
        }
        return ItemStack.f_41583_;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        int radiance = RadianceHelper.getRadiance(stack);
        int capacity = RadianceHelper.getMaxRadiance(stack);
        tooltip.add(Component.m_237110_("tooltip.fantasyweapons.golden_rush.radiance",
                radiance, capacity).m_130940_(ChatFormatting.GOLD));
        tooltip.add(Component.m_237113_(""));
        if (ClientTooltipContext.hasShiftDown()) {
            tooltip.add(Component.m_237115_("tooltip.fantasyweapons.golden_rush.godform_title")
                    .m_130944_(ChatFormatting.YELLOW, ChatFormatting.BOLD));
            tooltip.add(Component.m_237115_("tooltip.fantasyweapons.golden_rush.line1").m_130940_(ChatFormatting.GRAY));
            tooltip.add(Component.m_237115_("tooltip.fantasyweapons.golden_rush.line2").m_130940_(ChatFormatting.GRAY));
            tooltip.add(Component.m_237115_("tooltip.fantasyweapons.golden_rush.line3").m_130940_(ChatFormatting.GRAY));
        } else {
            tooltip.add(
                    Component.m_237115_("tooltip.fantasyweapons.golden_rush.effect").m_130940_(ChatFormatting.AQUA));
            tooltip.add(Component.m_237115_("tooltip.fantasyweapons.shift_for_info").m_130940_(ChatFormatting.DARK_GRAY));
        }
    }

    @Override
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        // The equip animation replays only on a slot change or a different item, so NBT changes to
        // the same item in the same slot do not retrigger it.
        return slotChanged || oldStack.m_41720_() != newStack.m_41720_();
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        CompoundTag tag = stack.m_41784_();
        // The user owns the mark only if both target and owner keys exist and the owner UUID
        // equals theirs.
        boolean ownsSignpost = tag.m_128441_(SIGNPOST_TARGET_KEY) && tag.m_128403_(SIGNPOST_OWNER_KEY)
                && player.m_20148_().equals(tag.m_128342_(SIGNPOST_OWNER_KEY));
        // A mark placed by another player, or one with no owner key, is discarded here, so this
        // use falls through to a throw.
        if (tag.m_128441_(SIGNPOST_TARGET_KEY) && !ownsSignpost) {
            clearSignpost(tag);
        }
        // An owned mark turns the use into a pursuit instead of a throw; both sides return the
        // same result holder.
        if (ownsSignpost) {
            if (!level.f_46443_) {
                handlePursuit(level, (ServerPlayer) player, stack);
            }
            return InteractionResultHolder.m_19092_(stack, level.m_5776_());
        }
        if (!level.f_46443_) {
            UUID instanceId = ensureInstanceId(stack);
            GoldenSpearEntity spear = new GoldenSpearEntity(level, player, instanceId);
            spear.m_37251_(player, player.m_146909_(), player.m_146908_(), 0.0F, 3.0F, 0.0F);
            level.m_7967_(spear);
            // Type byte 6 is sent for a throw, while handlePursuit sends 8 and 9.
            GoldenRushVisualBroadcaster.send((ServerLevel) level, player, (byte) 6,
                    player.m_146892_().m_82549_(player.m_20154_().m_82490_(0.45D)), player.m_20154_(), 1.0F, 0);
            player.m_21011_(InteractionHand.MAIN_HAND, true);
            // Starting through startCooldown records 200 on the stack, which reduceCooldown later
            // uses to rescale the remaining cooldown.
            startCooldown(stack, player, RIGHT_CLICK_COOLDOWN);
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    net.minecraft.sounds.SoundEvents.f_12520_,
                    net.minecraft.sounds.SoundSource.PLAYERS, 1.0F, 1.5F);
        }
        return InteractionResultHolder.m_19092_(stack, level.m_5776_());
    }

    /**
     * The stored length is what reduceCooldown multiplies by. A cooldown set without this method
     * falls back to the 200 default there.
     */
    static void startCooldown(ItemStack stack, Player player, int ticks) {
        player.m_36335_().m_41524_(stack.m_41720_(), ticks);
        stack.m_41784_().m_128405_("mymod:last_cd_duration", ticks);
    }

    @SuppressWarnings("null")
    static void reduceCooldown(ServerPlayer player, ItemStack stack, int reductionTicks, boolean playSound) {
        if (stack.m_41619_() || !(stack.m_41720_() instanceof GoldenRushItem)) {
            return;
        }
        Item item = stack.m_41720_();
        ItemCooldowns cooldowns = player.m_36335_();
        if (!cooldowns.m_41519_(item)) {
            return;
        }
        // Math.max(1, ...) stops a stored zero or negative from collapsing the product to zero; a
        // missing key falls back to 200, the same as RIGHT_CLICK_COOLDOWN.
        int lastDuration = stack.m_41784_().m_128441_("mymod:last_cd_duration")
                ? Math.max(1, stack.m_41784_().m_128451_("mymod:last_cd_duration"))
                : 200;
        int remaining = Math.round(cooldowns.m_41521_(item, 0.0F) * lastDuration);
        int reduced = Math.max(0, remaining - Math.max(0, reductionTicks));

        // The old entry is removed first and restarted only if ticks remain, so the new entry's
        // full length equals reduced.
        cooldowns.m_41527_(item);
        if (reduced > 0) {
            cooldowns.m_41524_(item, reduced);
            stack.m_41784_().m_128405_("mymod:last_cd_duration", reduced);
        } else {
            stack.m_41784_().m_128473_("mymod:last_cd_duration");
        }
        if (playSound) {
            player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_11871_, SoundSource.PLAYERS, 0.3F, 2.0F);
        }
    }

    public static boolean hasAttunement(Player player, int attunement) {
        return ConceptDeconstructionService.active(player, CONCEPT_ENTRY_ID, attunement);
    }

    /**
     * Refreshes capacity on each GOLDEN_RUSH stack and ORs the results, so the menu call runs at
     * most once even if several stacks changed. The dash handler is refreshed regardless.
     */
    public static void refreshAttunement(ServerPlayer player) {
        boolean changed = false;
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack candidate = player.m_150109_().m_8020_(slot);
            if (candidate.m_150930_(MyMod.GOLDEN_RUSH.get())) {
                changed |= RadianceHelper.refreshCapacity(candidate, player);
            }
        }
        GoldenRushDashHandler.refreshAttunement(player);
        if (changed) {
            player.f_36095_.m_38946_();
        }
    }

    @SuppressWarnings("null")
    private void handlePursuit(Level level, ServerPlayer player, ItemStack stack) {
        CompoundTag tag = stack.m_41784_();
        UUID targetUUID = tag.m_128342_(SIGNPOST_TARGET_KEY);
        ServerLevel serverLevel = (ServerLevel) level;
        Entity target = serverLevel.m_8791_(targetUUID);

        if (target instanceof LivingEntity livingTarget
                && GoldenRushCombat.isValidSignpostTarget(player, livingTarget)
                && player.m_20270_(target) <= 64.0F) {
            double distance = player.m_20270_(target);

            target.m_20182_();
            // Both ends sit 0.52 of each entity's m_20206_ value above its position; a value of
            // 1.8 puts the point 0.936 up.
            Vec3 pursuitOrigin = player.m_20182_().m_82520_(0.0D, player.m_20206_() * 0.52D, 0.0D);
            Vec3 pursuitTarget = livingTarget.m_20182_().m_82520_(0.0D, livingTarget.m_20206_() * 0.52D, 0.0D);
            Vec3 pursuitDirection = pursuitTarget.m_82546_(pursuitOrigin);
            // The float sent with type 8 is the length of pursuitDirection.
            GoldenRushVisualBroadcaster.send(serverLevel, player, (byte) 8,
                    pursuitOrigin, pursuitDirection, (float) pursuitDirection.m_82553_(), 0);

            Vec3 teleportPos = findPursuitPosition(serverLevel, player, livingTarget);
            player.m_6021_(teleportPos.f_82479_, teleportPos.f_82480_, teleportPos.f_82481_);
            player.m_20256_(Vec3.f_82478_);
            player.m_7618_(
                    EntityAnchorArgument.Anchor.EYES,
                    livingTarget.m_146892_());

            // Owned legion members are never struck; m_6469_'s boolean result is what gates the
            // advancement and the radiance gain.
            boolean damaged = !GoldenRushCombat.isOwnedLegionMember(player, livingTarget)
                    && livingTarget.m_6469_(GoldenRushCombat.piercingDamage(player), 20.0F);
            // Needs a damaging hit with distance above 50, measured before the move, that leaves
            // the target with m_6084_ false.
            if (damaged && distance > 50.0D && !livingTarget.m_6084_()) {
                AdvancementHelper.awardAdvancement(player, "fallacy_of_space");
            }

            // Every other valid entity within the target's box grown by 3 gets m_147240_ with
            // strength 0.5 and its x/z offset to the target.
            AABB area = target.m_20191_().m_82400_(3.0D);
            level.m_6443_(LivingEntity.class, area,
                    e -> e != target && GoldenRushCombat.isValidTarget(player, e))
                    .forEach(e -> e.m_147240_(0.5D,
                            target.m_20185_() - e.m_20185_(),
                            target.m_20189_() - e.m_20189_()));

            if (damaged) {
                RadianceHelper.addRadiance(stack, player, 30);
            }
            // Type 9 is sent at the target point with 1.0 and flag 1 on a hit, or 0.55 and 0
            // otherwise.
            GoldenRushVisualBroadcaster.send(serverLevel, player, (byte) 9,
                    pursuitTarget, pursuitDirection, damaged ? 1.0F : 0.55F, damaged ? 1 : 0);
            player.m_21011_(InteractionHand.MAIN_HAND, true);
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    net.minecraft.sounds.SoundEvents.f_12519_,
                    net.minecraft.sounds.SoundSource.PLAYERS, 1.0F, 1.2F);
        }
        // Reached on every path, so a missing, invalid or distant target still spends the mark and
        // starts the cooldown.
        clearSignpost(tag);
        startCooldown(stack, player, RIGHT_CLICK_COOLDOWN);
    }

    /**
     * Tries 8 headings 45 degrees apart, each at height offsets 0, +1, -1 and +2, at 1.5 from the
     * target, and returns the first spot where the player's shifted box passes m_45756_. If all 32
     * fail, it returns the first heading at height 0 without checking it.
     */
    private Vec3 findPursuitPosition(ServerLevel level, ServerPlayer player, LivingEntity target) {
        Vec3 facing = target.m_20154_().m_82542_(1.0D, 0.0D, 1.0D);
        // A near-zero horizontal facing cannot be normalised, so the target-to-player offset is
        // used instead.
        if (facing.m_82556_() < 1.0E-4D) {
            facing = player.m_20182_().m_82546_(target.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
        }
        facing = facing.m_82541_();

        for (int direction = 0; direction < 8; direction++) {
            Vec3 offset = facing.m_82524_((float) (direction * Math.PI / 4.0D)).m_82490_(1.5D);
            for (int yOffset : new int[] { 0, 1, -1, 2 }) {
                Vec3 candidate = target.m_20182_().m_82549_(offset).m_82520_(0.0D, yOffset, 0.0D);
                // The offset is taken from the player's current position, so the box lands exactly
                // on the candidate.
                AABB movedBox = player.m_20191_().m_82383_(candidate.m_82546_(player.m_20182_()));
                if (level.m_45756_(player, movedBox)) {
                    return candidate;
                }
            }
        }
        return target.m_20182_().m_82549_(facing.m_82490_(1.5D));
    }

    /**
     * Record equality compares all three components, which lets two snapshots with the same values
     * count as unchanged.
     */
    private record RadianceSnapshot(UUID stackId, int radiance, int capacity) {
    }
}
