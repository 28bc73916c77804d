/*
 * Helmet item of the King's set, built on the KINGS material. It holds its damage at zero and
 * points every render layer at one texture. It appends translated multi-line tooltip text and adds
 * a health-boost modifier only when queried for the head slot. For that slot the parent's modifier
 * map is copied into a new immutable map rather than changed in place.
 */
package com.example.mymod.kingarmor;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class KingsCrown extends ArmorItem {
    public KingsCrown() {
        super(KingsArmorMaterial.KINGS, ArmorItem.Type.HELMET, new Item.Properties().m_41487_(1).m_41486_());
    }
    
    // 覆盖setDamage方法，阻止盔甲受损
    @Override
public void setDamage(ItemStack stack, int damage) {
        // 始终以0调用super方法，这样盔甲就不会受损
        super.setDamage(stack, 0);
    }
    
    // 为客户端提供自定义盔甲模型纹理（供渲染层使用）
@Override
    public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) {
        // Same path for every stack, entity, slot and layer type, so any second layer also uses
        // layer_1.
        return "fantasyweapons:textures/models/armor/kings_layer_1.png";
    }
    
    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // Parent lines are added first, so the effect text lands below them.
        super.m_7373_(stack, level, tooltip, flag);
        // 使用正确的方式添加翻译文本组件
        String raw = Component
            .m_237115_("tooltip.fantasyweapons.kings_crown.effect")
            .getString();
        // 分割多行文本并使用正确的构造函数添加（兼容 \n 和 \r\n）
        String[] lines = raw.split("\\r?\\n");
        // Each piece becomes its own already-translated literal line colored aqua; for example
        // "A\r\nB" yields the two lines A and B.
        for (String line : lines) {
            tooltip.add(Component.m_237113_(line).m_130940_(ChatFormatting.AQUA));
        }
    }
    
    // Health attribute modifier for Kings Crown
    private static final UUID HEALTH_MODIFIER_UUID = UUID.fromString("a76350b0-5e3a-4c77-9b4c-5e2f96c3b75f");
    
    /**
     * The fixed HEALTH_MODIFIER_UUID gives the boost the same modifier identity on every call.
     */
    @Override
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot, ItemStack stack) {
        Multimap<Attribute, AttributeModifier> modifiers = super.getAttributeModifiers(slot, stack);
        if (slot == EquipmentSlot.HEAD) {
            ImmutableMultimap.Builder<Attribute, AttributeModifier> builder = ImmutableMultimap.builder();
            builder.putAll(modifiers);
            // MULTIPLY_BASE adds 40% of the attribute's base value; for example, a base of 20
            // gains 8.
            builder.put(
                Attributes.f_22276_,
                new AttributeModifier(
                    HEALTH_MODIFIER_UUID,
                    "Kings Crown Health Boost",
                    0.40D,
                    AttributeModifier.Operation.MULTIPLY_BASE
                )
            );
            return builder.build();
        }
        // Any slot other than HEAD gets the parent map unchanged.
        return modifiers;
    }
}
