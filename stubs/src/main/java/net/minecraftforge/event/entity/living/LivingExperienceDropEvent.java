// Stand-in for Forge 1.20.1 net.minecraftforge.event.entity.living.LivingExperienceDropEvent: the experience a dying entity drops; may change, cancel drops none.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class LivingExperienceDropEvent extends LivingEvent {
    private final Player attackingPlayer;
    private int droppedExperiencePoints;

    public LivingExperienceDropEvent(LivingEntity entity, Player attackingPlayer, int originalExperience) {
        super(entity);
        this.attackingPlayer = attackingPlayer;
        // The starting amount is not kept apart here, unlike Forge, which still returns it through
        // getOriginalExperience after a listener changes the drop.
        this.droppedExperiencePoints = originalExperience;
    }

    @Override
    public boolean isCancelable() {
        return true;
    }

    public int getDroppedExperience() {
        return droppedExperiencePoints;
    }

    public void setDroppedExperience(int droppedExperience) {
        this.droppedExperiencePoints = droppedExperience;
    }

    public Player getAttackingPlayer() {
        return attackingPlayer;
    }
}
