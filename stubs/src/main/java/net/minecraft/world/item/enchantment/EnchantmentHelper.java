// Stand-in for Minecraft 1.20.1 net.minecraft.world.item.enchantment.EnchantmentHelper: enchantment levels read from a stack's NBT, and the combat helpers over them.
package net.minecraft.world.item.enchantment;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

import java.util.LinkedHashMap;
import java.util.Map;

public final class EnchantmentHelper {
    private EnchantmentHelper() {
    }

    private static ListTag list(ItemStack stack) {
        return stack.m_150930_(Items.f_42690_) ? EnchantedBookItem.m_41163_(stack) : stack.m_41785_();
    }

    /** getItemEnchantmentLevel */
    public static int m_44843_(Enchantment enchantment, ItemStack stack) {
        if (stack.m_41619_()) {
            return 0;
        }
        ResourceLocation id = ForgeRegistries.ENCHANTMENTS.getKey(enchantment);
        if (id == null) {
            return 0;
        }
        ListTag tags = stack.m_41785_();
        for (int i = 0; i < tags.size(); i++) {
            CompoundTag entry = tags.m_128728_(i);
            if (id.toString().equals(entry.m_128461_("id"))) {
                return Math.max(0, Math.min(255, entry.m_128451_("lvl")));
            }
        }
        return 0;
    }

    /** Forge: the level stored in the stack's tag. */
    public static int getTagEnchantmentLevel(Enchantment enchantment, ItemStack stack) {
        return m_44843_(enchantment, stack);
    }

    /** getEnchantments: each registered enchantment on the stack (stored ones for books) with its level. */
    public static Map<Enchantment, Integer> m_44831_(ItemStack stack) {
        Map<Enchantment, Integer> map = new LinkedHashMap<>();
        ListTag tags = list(stack);
        for (int i = 0; i < tags.size(); i++) {
            CompoundTag entry = tags.m_128728_(i);
            Enchantment enchantment = ForgeRegistries.ENCHANTMENTS.getValue(new ResourceLocation(entry.m_128461_("id")));
            if (enchantment != null) {
                map.put(enchantment, entry.m_128451_("lvl"));
            }
        }
        return map;
    }

    /** getDamageBonus */
    public static float m_44833_(ItemStack stack, MobType target) {
        float bonus = 0.0F;
        for (Map.Entry<Enchantment, Integer> e : m_44831_(stack).entrySet()) {
            bonus += e.getKey().m_7335_(e.getValue(), target);
        }
        return bonus;
    }

    /** getFireAspect: Fire Aspect on the main-hand item. */
    public static int m_44914_(LivingEntity entity) {
        return m_44843_(Enchantments.f_44981_, entity.m_21205_());
    }

    /** getKnockbackBonus: Knockback on the main-hand item. */
    public static int m_44894_(LivingEntity entity) {
        return m_44843_(Enchantments.f_44980_, entity.m_21205_());
    }

    /** doPostHurtEffects: none of the stand-in's enchantments reacts to being hurt. */
    public static void m_44823_(LivingEntity user, Entity attacker) {
    }

    /** doPostDamageEffects: none of the stand-in's enchantments reacts after dealing damage. */
    public static void m_44896_(LivingEntity user, Entity target) {
    }
}
