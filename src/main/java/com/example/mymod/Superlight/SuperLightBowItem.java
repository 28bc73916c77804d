/*
 * Implements a bow whose release does one of four things: warps the player to a stored hit
 * position, hands off to a return handler, fires a chain attack at a marked living target, or
 * shoots an ordinary tagged arrow. The release method checks these in that order. A short draw
 * with a pending teleport warps the player. Any other short draw tries a return. Only then does a
 * charged draw shoot. Pending teleport state lives in the player's persistent data under four
 * keys: setCanTeleport writes them and clearTeleportData removes them. Attunement checks ask
 * ConceptDeconstructionService about this item's concept entry id, and they change ammo cost,
 * damage, speed and debuffs.
 */
package com.example.mymod.Superlight;

import com.example.mymod.codex.concept.ConceptDeconstructionService;
import com.example.mymod.kingarmor.legion.LegionRelations;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.PlayEffectPacket;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class SuperLightBowItem extends BowItem {
	public static final String CONCEPT_ENTRY_ID = "fantasyweapons:super_light_bow";
	/**
	 * Keys into the player's persistent data. The three coordinates only matter while the boolean
	 * is true, and all four are written and removed together.
	 */
	private static final String CAN_TELEPORT_KEY = "mymod:can_teleport";
	private static final String TELEPORT_POS_X_KEY = "mymod:teleport_pos_x";
	private static final String TELEPORT_POS_Y_KEY = "mymod:teleport_pos_y";
	private static final String TELEPORT_POS_Z_KEY = "mymod:teleport_pos_z";

	public SuperLightBowItem(Item.Properties properties) {
		super(properties);
	}
	@Override
	public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
		super.m_6883_(stack, level, entity, slot, selected);
		// Adds the Unique string only when the stack has no tag or lacks that key, so an existing
		// value is never overwritten.
		if (!stack.m_41782_() || !stack.m_41783_().m_128441_("Unique")) {
			stack.m_41784_().m_128359_("Unique", "super_light_bow");
		}
	}
    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        String translation = Component.m_237115_("tooltip.fantasyweapons.super_light_bow.effect").getString();
        // The regex matches a literal backslash followed by n, so a translation containing that
        // two-character escape becomes separate tooltip lines.
        String[] lines = translation.split("\\\\n");
        for (String line : lines) {
            tooltip.add(Component.m_237113_(line));
        }
    }
	@Override
	public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
		ItemStack itemstack = player.m_21120_(hand);
		// Begins the draw without looking for ammo; the ammo check happens on release.
		player.m_6672_(hand);
		return InteractionResultHolder.m_19096_(itemstack);
	}

	@Override
	public void m_5551_(ItemStack bowStack, Level level, LivingEntity entity, int chargeTime) {
		if (!(entity instanceof Player player)) {
			return;
		}

		// Only the server acts on release, so teleports, shots and ammo use happen once.
		if (level.f_46443_) {
			return;
		}
		// Ticks the bow was held. For example, if m_8105_ returns D and chargeTime is D - 8,
		// useDuration is 8, which counts as a quick release below 10.
		int useDuration = this.m_8105_(bowStack) - chargeTime;
		CompoundTag persistentData = player.getPersistentData();

		// A quick release while a teleport is pending warps the player to the stored hit position
		boolean canTeleport = persistentData.m_128471_(CAN_TELEPORT_KEY);
		if (canTeleport && useDuration < 10) {
			Vec3 targetPos = new Vec3(persistentData.m_128459_(TELEPORT_POS_X_KEY), persistentData.m_128459_(TELEPORT_POS_Y_KEY), persistentData.m_128459_(TELEPORT_POS_Z_KEY));
			handleTeleport(level, player, bowStack, targetPos);
			// Cleared right after warping so the next quick release does not teleport to the same
			// point again.
			clearTeleportData(player);
			return;
		}
		// A quick release with no pending teleport is offered to tryReturn; the release ends only
		// if that returns true.
		if (useDuration < 10 && player instanceof ServerPlayer serverPlayer && SuperlightBowHandler.tryReturn(serverPlayer)) {
			return;
		}

		float power = m_40661_(useDuration);
		// Releases this weak fire nothing and consume nothing.
		if (power < 0.1f) {
			return;
		}

		// Ammo is not needed when the ability flag or the enchantment check holds, or when
		// attunement 2 is active; otherwise a release with no projectile found is dropped.
		boolean infiniteAmmo = player.m_150110_().f_35937_ || EnchantmentHelper.m_44843_(Enchantments.f_44952_, bowStack) > 0;
		boolean ammoFree = hasAttunement(player, 2);
		if (!infiniteAmmo && !ammoFree && player.m_6298_(bowStack).m_41619_()) {
			return;
		}

		// A live marked target switches to the chain attack; a dead or absent mark fires a normal
		// arrow.
		LivingEntity markedTarget = SuperlightBowHandler.getMarkedTarget(player);
		if (markedTarget != null && markedTarget.m_6084_()) {
			// Damage doubles only for a draw of at least 20 ticks with attunement 4 active.
			boolean doubledDamage = useDuration >= 20 && hasAttunement(player, 4);
			handleSuperlightShot(bowStack, level, player, markedTarget, doubledDamage);
		} else {
			fireNormalArrow(bowStack, level, player, power);
		}
	}

	private void fireNormalArrow(ItemStack bowStack, Level level, Player player, float power) {
		if (level.f_46443_) {
			return;
		}

		boolean ammoFree = hasAttunement(player, 2);
		boolean hasInfiniteArrows = player.m_150110_().f_35937_ || EnchantmentHelper.m_44843_(Enchantments.f_44952_, bowStack) > 0 || ammoFree;
		ItemStack arrowStack = player.m_6298_(bowStack);

		if (arrowStack.m_41619_() && !hasInfiniteArrows) {
			return;
		}
		// With free ammo but no projectile found, a default arrow stack is created so the arrow
		// entity still has a source stack.
		if (arrowStack.m_41619_()) {
			arrowStack = new ItemStack(Items.f_42412_);
		}
		// Narrows free ammo: the enchantment alone covers only the default arrow item, while
		// attunement 2 or the ability flag covers any projectile.
		hasInfiniteArrows = hasInfiniteArrows && (arrowStack.m_41720_() == Items.f_42412_ || ammoFree || player.m_150110_().f_35937_);

		// Projectiles that are not an ArrowItem fall back to the default arrow item to create the
		// entity.
		ArrowItem arrowitem = (ArrowItem) (arrowStack.m_41720_() instanceof ArrowItem ? arrowStack.m_41720_() : Items.f_42412_);
		AbstractArrow arrowEntity = arrowitem.m_6394_(level, arrowStack, player);
		arrowEntity.getPersistentData().m_128379_("mymod:from_superlight_bow", true);
		// Speed is power times 3 times the multiplier; for example, power 1.0 with attunements 2
		// and 4 gives 1.0 * 3 * 1.5 = 4.5.
		arrowEntity.m_37251_(player, player.m_146909_(), player.m_146908_(), 0.0F, power * 3.0F * projectileSpeedMultiplier(player), 1.0F);

		if (hasInfiniteArrows) {
			// Free shots get creative-only pickup, so they cannot be collected as extra arrows.
			arrowEntity.f_36705_ = AbstractArrow.Pickup.CREATIVE_ONLY;
		}

		bowStack.m_41622_(1, player, p -> p.m_21190_(p.m_7655_()));
		level.m_7967_(arrowEntity);

		// Only paid shots consume a projectile, and a stack emptied this way is removed from the
		// inventory.
		if (!hasInfiniteArrows) {
			arrowStack.m_41774_(1);
			if (arrowStack.m_41619_()) {
				player.m_150109_().m_36057_(arrowStack);
			}
		}
	}

	private void handleSuperlightShot(ItemStack bowStack, Level level, Player player, LivingEntity initialTarget, boolean doubledDamage) {
		// Damage comes from the handler and is doubled for the charged case; whether attunement 1
		// is active is passed on to the chain attack.
		float damage = SuperlightBowHandler.superlightDamage(player, bowStack);
		if (doubledDamage) {
			damage *= 2.0f;
		}
		SuperlightBowHandler.performChainAttack(player, initialTarget, damage, bowStack, hasAttunement(player, 1));

		level.m_5594_(null, player.m_20183_(), SoundEvents.f_144243_, SoundSource.PLAYERS, 1.0F, 1.5F);

		bowStack.m_41622_(1, player, p -> p.m_21190_(player.m_7655_()));
		// Uses the same free-ammo conditions as the release check; otherwise one projectile is
		// taken if any is present, and no arrow entity is spawned.
		if (!player.m_150110_().f_35937_ && !hasAttunement(player, 2) && EnchantmentHelper.m_44843_(Enchantments.f_44952_, bowStack) == 0) {
			ItemStack projectile = player.m_6298_(bowStack);
			if (!projectile.m_41619_()) {
				projectile.m_41774_(1);
			}
		}
	}

	private void handleTeleport(Level level, Player player, ItemStack bowStack, Vec3 targetPos) {
		if (!level.f_46443_) {
			// Position before the warp, handed to activateTeleportAttunements afterwards.
			Vec3 returnPos = player.m_20182_();
			BlockPos landingPos = BlockPos.m_274446_(targetPos);
			// Lands at the centre of the block containing the hit point, 0.1 above its floor; for
			// example, a hit at (10.7, 64.3, 3.2) lands at (10.5, 64.1, 3.5).
			player.m_6021_(landingPos.m_123341_() + 0.5, landingPos.m_123342_() + 0.1, landingPos.m_123343_() + 0.5);
			player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 10, 5, false, false));

			// Box reaching 4 blocks in each direction from the hit point; the filter excludes the
			// player and their own legion members.
			AABB area = new AABB(targetPos, targetPos).m_82400_(4.0);
			List<LivingEntity> nearbyEntities = level.m_6443_(LivingEntity.class, area, e -> e != player && !LegionRelations.isOwnedLegionMember(player, e));
			for (LivingEntity entity : nearbyEntities) {
				entity.m_6469_(player.m_269291_().m_269425_(), 4.0f);
				entity.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 1));
				if (hasAttunement(player, 1) && entity instanceof Enemy) {
					entity.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 60, 0));
				}
				// Knockback uses player-minus-entity offsets, taken after the player has already
				// been moved to the landing point.
				entity.m_147240_(0.8000000119209290, player.m_20185_() - entity.m_20185_(), player.m_20189_() - entity.m_20189_());
			}

			SuperlightBowHandler.clearMark(player);
			if (player instanceof ServerPlayer serverPlayer) {
				SuperlightBowHandler.activateTeleportAttunements(serverPlayer, bowStack, returnPos);
			}
			ModMessages.sendToAllAround(
					new PlayEffectPacket(PlayEffectPacket.EffectType.SUPERLIGHT_TELEPORT_IMPACT, targetPos),
					level.m_46472_(),
					targetPos.f_82479_,
					targetPos.f_82480_,
					targetPos.f_82481_,
					64.0
			);
		}

		// Played outside the server-side check, at the hit point rather than at the player's old
		// position.
		level.m_6263_(null, targetPos.f_82479_, targetPos.f_82480_, targetPos.f_82481_, SoundEvents.f_11852_, SoundSource.PLAYERS, 1.0f, 1.2f);
	}

	/**
	 * Records a pending teleport that the next quick release of this bow uses up.
	 */
	public static void setCanTeleport(Player player, Vec3 hitPos) {
		CompoundTag data = player.getPersistentData();
		data.m_128379_(CAN_TELEPORT_KEY, true);
		data.m_128347_(TELEPORT_POS_X_KEY, hitPos.f_82479_);
		data.m_128347_(TELEPORT_POS_Y_KEY, hitPos.f_82480_);
		data.m_128347_(TELEPORT_POS_Z_KEY, hitPos.f_82481_);
	}

	public static void clearTeleportData(Player player) {
		CompoundTag data = player.getPersistentData();
		data.m_128473_(CAN_TELEPORT_KEY);
		data.m_128473_(TELEPORT_POS_X_KEY);
		data.m_128473_(TELEPORT_POS_Y_KEY);
		data.m_128473_(TELEPORT_POS_Z_KEY);
	}

	public static boolean hasAttunement(Player player, int attunement) {
		return ConceptDeconstructionService.active(player, CONCEPT_ENTRY_ID, attunement);
	}

	/**
	 * The bonuses add up: 1.0 with neither attunement, 1.25 with one of attunements 2 or 4, and
	 * 1.5 with both.
	 */
	public static float projectileSpeedMultiplier(Player player) {
		float multiplier = 1.0f;
		if (hasAttunement(player, 2)) {
			multiplier += 0.25f;
		}
		if (hasAttunement(player, 4)) {
			multiplier += 0.25f;
		}
		return multiplier;
	}

	public static void refreshAttunement(net.minecraft.server.level.ServerPlayer player) {
		SuperlightBowHandler.refreshAttunement(player);
	}
}
