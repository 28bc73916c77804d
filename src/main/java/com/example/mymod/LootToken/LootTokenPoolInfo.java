/*
 * Record describing one loot pool for the client: its id, title, icon stack and featured reward
 * stacks. read must consume the fields in the same order that write emits them: id, title, icon,
 * the featured count, then each featured stack. The normal pool is recognized by comparing the id
 * with LootTokenPools.NORMAL_POOL_ID.
 */
package com.example.mymod.LootToken;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public record LootTokenPoolInfo(
        ResourceLocation id,
        Component title,
        ItemStack icon,
        List<ItemStack> featuredItems) {
    public LootTokenPoolInfo {
        // List.copyOf stores an unmodifiable copy and rejects null elements, so later changes to
        // the caller's list do not reach this record.
        featuredItems = List.copyOf(featuredItems);
    }

    public boolean isNormalPool() {
        return LootTokenPools.NORMAL_POOL_ID.equals(id);
    }

    public void write(FriendlyByteBuf buffer) {
        buffer.m_130085_(id);
        buffer.m_130083_(title);
        buffer.m_130055_(icon);
        // The count prefix lets read size its list and know how many stacks follow.
        buffer.m_130130_(featuredItems.size());
        featuredItems.forEach(buffer::m_130055_);
    }

    public static LootTokenPoolInfo read(FriendlyByteBuf buffer) {
        ResourceLocation id = buffer.m_130281_();
        Component title = buffer.m_130238_();
        ItemStack icon = buffer.m_130267_();
        int featuredCount = buffer.m_130242_();
        List<ItemStack> featuredItems = new ArrayList<>(featuredCount);
        for (int i = 0; i < featuredCount; i++) {
            featuredItems.add(buffer.m_130267_());
        }
        return new LootTokenPoolInfo(id, title, icon, featuredItems);
    }
}
