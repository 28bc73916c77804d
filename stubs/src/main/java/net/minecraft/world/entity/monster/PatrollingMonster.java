// Stand-in for Minecraft 1.20.1 net.minecraft.world.entity.monster.PatrollingMonster: hostile mobs that can lead patrols.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class PatrollingMonster extends Monster {
    protected PatrollingMonster(EntityType<? extends PatrollingMonster> type, Level level) {
        super(type, level);
    }
}
