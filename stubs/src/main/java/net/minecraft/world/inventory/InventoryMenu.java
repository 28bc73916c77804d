// Stand-in for Minecraft 1.20.1 net.minecraft.world.inventory.InventoryMenu: the player's own menu: craft result (0), 2x2 grid (1-4), armour (5-8), inventory (9-35), hotbar (36-44), off hand (45).
package net.minecraft.world.inventory;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class InventoryMenu extends AbstractContainerMenu {
    /** BLOCK_ATLAS */
    public static final ResourceLocation f_39692_ = new ResourceLocation("textures/atlas/blocks.png");

    private final Player owner;
    private final SimpleContainer craftSlots = new SimpleContainer(4);

    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(null, 0);
        this.owner = owner;
        m_38897_(new Slot(new SimpleContainer(1), 0, 154, 28));
        for (int row = 0; row < 2; row++) {
            for (int col = 0; col < 2; col++) {
                m_38897_(new Slot(craftSlots, col + row * 2, 98 + col * 18, 18 + row * 18));
            }
        }
        for (int i = 0; i < 4; i++) {
            // Plain slots accept any item here; Minecraft's armour slots take only items that fit
            // that slot.
            m_38897_(new Slot(inventory, 39 - i, 8, 8 + i * 18));
        }
        addPlayerSlots(this, inventory, 8, 84);
        m_38897_(new Slot(inventory, 40, 77, 62));
    }

    /** getCraftSlots: the 2x2 crafting grid. */
    public Container m_39730_() {
        return craftSlots;
    }

    /** The 27 inventory slots then the 9 hotbar slots of a player's inventory, as every menu lays them out. */
    static void addPlayerSlots(AbstractContainerMenu menu, Inventory inventory, int left, int top) {
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                menu.m_38897_(new Slot(inventory, col + row * 9 + 9, left + col * 18, top + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            menu.m_38897_(new Slot(inventory, col, left + col * 18, top + 58));
        }
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        return ItemStack.f_41583_;
    }

    @Override
    public boolean m_6875_(Player player) {
        // Minecraft's player menu always answers true; this stub answers true only for the player
        // it was built for.
        return player == owner;
    }
}
