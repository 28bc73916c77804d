// Stand-in for Minecraft 1.20.1 net.minecraft.advancements.critereon.ContextAwarePredicate: a trigger's player condition (the stand-in reads none: any player).
package net.minecraft.advancements.critereon;

public class ContextAwarePredicate {
    public static final ContextAwarePredicate f_285567_ = new ContextAwarePredicate();

    private ContextAwarePredicate() {
    }
}
