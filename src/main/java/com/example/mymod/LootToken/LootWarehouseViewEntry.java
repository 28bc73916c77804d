/*
 * Network form of a warehouse entry, holding its id, a count-1 stack and a non-negative count.
 */
package com.example.mymod.LootToken;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;

public record LootWarehouseViewEntry(long id, ItemStack stack, int count) {
    public LootWarehouseViewEntry {
        stack = stack.m_41777_();
        stack.m_41764_(1);
        count = Math.max(0, count);
    }

    public void write(FriendlyByteBuf buffer) {
        buffer.m_130103_(id);
        buffer.m_130055_(stack);
        buffer.m_130130_(count);
    }

    public static LootWarehouseViewEntry read(FriendlyByteBuf buffer) {
        // Must read id, stack and count in the same order that write sends them.
        return new LootWarehouseViewEntry(buffer.m_130258_(), buffer.m_130267_(), buffer.m_130242_());
    }
}
