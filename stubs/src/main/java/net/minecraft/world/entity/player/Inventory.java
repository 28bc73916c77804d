// Stand-in for Minecraft 1.20.1 net.minecraft.world.entity.player.Inventory: a player's 36 main slots, 4 armour slots, offhand and selected hotbar slot.
package net.minecraft.world.entity.player;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;

    public final NonNullList<ItemStack> f_35974_ = NonNullList.m_122780_(INVENTORY_SIZE, ItemStack.f_41583_);
    public final NonNullList<ItemStack> f_35975_ = NonNullList.m_122780_(4, ItemStack.f_41583_);
    public final NonNullList<ItemStack> f_35976_ = NonNullList.m_122780_(1, ItemStack.f_41583_);
    private final List<NonNullList<ItemStack>> compartments = List.of(f_35974_, f_35975_, f_35976_);
    public int f_35977_;
    public final Player f_35978_;
    private int timesChanged;

    public Inventory(Player player) {
        this.f_35978_ = player;
    }

    public ItemStack m_36056_() {
        return f_35977_ >= 0 && f_35977_ < 9 ? f_35974_.get(f_35977_) : ItemStack.f_41583_;
    }

    public ItemStack m_36052_(int slot) {
        return f_35975_.get(slot);
    }

    @Override
    public int m_6643_() {
        return f_35974_.size() + f_35975_.size() + f_35976_.size();
    }

    @Override
    public ItemStack m_8020_(int slot) {
        for (NonNullList<ItemStack> list : compartments) {
            if (slot < list.size()) return list.get(slot);
            slot -= list.size();
        }
        return ItemStack.f_41583_;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        for (NonNullList<ItemStack> list : compartments) {
            if (slot < list.size()) {
                list.set(slot, stack);
                return;
            }
            slot -= list.size();
        }
    }

    @Override
    public void m_6596_() {
        timesChanged++;
    }

    public int m_36050_() {
        for (int i = 0; i < f_35974_.size(); i++) if (f_35974_.get(i).m_41619_()) return i;
        return -1;
    }

    private int getSlotWithRemainingSpace(ItemStack stack) {
        // Only the selected slot and the main slots are tried for merging, whereas Minecraft also
        // tries the offhand (slot 40) before the main list.
        if (hasRemainingSpaceForItem(m_36056_(), stack)) return f_35977_;
        for (int i = 0; i < f_35974_.size(); i++) if (hasRemainingSpaceForItem(f_35974_.get(i), stack)) return i;
        return -1;
    }

    private boolean hasRemainingSpaceForItem(ItemStack existing, ItemStack stack) {
        return !existing.m_41619_() && ItemStack.m_150942_(existing, stack) && existing.m_41753_()
                && existing.m_41613_() < existing.m_41741_();
    }

    // Puts as much of the stack as fits into one slot; returns what is left.
    private int addResource(ItemStack stack) {
        int slot = getSlotWithRemainingSpace(stack);
        if (slot == -1) slot = m_36050_();
        if (slot == -1) return stack.m_41613_();
        ItemStack existing = f_35974_.get(slot);
        if (existing.m_41619_()) {
            ItemStack placed = stack.m_41777_();
            f_35974_.set(slot, placed);
            return 0;
        }
        int move = Math.min(stack.m_41613_(), existing.m_41741_() - existing.m_41613_());
        existing.m_41769_(move);
        return stack.m_41613_() - move;
    }

    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) return false;
        if (stack.m_41768_()) {
            int slot = m_36050_();
            if (slot < 0) return false;
            f_35974_.set(slot, stack.m_41777_());
            stack.m_41764_(0);
            return true;
        }
        int before;
        do {
            before = stack.m_41613_();
            stack.m_41764_(addResource(stack));
        } while (!stack.m_41619_() && stack.m_41613_() < before);
        // Creative players get no special case here; in Minecraft an add that moved nothing still
        // empties the stack and returns true for a creative player.
        return stack.m_41613_() < before;
    }

    public void m_150079_(ItemStack stack) {
        while (!stack.m_41619_()) {
            int before = stack.m_41613_();
            stack.m_41764_(addResource(stack));
            if (stack.m_41613_() >= before) {
                f_35978_.m_36176_(stack, false);
                return;
            }
        }
    }

    public void m_36057_(ItemStack stack) {
        for (NonNullList<ItemStack> list : compartments) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i) == stack) {
                    list.set(i, ItemStack.f_41583_);
                    return;
                }
            }
        }
    }

    public int m_36022_(Predicate<ItemStack> filter, int max, Container craftSlots) {
        int count = 0;
        boolean countOnly = max == 0;
        for (int i = 0; i < m_6643_(); i++) {
            ItemStack stack = m_8020_(i);
            if (stack.m_41619_() || !filter.test(stack)) continue;
            int take = max < 0 ? stack.m_41613_() : Math.min(max - count, stack.m_41613_());
            count += countOnly ? stack.m_41613_() : take;
            if (!countOnly) {
                stack.m_41774_(take);
                if (stack.m_41619_()) m_6836_(i, ItemStack.f_41583_);
                if (max > 0 && count >= max) return count;
            }
        }
        // The stack held on the cursor in the open menu is not counted or cleared here, unlike
        // Minecraft, which includes it after the craft slots.
        if (craftSlots != null) {
            for (int i = 0; i < craftSlots.m_6643_(); i++) {
                ItemStack stack = craftSlots.m_8020_(i);
                if (stack.m_41619_() || !filter.test(stack)) continue;
                int take = max < 0 ? stack.m_41613_() : Math.min(max - count, stack.m_41613_());
                count += countOnly ? stack.m_41613_() : take;
                if (!countOnly) {
                    stack.m_41774_(take);
                    if (max > 0 && count >= max) return count;
                }
            }
        }
        return count;
    }

    /** save: each non-empty stack with its slot (main 0-35, armour 100+, offhand 150), as the player's NBT holds it. */
    public net.minecraft.nbt.ListTag m_36026_(net.minecraft.nbt.ListTag out) {
        int[] base = {0, 100, 150};
        List<NonNullList<ItemStack>> lists = List.of(f_35974_, f_35975_, f_35976_);
        for (int l = 0; l < lists.size(); l++) {
            for (int i = 0; i < lists.get(l).size(); i++) {
                ItemStack stack = lists.get(l).get(i);
                if (stack.m_41619_()) continue;
                net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
                tag.m_128344_("Slot", (byte) (base[l] + i));
                out.add(stack.m_41739_(tag));
            }
        }
        return out;
    }

    // Ticks every stack the player carries, armour included (Item.inventoryTick).
    public void m_36068_() {
        for (NonNullList<ItemStack> list : compartments) {
            for (int i = 0; i < list.size(); i++) {
                ItemStack stack = list.get(i);
                if (!stack.m_41619_()) stack.m_41720_().m_6883_(stack, f_35978_.m_9236_(), f_35978_, i, f_35977_ == i);
            }
        }
    }

}
