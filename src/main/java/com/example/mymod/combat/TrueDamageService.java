/*
 * Makes sure hits from four true-damage types dealt through deal are not reduced by other hurt
 * listeners. deal pushes a frame holding target, source and amount onto a per-thread stack for as
 * long as the hurt call runs. The LOWEST-priority listener finds the matching frame and raises the
 * event amount back to it if it was lowered. Hits of these types made without deal find no frame
 * and are left as they are.
 */
package com.example.mymod.combat;

import com.example.mymod.ModDamageSources;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TrueDamageService {
  // Stack of damage calls currently in progress on this thread
  private static final ThreadLocal<Deque<DamageFrame>> ACTIVE_DAMAGE =
      ThreadLocal.withInitial(ArrayDeque::new);

  private TrueDamageService() {}

  /**
   * Returns false without pushing a frame when the amount is 0 or less, or when the level flag is
   * set.
   */
  public static boolean deal(LivingEntity target, DamageSource source, float amount) {
    if (target.m_9236_().f_46443_ || amount <= 0.0f) {
      return false;
    }
    Deque<DamageFrame> frames = ACTIVE_DAMAGE.get();
    frames.push(new DamageFrame(target, source, amount));
    try {
      return target.m_6469_(source, amount);
    } finally {
      // The frame is popped in finally, so a failing hurt call cannot leave a stale frame that
      // would floor a later hit.
      frames.pop();
      if (frames.isEmpty()) {
        ACTIVE_DAMAGE.remove();
      }
    }
  }

  public static boolean isTrueDamage(DamageSource source) {
    return source.m_276093_(ModDamageSources.CELESTIAL_JUDGMENT)
        || source.m_276093_(ModDamageSources.YING_JIE_TRUE)
        || source.m_276093_(ModDamageSources.GOLDEN_RUSH_HYMN)
        || source.m_276093_(ModDamageSources.VICTORY_TRUE);
  }

  @SubscribeEvent(priority = EventPriority.LOWEST)
  public static void preserveTrueDamageFloor(LivingHurtEvent event) {
    if (!isTrueDamage(event.getSource()) || event.isCanceled() || event.getAmount() <= 0.0f) {
      return;
    }
    DamageFrame frame = findActiveFrame(event.getEntity(), event.getSource());
    if (frame == null) {
      return;
    }
    // Only raises the amount, so earlier increases are kept.
    if (event.getAmount() < frame.amount()) {
      event.setAmount(frame.amount());
    }
  }

  /**
   * Matches by object identity of both target and source. Push adds at the front and iteration
   * starts there, so the innermost matching call wins.
   */
  private static DamageFrame findActiveFrame(LivingEntity target, DamageSource source) {
    for (DamageFrame frame : ACTIVE_DAMAGE.get()) {
      if (frame.target() == target && frame.source() == source) {
        return frame;
      }
    }
    return null;
  }

  private record DamageFrame(LivingEntity target, DamageSource source, float amount) {}
}
