/*
 * Adds flat base-damage bonuses from Paladin, Rebirth pact and Victory attunement to player hits,
 * without adding them twice. A projectile whose owner is a Player records a Paladin bonus in its
 * persistent data when it joins a level. The HIGH-priority hurt listener later adds that stored
 * value for tagged projectile hits, and collectFlatBaseBonus for hits of one damage type. Code
 * that already put the bonus into its amount through calculateWeaponDamage should deliver the hit
 * via hurtWithResolvedBaseBonuses. That marks the player's UUID in a per-thread depth map, so the
 * listener skips the hit.
 */
package com.example.mymod.combat;

import com.example.mymod.MyMod;
import com.example.mymod.Paladin.PaladinHandler;
import com.example.mymod.RebirthSword.RebirthHandler;
import com.example.mymod.victory.VictoryItem;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PlayerAttackDamageService {
  private static final String PALADIN_PROJECTILE_BONUS_KEY = "fantasyweapons:paladin_base_bonus";
  // Per-thread nesting depth of attacks whose flat base bonuses are already included
  private static final ThreadLocal<Map<UUID, Integer>> RESOLVED_ATTACKS =
      ThreadLocal.withInitial(HashMap::new);

  private PlayerAttackDamageService() {}

  /**
   * Gathers the attribute value, the flat bonus and the target-specific enchantment bonus into one
   * breakdown. For example, attribute 6, flat 4, multiplier 1.5 and enchantment 2 give (6 + 4) *
   * 1.5 + 2 = 17. The flat bonus is scaled by the multiplier and the enchantment bonus is not.
   */
  public static DamageBreakdown calculateWeaponDamage(
      Player player,
      LivingEntity target,
      ItemStack weapon,
      float baseMultiplier) {
    float attributeBase = (float) player.m_21133_(Attributes.f_22281_);
    float flatBaseBonus = collectFlatBaseBonus(player, weapon);
    float enchantmentBonus = EnchantmentHelper.m_44833_(weapon, target.m_6336_());
    return new DamageBreakdown(attributeBase, flatBaseBonus, baseMultiplier, enchantmentBonus);
  }

  /**
   * Sums the Paladin and Rebirth bonuses for this stack. A Victory stack then gets 2 more for each
   * attunement check that passes. The checks for 3 and 5 are independent, so passing both adds 4.
   */
  public static float collectFlatBaseBonus(Player player, ItemStack weapon) {
    float bonus = PaladinHandler.getWeaponBaseDamageBonus(player, weapon)
        + RebirthHandler.getPactBaseDamageBonus(player, weapon);
    if (weapon.m_150930_(MyMod.VICTORY.get())) {
      if (VictoryItem.hasAttunement(player, 3)) {
        bonus += 2.0f;
      }
      if (VictoryItem.hasAttunement(player, 5)) {
        bonus += 2.0f;
      }
    }
    return bonus;
  }

  @SubscribeEvent
  public static void onProjectileCreated(EntityJoinLevelEvent event) {
    if (event.getLevel().f_46443_
        || !(event.getEntity() instanceof Projectile projectile)
        || !(projectile.m_19749_() instanceof Player player)) {
      return;
    }

    // Tries three stacks in a fixed order and keeps the first nonzero bonus. Only the Paladin
    // bonus is stored on projectiles, not the Rebirth or Victory bonuses.
    float bonus = PaladinHandler.getWeaponBaseDamageBonus(player, player.m_21211_());
    if (bonus == 0.0f) {
      bonus = PaladinHandler.getWeaponBaseDamageBonus(player, player.m_21205_());
    }
    if (bonus == 0.0f) {
      bonus = PaladinHandler.getWeaponBaseDamageBonus(player, player.m_21206_());
    }

    // A zero bonus is not written, so the projectile carries no key at all.
    if (bonus != 0.0f) {
      CompoundTag data = projectile.getPersistentData();
      data.m_128350_(PALADIN_PROJECTILE_BONUS_KEY, bonus);
    }
  }

  @SubscribeEvent(priority = EventPriority.HIGH)
  public static void onDirectPlayerAttack(LivingHurtEvent event) {
    // Hits sent through hurtWithResolvedBaseBonuses already include the bonus and leave here
    // unchanged.
    if (!(event.getSource().m_7639_() instanceof Player player)
        || areBaseBonusesResolved(player)) {
      return;
    }

    // Tagged sources return at the end of this block whether or not a bonus was added, so they
    // never get the melee bonus below.
    if (event.getSource().m_269533_(DamageTypeTags.f_268524_)) {
      if (event.getSource().m_7640_() instanceof Projectile projectile) {
        float bonus = projectile.getPersistentData().m_128457_(PALADIN_PROJECTILE_BONUS_KEY);
        if (bonus != 0.0f) {
          event.setAmount(event.getAmount() + bonus);
        }
      }
      return;
    }

    // Every other damage type passes through with its amount untouched.
    if (!event.getSource().m_276093_(DamageTypes.f_268464_)) {
      return;
    }

    // Uses the m_21205_ stack, whichever item actually made the hit.
    float bonus = collectFlatBaseBonus(player, player.m_21205_());
    if (bonus != 0.0f) {
      event.setAmount(event.getAmount() + bonus);
    }
  }

  /**
   * The depth goes up before the hurt call and down in finally, so an exception still clears the
   * mark. Because it is a counter, two nested calls reach depth 2, and the first exit leaves 1, so
   * the player still counts as resolved.
   */
  public static boolean hurtWithResolvedBaseBonuses(
      Player player,
      LivingEntity target,
      DamageSource source,
      float amount) {
    enter(player.m_20148_());
    try {
      return target.m_6469_(source, amount);
    } finally {
      exit(player.m_20148_());
    }
  }

  /**
   * Counts only calls on the current thread, because the map is thread-local.
   */
  public static boolean areBaseBonusesResolved(Player player) {
    return RESOLVED_ATTACKS.get().getOrDefault(player.m_20148_(), 0) > 0;
  }

  private static void enter(UUID playerId) {
    RESOLVED_ATTACKS.get().merge(playerId, 1, Integer::sum);
  }

  /**
   * Drops the entry once its depth reaches 0. When the map is empty, the thread-local itself is
   * removed, so no map is kept for an idle thread.
   */
  private static void exit(UUID playerId) {
    Map<UUID, Integer> active = RESOLVED_ATTACKS.get();
    int depth = active.getOrDefault(playerId, 0) - 1;
    if (depth <= 0) {
      active.remove(playerId);
    } else {
      active.put(playerId, depth);
    }
    if (active.isEmpty()) {
      RESOLVED_ATTACKS.remove();
    }
  }

  public record DamageBreakdown(
      float attributeBase,
      float flatBaseBonus,
      float baseMultiplier,
      float enchantmentBonus) {
    public float total() {
      return (attributeBase + flatBaseBonus) * baseMultiplier + enchantmentBonus;
    }
  }
}
