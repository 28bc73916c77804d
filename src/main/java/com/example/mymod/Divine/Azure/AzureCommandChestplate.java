/*
 * Defines the Azure command chestplate as a DIVINE-material armor item whose stacks get a "Unique"
 * tag of "azure" during inventory ticks. Its texture, display name and tooltip all change with
 * GodformHandler.isGodified. The name and tooltip also read the client-side ClientTooltipContext
 * player and ClientApotheosisData, where first apotheosis type 2 unlocks extra text. Holding Shift
 * or Alt replaces the tooltip with a different set of lines.
 */
package com.example.mymod.Divine.Azure;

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
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class AzureCommandChestplate extends ArmorItem {

    public AzureCommandChestplate() {
        super(DivineMaterial.DIVINE, ArmorItem.Type.CHESTPLATE, new Item.Properties().m_41487_(1).m_41486_());
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        super.m_6883_(stack, level, entity, slot, selected);
        // The first test short-circuits, so m_41783_ is read only when m_41782_ passes. The key is
        // written only when absent, so an existing "Unique" value of any content is left as it is.
        if (!stack.m_41782_() || !stack.m_41783_().m_128441_("Unique")) {
            stack.m_41784_().m_128359_("Unique", "azure");
        }
    }

    @Override
    public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) {
        // The godform test comes before the slot test, so a godified wearer gets the transparent
        // texture for every slot.
        if (entity instanceof Player player && GodformHandler.isGodified(player)) {
            return "fantasyweapons:textures/models/armor/transparent_armor.png";
        }
        // LEGS selects the second layer; any other slot, CHEST included, falls through to the
        // first.
        if (slot == EquipmentSlot.LEGS) {
            return "fantasyweapons:textures/models/armor/azure_layer_2.png";
        }
        return "fantasyweapons:textures/models/armor/azure_layer_1.png";
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        // Without a tooltip player, or unless that player is godified with first apotheosis type
        // 2, the default name from super is returned.
        if (ClientTooltipContext.getPlayer() != null) {
            Player player = ClientTooltipContext.getPlayer();
            boolean isGodified = GodformHandler.isGodified(player);
            int apotheosisPath = ClientApotheosisData.getFirstApotheosisType();

            if (isGodified && apotheosisPath == 2) {
                return MyModClient.getAuroraText("我即天穹，雷霆乃吾微末權柄");
            }
        }
        return super.m_7626_(stack);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);

        // Extra lines are added only with a non-null level whose f_46443_ is true and a known
        // tooltip player; otherwise the list holds just what super added.
        if (level != null && level.f_46443_ && ClientTooltipContext.getPlayer() != null) {
            Player player = ClientTooltipContext.getPlayer();
            if (GodformHandler.isGodified(player)) {
                // Shift in godform clears everything already in the list, the super lines
                // included, and returns, so the Alt branch below is never reached while Shift is
                // held.
                if (ClientTooltipContext.hasShiftDown()) {
                    tooltip.clear();
                    tooltip.add(Component.m_237115_("tooltip.fantasyweapons.azure_command_chestplate.godform_title").m_130940_(ChatFormatting.GOLD));
                    tooltip.add(Component.m_237115_("tooltip.fantasyweapons.azure_command_chestplate.godform_line1").m_130940_(ChatFormatting.YELLOW));
                    tooltip.add(Component.m_237115_("tooltip.fantasyweapons.azure_command_chestplate.godform_line2").m_130940_(ChatFormatting.YELLOW));
                    tooltip.add(Component.m_237115_("tooltip.fantasyweapons.azure_command_chestplate.godform_line3").m_130940_(ChatFormatting.YELLOW));

                    int apotheosisPath = ClientApotheosisData.getFirstApotheosisType();
                    // Type 2 appends the true-name header in red bold plus one effect line.
                    if (apotheosisPath == 2) {
                        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.true_name_liberation").m_130944_(ChatFormatting.RED, ChatFormatting.BOLD));
                        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.azure_command_chestplate.true_name_effect").m_130940_(ChatFormatting.AQUA));
                    }
                    return;
                } else {
                    tooltip.add(Component.m_237115_("tooltip.fantasyweapons.azure_command_chestplate.effect").m_130940_(ChatFormatting.AQUA));
                    tooltip.add(Component.m_237115_("tooltip.fantasyweapons.shift_for_godform").m_130940_(ChatFormatting.GRAY));
                    tooltip.add(Component.m_237115_("tooltip.fantasyweapons.alt_for_passive").m_130940_(ChatFormatting.YELLOW));
                }
            } else {
                tooltip.add(Component.m_237115_("tooltip.fantasyweapons.azure_command_chestplate.effect").m_130940_(ChatFormatting.AQUA));
                tooltip.add(Component.m_237115_("tooltip.fantasyweapons.alt_for_passive").m_130940_(ChatFormatting.YELLOW));
            }

            // Reached after either non-Shift branch. Alt clears the lines just added and shows the
            // passive text instead, under the ochokochi title key.
            if (ClientTooltipContext.hasAltDown()) {
                tooltip.clear();
                tooltip.add(Component.m_237115_("tooltip.fantasyweapons.ochokochi.godform_title").m_130940_(ChatFormatting.GOLD));
                tooltip.add(Component.m_237115_("tooltip.fantasyweapons.azure_command_chestplate.passive_line1"));
                tooltip.add(Component.m_237115_("tooltip.fantasyweapons.azure_command_chestplate.passive_line2"));
                tooltip.add(Component.m_237115_("tooltip.fantasyweapons.azure_command_chestplate.passive_line3"));
                return;
            }
        }
    }
}
