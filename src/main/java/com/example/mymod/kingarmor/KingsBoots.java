/*
 * Boots armor piece made from KingsArmorMaterial.KINGS, with its properties fixed in the
 * constructor. It names one texture file for rendering whatever the slot or layer type. Its
 * tooltip resolves one translation to a plain string and adds each line separately, so a single
 * language entry can span several tooltip rows.
 */
package com.example.mymod.kingarmor;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class KingsBoots extends ArmorItem {
    public KingsBoots() {
        super(KingsArmorMaterial.KINGS, ArmorItem.Type.BOOTS, new Item.Properties().m_41487_(1).m_41486_());
    }
    
    // 为客户端提供自定义盔甲模型纹理（供渲染层使用）
@Override
    public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) {
        // Returned for every slot and every value of type, so the boots always draw with the layer
        // 1 texture.
        return "fantasyweapons:textures/models/armor/kings_layer_1.png";
    }
    
    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        // Resolving to a plain string is what makes the newline split possible; a styled
        // translatable component would show as one row.
        String raw = Component
            .m_237115_("tooltip.fantasyweapons.kings_boots.effect")
            .getString();
        // 分割多行文本并使用正确的构造函数添加
        String[] lines = raw.split("\\r?\\n");
        for (String line : lines) {
            // Each piece becomes a literal component and so is not translated again; an entry with
            // no newline gives one row.
            tooltip.add(Component.m_237113_(line).m_130940_(ChatFormatting.AQUA));
        }
    }
}
