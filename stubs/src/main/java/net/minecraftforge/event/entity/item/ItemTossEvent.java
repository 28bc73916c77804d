// Stand-in for Forge 1.20.1 net.minecraftforge.event.entity.item.ItemTossEvent: a player throws an item out; cancel keeps it from entering the level.
package net.minecraftforge.event.entity.item;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class ItemTossEvent extends ItemEvent {
    private final Player player;

    public ItemTossEvent(ItemEntity entityItem, Player player) {
        super(entityItem);
        this.player = player;
    }

    @Override
    public boolean isCancelable() {
        return true;
    }

    public Player getPlayer() {
        return player;
    }
}
