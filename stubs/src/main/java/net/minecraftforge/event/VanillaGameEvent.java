// Stand-in for Forge 1.20.1 net.minecraftforge.event.VanillaGameEvent: a vanilla game event (vibration) about to be dispatched at a position.
package net.minecraftforge.event;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

@Cancelable
public class VanillaGameEvent extends Event {
    private final Level level;
    private final Entity cause;
    private final Vec3 position;

    /**
     * Forge's event also carries the GameEvent and its context; this one cannot tell which event
     * fired.
     */
    public VanillaGameEvent(Level level, Entity cause, Vec3 position) {
        this.level = level;
        this.cause = cause;
        this.position = position;
    }

    @Override
    public boolean isCancelable() {
        return true;
    }

    public Level getLevel() {
        return level;
    }

    public Entity getCause() {
        return cause;
    }

    public Vec3 getEventPosition() {
        return position;
    }
}
