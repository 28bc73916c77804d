// Stand-in for Forge 1.20.1 net.minecraftforge.event.entity.EntityJoinLevelEvent: an entity is being added to a level; cancel keeps it out.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class EntityJoinLevelEvent extends EntityEvent {
    private final Level level;

    public EntityJoinLevelEvent(Entity entity, Level level) {
        super(entity);
        this.level = level;
    }

    @Override
    public boolean isCancelable() {
        return true;
    }

    public Level getLevel() {
        return level;
    }

    /** This stand-in loads no chunks from disk: every entity that joins is a new one. */
    public boolean loadedFromDisk() {
        return false;
    }
}
