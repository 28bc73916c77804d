// Stand-in for Minecraft 1.20.1 net.minecraft.world.item.armortrim.ArmorTrim: a material and pattern, written to an armour stack's Trim NBT.
package net.minecraft.world.item.armortrim;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public class ArmorTrim {
    private final Holder<TrimMaterial> material;
    private final Holder<TrimPattern> pattern;

    public ArmorTrim(Holder<TrimMaterial> material, Holder<TrimPattern> pattern) {
        this.material = material;
        this.pattern = pattern;
    }

    /** setTrim: writes Trim {material, pattern} ids onto the stack. */
    public static boolean m_266570_(RegistryAccess access, ItemStack stack, ArmorTrim trim) {
        if (!(trim.material instanceof Holder.Reference<TrimMaterial> m) || !(trim.pattern instanceof Holder.Reference<TrimPattern> p)) {
            return false;
        }
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("material", m.m_205785_().m_135782_().toString());
        tag.m_128359_("pattern", p.m_205785_().m_135782_().toString());
        stack.m_41784_().m_128365_("Trim", tag);
        return true;
    }
}
