// Stand-in for Minecraft 1.20.1 net.minecraft.world.entity.NeutralMob: mobs that turn angry at whoever they target, for a while.
package net.minecraft.world.entity;

import java.util.UUID;

public interface NeutralMob {
    /** Stand-in: the anger a neutral mob keeps (the host keeps these two values in each mob class). */
    final class Anger {
        private int remainingTime;
        private UUID target;
    }

    /** Stand-in: this mob's anger state. */
    Anger anger();

    /** getRemainingPersistentAngerTime */
    default int m_6784_() {
        return anger().remainingTime;
    }

    /** setRemainingPersistentAngerTime */
    default void m_7870_(int ticks) {
        anger().remainingTime = ticks;
    }

    /** getPersistentAngerTarget */
    default UUID m_6120_() {
        return anger().target;
    }

    /** setPersistentAngerTarget */
    default void m_6925_(UUID target) {
        anger().target = target;
    }

    /** startPersistentAngerTimer: 20 to 39 seconds. */
    default void m_6825_() {
        m_7870_(400 + ((Entity) this).m_217043_().m_188503_(400));
    }

    default boolean m_21660_() {
        return m_6784_() > 0;
    }

    default void m_21662_() {
        m_7870_(0);
        m_6925_(null);
    }

    /** Stand-in: called after the mob's target changed: anger at the new target. */
    default void angerAt(LivingEntity target) {
        if (target != null) {
            m_6925_(target.m_20148_());
            m_6825_();
        }
    }

    /** updatePersistentAnger, once per server tick: the anger runs out. */
    default void m_21666_() {
        if (anger().remainingTime > 0 && --anger().remainingTime == 0) {
            m_6925_(null);
        }
    }
}
