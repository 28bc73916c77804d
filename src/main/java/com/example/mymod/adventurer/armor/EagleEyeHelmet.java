/*
 * Helmet item of the TRAVELER material that uses one fixed armor texture and adds an aqua effect
 * line to its tooltip.
 */
package com.example.mymod.adventurer.armor;

import com.example.mymod.adventurer.ModArmorMaterials;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class EagleEyeHelmet extends ArmorItem {
    /**
     * Properties set m_41487_ to 1 and the rarity to RARE.
     */
    public EagleEyeHelmet() {
        super(
                ModArmorMaterials.TRAVELER,
                Type.HELMET,
                new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE)
        );
    }

    /**
     * Returns the same texture path whatever the stack, entity, slot or layer type.
     */
    public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) {
        return "fantasyweapons:textures/models/armor/eagle_eye_1.png";
    }

    public void m_7373_(
            ItemStack stack,
            @Nullable Level level,
            List<Component> tooltip,
            TooltipFlag flag
    ) {
        // Calling super first keeps the inherited lines above the added effect line, whose text
        // comes from a translation key.
        super.m_7373_(stack, level, tooltip, flag);
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.eagle_eye_helmet.effect")
                .m_130940_(ChatFormatting.AQUA));
    }

}
