// Stand-in for Minecraft 1.20.1 net.minecraft.world.item.EnchantedBookItem: a book holding StoredEnchantments.
package net.minecraft.world.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraftforge.registries.ForgeRegistries;

public class EnchantedBookItem extends Item {
    public EnchantedBookItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        return true;
    }

    /** getEnchantments: the StoredEnchantments list. */
    public static ListTag m_41163_(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null ? tag.m_128437_("StoredEnchantments", 10) : new ListTag();
    }

    /** addEnchantment: stores it, keeping the higher level of one already there. */
    public static void m_41153_(ItemStack stack, EnchantmentInstance instance) {
        ListTag list = m_41163_(stack);
        ResourceLocation id = ForgeRegistries.ENCHANTMENTS.getKey(instance.f_44947_);
        String key = String.valueOf(id);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            // Ids match here only as identical strings; Minecraft parses both as resource
            // locations, so an id without its namespace still matches there.
            if (key.equals(entry.m_128461_("id"))) {
                if (entry.m_128451_("lvl") < instance.f_44948_) {
                    entry.m_128405_("lvl", instance.f_44948_);
                }
                return;
            }
        }
        CompoundTag entry = new CompoundTag();
        entry.m_128359_("id", key);
        entry.m_128405_("lvl", instance.f_44948_);
        list.add(entry);
        stack.m_41784_().m_128365_("StoredEnchantments", list);
    }
}
