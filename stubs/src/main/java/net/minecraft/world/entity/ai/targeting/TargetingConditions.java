// Stand-in for Minecraft 1.20.1 net.minecraft.world.entity.ai.targeting.TargetingConditions: who may target whom (range, sight, selector, alliance).
package net.minecraft.world.entity.ai.targeting;

import java.util.function.Predicate;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public class TargetingConditions {
    private final boolean isCombat;
    private double range = -1.0;
    private boolean checkLineOfSight = true;
    private Predicate<LivingEntity> selector;

    private TargetingConditions(boolean isCombat) {
        this.isCombat = isCombat;
    }

    public static TargetingConditions m_148352_() {
        return new TargetingConditions(true);
    }

    public TargetingConditions m_26883_(double range) {
        this.range = range;
        return this;
    }

    public TargetingConditions m_148355_() {
        this.checkLineOfSight = false;
        return this;
    }

    public TargetingConditions m_26888_(Predicate<LivingEntity> selector) {
        this.selector = selector;
        return this;
    }

    public boolean m_26885_(LivingEntity attacker, LivingEntity target) {
        if (attacker == target || !target.m_142066_() && isCombat || !target.m_6084_()) return false;
        if (selector != null && !selector.test(target)) return false;
        if (attacker != null) {
            if (isCombat && (!attacker.m_6779_(target) || attacker.m_7307_(target))) return false;
            // Vanilla scales the range by the target's visibility, such as invisibility or
            // sneaking, with a floor of 2 blocks; this stub compares the raw range.
            if (range > 0.0 && attacker.m_20275_(target.m_20185_(), target.m_20186_(), target.m_20189_()) > range * range) return false;
            if (checkLineOfSight && attacker instanceof Mob mob && !mob.m_21574_().m_148306_(target)) return false;
        }
        return true;
    }
}
