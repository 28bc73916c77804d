/*
 * Implements a trident-based weapon item whose stack tag holds a count of dao body layers, which
 * refill over time up to a player-dependent capacity and pay for its two server-side skills.
 * Holding right-click starts a long use; on release the client turns the charge time into a skill
 * packet or an ascension packet, and the server then calls serverExecuteLuoZhaoXing or
 * serverExecuteBingJie. Those skills spend layers, or an unexpired Meng Zhao deadline instead, and
 * write game-time deadlines into the player's persistent data under the key constants below. They
 * also tell clients about the result through ModMessages packets. The stack tag carries the layer
 * count and recovery timer, while the persistent data carries the skill windows.
 */
package com.example.mymod.YingJie;

import com.example.mymod.YingJie.ascension.YingJieAscension;
import com.example.mymod.YingJie.ascension.YingJieAscensionManager;
import com.example.mymod.client.ClientTooltipContext;
import com.example.mymod.codex.concept.ConceptDeconstructionService;
import com.example.mymod.networking.BingJieEffectPacket;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.SyncGlideStatePacket;
import com.example.mymod.networking.SyncMengZhaoStatePacket;
import com.example.mymod.networking.TriggerAfterimageEffectPacket;
import com.example.mymod.networking.YingJieAscensionActionPacket;
import com.example.mymod.networking.YingJieSkillPacket;
import com.example.mymod.server.DelayedTaskScheduler;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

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
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class YingJie extends TridentItem {

    /**
     * Built once in the constructor and returned for the main hand only, so every stack shares the
     * same immutable map.
     */
    private final Multimap<Attribute, AttributeModifier> defaultModifiers;
    
    // NBT keys for skill state
    public static final String CAN_GLIDE_KEY = "mymod:can_glide_until";
    public static final String GEFA_ACTIVE_KEY = "mymod:gefa_active_until";
    /**
     * Read as a game-time deadline like the keys around it; while it has not passed, a skill
     * spends this charge instead of layers and removes the key.
     */
    public static final String MENG_ZHAO_KEY = "mymod:meng_zhao_active";
    public static final String BING_JIE_KEY = "mymod:bing_jie_active_until";
    /**
     * The three center keys store the player's position as doubles at the moment Bing Jie is cast.
     */
    public static final String BING_JIE_CENTER_X = "mymod:bing_jie_center_x";
    public static final String BING_JIE_CENTER_Y = "mymod:bing_jie_center_y";
    public static final String BING_JIE_CENTER_Z = "mymod:bing_jie_center_z";
    /**
     * Number of layers the last Bing Jie counted, which also sets its duration at 60 ticks per
     * layer.
     */
    public static final String BING_JIE_DAO_CONSUMED = "mymod:bing_jie_dao_consumed";
    public static final String FALL_IMMUNITY_KEY = "mymod:ying_jie_fall_immunity_until";

    @Override
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        // Compares only the items, not their tags, so the tag writes made every tick below do not
        // count as an equip change.
        return slotChanged || oldStack.m_41720_() != newStack.m_41720_();
    }

    public YingJie(Properties properties) {
        super(properties);
        ImmutableMultimap.Builder<Attribute, AttributeModifier> builder = ImmutableMultimap.builder();
        // Both entries add a flat 6.0 to the holder's attribute values.
        builder.put(Attributes.f_22281_, new AttributeModifier(f_41374_, "Weapon modifier", 6.0D, AttributeModifier.Operation.ADDITION));
        builder.put(Attributes.f_22283_, new AttributeModifier(f_41375_, "Weapon modifier", 6.0D, AttributeModifier.Operation.ADDITION));
        this.defaultModifiers = builder.build();
    }

    @Override
    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) {
        return slot == EquipmentSlot.MAINHAND ? this.defaultModifiers : super.m_7167_(slot);
    }

    @Override
    public boolean m_41465_() { return false; }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        // Super's lines are added first, so clearing here makes the shift view show only the four
        // lines below.
        if (ClientTooltipContext.hasShiftDown()) {
            tooltip.clear();
            tooltip.add(Component.m_237115_("tooltip.fantasyweapons.ying_jie.title").m_130940_(ChatFormatting.GOLD));
            tooltip.add(Component.m_237115_("tooltip.fantasyweapons.ying_jie.line1").m_130940_(ChatFormatting.YELLOW));
            tooltip.add(Component.m_237115_("tooltip.fantasyweapons.ying_jie.line2").m_130940_(ChatFormatting.YELLOW));
            tooltip.add(Component.m_237115_("tooltip.fantasyweapons.ying_jie.line3").m_130940_(ChatFormatting.YELLOW));
        } else {
            tooltip.add(Component.m_237115_("tooltip.fantasyweapons.ying_jie.effect").m_130940_(ChatFormatting.AQUA));
            tooltip.add(Component.m_237115_("tooltip.fantasyweapons.shift_for_ochokochi").m_130940_(ChatFormatting.GRAY));
        }
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        super.m_6883_(stack, level, entity, slot, selected);

        // Runs on both sides, before the side check, so every stack carries the "Unique" marker.
        if (!stack.m_41782_() || !stack.m_41783_().m_128441_("Unique")) {
            stack.m_41784_().m_128359_("Unique", "ying_jie");
        }

        // Layer recovery runs only on the server and only for players.
        if (!level.m_5776_() && entity instanceof Player player) {
            // While sealed, the timer is zeroed each tick, so partial progress toward the next
            // layer is lost and no layers come back.
            if (player instanceof ServerPlayer serverPlayer && YingJieAscension.isSealed(serverPlayer)) {
                stack.m_41784_().m_128405_("mymod:dao_recovery_timer", 0);
                return;
            }
            CompoundTag tag = stack.m_41784_();
            // Both keys are created with 0 so the reads below never meet a missing entry.
            if (!tag.m_128441_("mymod:dao_body_layers")) tag.m_128405_("mymod:dao_body_layers", 0);
            if (!tag.m_128441_("mymod:dao_recovery_timer")) tag.m_128405_("mymod:dao_recovery_timer", 0);

            int currentLayers = YingJieHelper.getDaoBodyLayers(stack);
            int capacity = YingJieHelper.getDaoCapacity(player);
            
            // At or above capacity the timer stays at 0, so once a layer is spent recovery starts
            // from a full interval.
            if (currentLayers >= capacity) {
                tag.m_128405_("mymod:dao_recovery_timer", 0);
                return;
            }

            float recoveryRate = YingJieHelper.getRecoveryRate(player);
            
            // 熟悉度加成：恢復速度
            recoveryRate *= YingJieHelper.getYuhuaRecoveryMultiplier(player);

            // For example, a rate of 1.0 needs 144 ticks per layer, 2.0 needs 72, and 1.5 needs
            // 96. The cast truncates, and a rate of 0 gives Infinity, which casts to
            // Integer.MAX_VALUE.
            int requiredTicks = (int)(144.0F / recoveryRate);
            int timer = tag.m_128451_("mymod:dao_recovery_timer");
            timer++;

            // When the interval is reached, exactly one layer is granted and the count restarts.
            if (timer >= requiredTicks) {
                YingJieHelper.addDaoBodyLayers(stack, 1, player);
                timer = 0;
            }
            if (currentLayers < capacity) tag.m_128405_("mymod:dao_recovery_timer", timer);
            else if (tag.m_128441_("mymod:dao_recovery_timer")) tag.m_128473_("mymod:dao_recovery_timer");
        }
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // The ascension gate is checked only for server players; the client goes on to the layer
        // check.
        if (player instanceof ServerPlayer serverPlayer && !YingJieAscension.canUseAbilities(serverPlayer)) {
            return InteractionResultHolder.m_19100_(stack);
        }
        // Crouching while the concept is active lets the player start charging with zero layers,
        // because the release may cast Daluo instead of a layer skill.
        boolean preparingDaluo = player.m_6144_() && ConceptDeconstructionService.active(player, "fantasyweapons:ying_jie", 6);
        if (YingJieHelper.getDaoBodyLayers(stack) < 1 && !preparingDaluo) {
            // The failure sound is played only on the client side.
            if (level.f_46443_) level.m_5594_(player, player.m_20183_(), SoundEvents.f_12346_, SoundSource.PLAYERS, 1.0f, 1.5f);
            return InteractionResultHolder.m_19100_(stack);
        }
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(stack);
    }

    @Override
    public int m_8105_(ItemStack stack) { return 72000; }

    @Override
    public void m_5551_(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        if (!(entity instanceof Player player)) return;
        // Release handling happens only on the client and only sends packets; the server packet
        // handlers do the real work.
        if (level.m_5776_()) {
            // For example, releasing with 71985 ticks left gives a charge of 15 ticks.
            int chargeTime = this.m_8105_(stack) - timeLeft;
            // A crouched release after at least 30 ticks, with ascension known to the client and
            // the concept active, sends the Daluo action and skips the normal skills.
            if (player.m_6144_() && chargeTime >= 30 && ClientSideYingJieData.isAscended()
                    && ConceptDeconstructionService.active(player, "fantasyweapons:ying_jie", 6)) {
                ModMessages.sendToServer(new YingJieAscensionActionPacket(YingJieAscensionActionPacket.Action.CAST_DALUO));
                return;
            }
            // Built from two of the player's input fields with y set to 0, so it is horizontal and
            // relative to the player's facing until applyRecoilDash rotates it.
            Vec3 moveDirection = new Vec3(player.f_20900_, 0, player.f_20902_);
            // Under 20 ticks sends skill 0 with the input direction; 20 or more sends skill 1 with
            // a zero vector.
            if (chargeTime < 20) ModMessages.sendToServer(new YingJieSkillPacket((byte) 0, moveDirection));
            else ModMessages.sendToServer(new YingJieSkillPacket((byte) 1, Vec3.f_82478_));
        }
    }

    /**
     * 執行【落·兆形】技能。
     * 投掷三道射线。
     */
    public void serverExecuteLuoZhaoXing(Level level, Player player, ItemStack stack, Vec3 clientMoveDirection) {
        // Only server players who may use abilities can cast.
        if (!(player instanceof ServerPlayer serverPlayer) || !YingJieAscension.canUseAbilities(serverPlayer)) return;
        CompoundTag data = player.getPersistentData();
        long currentTime = level.m_46467_();
        // Meng Zhao counts as active only while the stored deadline is still ahead of the current
        // game time.
        boolean hasMengZhao = data.m_128441_(MENG_ZHAO_KEY) && currentTime < data.m_128454_(MENG_ZHAO_KEY);

        if (hasMengZhao || YingJieHelper.getDaoBodyLayers(stack) >= 1) {
            // The cooldown is checked before anything is spent, so a cast blocked by cooldown
            // costs neither a layer nor the Meng Zhao charge.
            if (player.m_36335_().m_41519_(this)) return;
            if (!hasMengZhao) YingJieHelper.consumeDaoBodyLayers(stack, 1);
            else {
                // Spending Meng Zhao removes its key and tells the owning client that the state is
                // off.
                data.m_128473_(MENG_ZHAO_KEY);
                level.m_5594_(null, player.m_20183_(), SoundEvents.f_144243_, SoundSource.PLAYERS, 1.0F, 0.8F);
                ModMessages.sendToPlayer(new SyncMengZhaoStatePacket(false), serverPlayer);
            }
            // Sets a 6-tick cooldown for this item.
            player.m_36335_().m_41524_(this, 6);
            // Opens a 27-tick Gefa window and clears the reward flag along with it; Bing Jie
            // writes the same pair.
            long immuneUntil = currentTime + 27L;
            data.m_128473_("mymod:gefa_reward_claimed");
            player.getPersistentData().m_128356_(GEFA_ACTIVE_KEY, immuneUntil);
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), SoundEvents.f_12520_, SoundSource.PLAYERS, 1.0F, 1.0F);
            applyRecoilDash(player, clientMoveDirection);
            // The volley id, together with indexes 0 to 2, ties the three projectiles of one cast
            // together.
            UUID volleyId = YingJieAscensionManager.beginLuoVolley(serverPlayer);
            YingJieAscensionManager.recordLuoCast(serverPlayer);
            fireSingleProjectile(level, player, 0.0F, 0.0F, false, volleyId, 0);

            // The delayed shots check again that the player is still present, alive, in the same
            // level and allowed to use abilities, because any of these can change within the 3 or
            // 6 ticks.
            DelayedTaskScheduler.schedulePlayerTask(serverPlayer, 3L, () -> {
                if (serverPlayer.m_213877_() || !serverPlayer.m_6084_() || serverPlayer.m_9236_() != level || !YingJieAscension.canUseAbilities(serverPlayer)) return;
                // The follow-up shots are guided, turned 1 degree left and right of the aim, and
                // use inaccuracy 2.0, where the first shot uses 0.
                fireSingleProjectile(level, player, -1.0F, 2.0F, true, volleyId, 1);
                level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), SoundEvents.f_12317_, SoundSource.PLAYERS, 0.5F, 1.2F);
            });
            DelayedTaskScheduler.schedulePlayerTask(serverPlayer, 6L, () -> {
                if (serverPlayer.m_213877_() || !serverPlayer.m_6084_() || serverPlayer.m_9236_() != level || !YingJieAscension.canUseAbilities(serverPlayer)) return;
                fireSingleProjectile(level, player, 1.0F, 2.0F, true, volleyId, 2);
                level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), SoundEvents.f_12317_, SoundSource.PLAYERS, 0.5F, 1.3F);
            });
        }
    }

    /** Create and throw one projectile from near the player's weapon hand. */
    private void fireSingleProjectile(Level level, Player player, float yawOffset, float inaccuracy,
                                      boolean isGuided, UUID volleyId, int projectileIndex) {
        // Does nothing on the client, so projectiles are created only by the server.
        if (level.f_46443_) return;
        YingJieProjectile projectile = new YingJieProjectile(level, player, isGuided, volleyId, projectileIndex);
        Vec3 shotDirection = Vec3.m_82498_(player.m_146909_(), player.m_146908_() + yawOffset);
        // The side axis is the cross product of the aim and world up; the result is near zero when
        // aiming straight up or down.
        Vec3 sideDirection = shotDirection.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
        if (sideDirection.m_82556_() < 1.0E-6D) {
            // In that case the yaw with pitch 0 is used instead, which still gives a usable
            // horizontal side axis.
            sideDirection = Vec3.m_82498_(0.0F, player.m_146908_() + yawOffset)
                    .m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
        }
        sideDirection = sideDirection.m_82541_();
        // Left-handed players get the offset mirrored, so the shot leaves from their weapon side.
        double handSide = player.m_5737_() == HumanoidArm.RIGHT ? 1.0D : -1.0D;
        // For example, a right-handed player launches 0.9 forward, 0.42 to the right and 0.34
        // below eye height.
        Vec3 launchPosition = player.m_146892_()
                .m_82549_(shotDirection.m_82490_(0.90D))
                .m_82549_(sideDirection.m_82490_(0.42D * handSide))
                .m_82520_(0.0D, -0.34D, 0.0D);
        projectile.m_6034_(launchPosition.f_82479_, launchPosition.f_82480_, launchPosition.f_82481_);
        // The position is set first, so this call only gives the motion: speed 2.8 along the
        // offset yaw, spread by the given inaccuracy.
        projectile.m_37251_(player, player.m_146909_(), player.m_146908_() + yawOffset, 0.0F, 2.8F, inaccuracy);
        level.m_7967_(projectile);
    }

    private void applyRecoilDash(Player player, Vec3 moveDirection) {
        Vec3 finalDashDirection;
        // With no input the dash follows the look vector with y removed; looking straight up
        // leaves almost nothing to normalize, so there is little or no horizontal push.
        if (moveDirection.equals(Vec3.f_82478_)) finalDashDirection = player.m_20154_().m_82542_(1, 0, 1).m_82541_();
        else {
            // Rotates the input by the player's yaw in radians; for example, input (0,0,1) at yaw
            // 0 stays (0,0,1).
            float angleRad = -player.m_146908_() * 0.017453292F;
            finalDashDirection = moveDirection.m_82524_(angleRad).m_82541_();
        }
        float dashStrength = 1.1F;
        Vec3 currentVelocity = player.m_20184_();
        float upwardForce = (currentVelocity.f_82480_ > 0.0) ? 0.40F : 0.52F;
        // Replaces the current velocity rather than adding to it. The lift is smaller (0.40
        // instead of 0.52) when the player is already rising.
        player.m_20334_(finalDashDirection.f_82479_ * dashStrength, upwardForce, finalDashDirection.f_82481_ * dashStrength);
        // The dash grants 60 ticks of fall immunity and, further down, a 60-tick glide window.
        long immuneUntil = player.m_9236_().m_46467_() + 60L;
        player.getPersistentData().m_128356_(FALL_IMMUNITY_KEY, immuneUntil);
        player.f_19864_ = true;
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12317_, SoundSource.PLAYERS, 0.8F, 1.5F);
        // Afterimage effect is sent to players within 64 blocks.
        if (player instanceof ServerPlayer) ModMessages.sendToAllAround(new TriggerAfterimageEffectPacket(player.m_19879_(), 16), player.m_9236_().m_46472_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), 64.0);
        long glideUntil = player.m_9236_().m_46467_() + 60L;
        player.getPersistentData().m_128356_(CAN_GLIDE_KEY, glideUntil);
        // The owning client receives the glide deadline so it can track the same window.
        if (player instanceof ServerPlayer sp2) ModMessages.sendToPlayer(new SyncGlideStatePacket(true, glideUntil), sp2);
    }

    /**
     * 執行 BingJie 技能。
     */
    public void serverExecuteBingJie(Level level, Player player, ItemStack stack) {
        if (!(player instanceof ServerPlayer serverPlayer) || !YingJieAscension.canUseAbilities(serverPlayer)) return;
        CompoundTag data = player.getPersistentData();
        long currentTime = level.m_46467_();
        boolean hasMengZhao = data.m_128441_(MENG_ZHAO_KEY) && currentTime < data.m_128454_(MENG_ZHAO_KEY);
        int daoLayers = YingJieHelper.getDaoBodyLayers(stack);
        int consumedLayers;

        // Meng Zhao counts min(layers, 5) but never fewer than 3, and spends no layers; for
        // example, 1 layer counts as 3, 4 as 4, and 7 as 5.
        if (hasMengZhao) {
            if (daoLayers >= 5) consumedLayers = 5;
            else if (daoLayers == 4) consumedLayers = 4;
            else consumedLayers = 3;
            data.m_128473_(MENG_ZHAO_KEY);
            level.m_5594_(null, player.m_20183_(), SoundEvents.f_144243_, SoundSource.PLAYERS, 1.5F, 0.7F);
            ModMessages.sendToPlayer(new SyncMengZhaoStatePacket(false), serverPlayer);
        } else {
            // Without Meng Zhao at least 3 layers are needed; otherwise only a fail sound plays
            // and no state is written.
            if (daoLayers < 3) {
                level.m_5594_(null, player.m_20183_(), SoundEvents.f_12346_, SoundSource.PLAYERS, 1.0F, 1.8F);
                return;
            }
            // Spends every layer up to 5, so 4 layers are all spent for a 4-layer field.
            consumedLayers = Math.min(daoLayers, 5);
            YingJieHelper.consumeDaoBodyLayers(stack, consumedLayers);
        }

        data.m_128356_(GEFA_ACTIVE_KEY, currentTime + 27L);
        data.m_128473_("mymod:gefa_reward_claimed");

        // 60 ticks per counted layer: 3 layers last 180 ticks and 5 last 300.
        long durationTicks = consumedLayers * 60;
        data.m_128356_(BING_JIE_KEY, currentTime + durationTicks);
        data.m_128347_(BING_JIE_CENTER_X, player.m_20185_());
        data.m_128347_(BING_JIE_CENTER_Y, player.m_20186_());
        data.m_128347_(BING_JIE_CENTER_Z, player.m_20189_());
        data.m_128405_(BING_JIE_DAO_CONSUMED, consumedLayers);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_12563_, SoundSource.PLAYERS, 1.0F, 1.0F);

        // Players within 64 blocks receive the caster id, position, layer count and duration for
        // the field effect.
        ModMessages.sendToAllAround(
                new BingJieEffectPacket(player.m_20148_(), player.m_20182_(), consumedLayers, true, durationTicks),
                level.m_46472_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), 64.0D);
    }
}
