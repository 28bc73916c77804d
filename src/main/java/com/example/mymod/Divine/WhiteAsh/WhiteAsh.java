/*
 * Defines the White Ash leggings item, limited to stacks of one, whose inventory tick stamps a
 * "Unique" tag. Its worn texture switches to a transparent one once the wearer is in godform. On
 * the client its name and tooltip change with godform state, the Shift key and the first
 * apotheosis path read from client data. The gameplay effects sit in the separate handlers, which
 * look for this item in the legs slot.
 */
package com.example.mymod.Divine.WhiteAsh;

import com.example.mymod.Divine.DivineMaterial;
import com.example.mymod.Divine.GodformHandler;
import com.example.mymod.client.ClientApotheosisData;
import com.example.mymod.client.ClientTooltipContext;
import com.example.mymod.client.MyModClient;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class WhiteAsh extends ArmorItem {

    public WhiteAsh() {
        super(DivineMaterial.DIVINE, Type.LEGGINGS, new Properties().m_41487_(1).m_41486_());
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slotId, boolean isSelected) {
        // Runs on every inventory tick while the stack is held; the tag is written only when
        // absent, so an existing Unique entry keeps whatever value it has.
        super.m_6883_(stack, level, entity, slotId, isSelected);

        if (!stack.m_41782_() || !stack.m_41783_().m_128441_("Unique")) {
            stack.m_41784_().m_128359_("Unique", "white_ash");
        }
    }

    @Override
    public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) {
        // Godform takes priority over the slot check: a godified player gets the transparent_armor
        // texture for this item in every slot.
        if (entity instanceof Player && GodformHandler.isGodified((Player) entity)) {
            return "fantasyweapons:textures/models/armor/transparent_armor.png";
        }
        // Leggings models draw from the second armor layer, so the LEGS slot gets layer_2 and any
        // other slot falls back to layer_1.
        if (slot == EquipmentSlot.LEGS) return "fantasyweapons:textures/models/armor/azure_layer_2.png";
        return "fantasyweapons:textures/models/armor/azure_layer_1.png";
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        // The name changes only when a client tooltip player is known, is in godform and has first
        // apotheosis path 3; in every other case, including no player, the normal item name is
        // returned.
        if (ClientTooltipContext.getPlayer() != null) {
            Player player = ClientTooltipContext.getPlayer();
            boolean isGodified = GodformHandler.isGodified(player);
            int apotheosisPath = ClientApotheosisData.getFirstApotheosisType();

            if (isGodified && apotheosisPath == 3) {
                return com.example.mymod.client.MyModClient.getStarlightText(
                        "此身無瑕，是為永恆的第一因", 0xAAAAFF, 0xFFFFFF
                );
            }
        }
        return super.m_7626_(stack);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);

        // Nothing is added when no level is supplied or on the server side, so the extra lines
        // appear only on the client with a tooltip player known.
        if (level != null && level.f_46443_ && ClientTooltipContext.getPlayer() != null) {
            Player player = ClientTooltipContext.getPlayer();
            if (GodformHandler.isGodified(player)) {
                // With Shift held the list is cleared first, so the godform view replaces every
                // line present so far, including those from super, with a gold title and three
                // yellow lines; the red bold true name lines follow only when the first apotheosis
                // path is also 3.
                if (ClientTooltipContext.hasShiftDown()) {
                    tooltip.clear();
                    tooltip.add(Component.m_237115_("tooltip.fantasyweapons.white_ash.godform_title").m_130940_(net.minecraft.ChatFormatting.GOLD));
                    tooltip.add(Component.m_237115_("tooltip.fantasyweapons.white_ash.godform_line1").m_130940_(net.minecraft.ChatFormatting.YELLOW));
                    tooltip.add(Component.m_237115_("tooltip.fantasyweapons.white_ash.godform_line2").m_130940_(net.minecraft.ChatFormatting.YELLOW));
                    tooltip.add(Component.m_237115_("tooltip.fantasyweapons.white_ash.godform_line3").m_130940_(net.minecraft.ChatFormatting.YELLOW));

                    int apotheosisPath = ClientApotheosisData.getFirstApotheosisType();
                    if (apotheosisPath == 3) {
                        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.true_name_liberation").m_130944_(net.minecraft.ChatFormatting.RED, net.minecraft.ChatFormatting.BOLD));
                        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.white_ash.true_name_effect").m_130940_(net.minecraft.ChatFormatting.AQUA));
                    }
                } else {
                    // Without Shift a godified player sees the same effect line as a normal wearer
                    // plus a hint to hold Shift.
                    tooltip.add(Component.m_237115_("tooltip.fantasyweapons.white_ash.effect").m_130940_(net.minecraft.ChatFormatting.AQUA));
                    tooltip.add(Component.m_237115_("tooltip.fantasyweapons.shift_for_godform").m_130940_(net.minecraft.ChatFormatting.GRAY));
                }
            } else {
                tooltip.add(Component.m_237115_("tooltip.fantasyweapons.white_ash.effect").m_130940_(net.minecraft.ChatFormatting.AQUA));
            }
        }
    }
}
