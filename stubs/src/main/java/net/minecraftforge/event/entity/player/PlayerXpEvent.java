// Stand-in for Forge 1.20.1 net.minecraftforge.event.entity.player.PlayerXpEvent: experience events of a player (picking up an orb).
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Cancelable;

public class PlayerXpEvent extends PlayerEvent {
    public PlayerXpEvent(Player player) {
        super(player);
    }

    // A player collides with an experience orb; cancel leaves the orb.
    @Cancelable
    public static class PickupXp extends PlayerXpEvent {
        private final ExperienceOrb orb;

        public PickupXp(Player player, ExperienceOrb orb) {
            super(player);
            this.orb = orb;
        }

        @Override
        public boolean isCancelable() {
            return true;
        }

        public ExperienceOrb getOrb() {
            return orb;
        }
    }
}
