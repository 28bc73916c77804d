/*
 * Armor piece built on KingdomIronGuardMaterial.MATERIAL; the caller chooses its slot type and
 * properties. Every piece shows the same single grey tooltip line, whatever its slot.
 */
package com.example.mymod.kingarmor.iron_guard;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

// 王国铁卫盔甲：套装效果由 KingdomIronGuardHandler 按件数计算
public class KingdomIronGuardArmorItem extends ArmorItem {
    public KingdomIronGuardArmorItem(ArmorItem.Type type, Item.Properties properties) {
        super(KingdomIronGuardMaterial.MATERIAL, type, properties);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // No super call, so this line replaces any default tooltip text.
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.kingdom_iron_guard").m_130940_(ChatFormatting.GRAY));
    }
}
