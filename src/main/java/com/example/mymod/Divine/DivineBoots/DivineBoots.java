/*
 * Defines a single-stack boots armour item. It stamps an identifying NBT tag on itself during
 * inventory ticks and gives 30 percent extra movement speed in the feet slot. Its texture, name
 * and tooltip change on the client depending on whether the player is godified and which
 * apotheosis path ClientApotheosisData reports. The name and tooltip read the player from
 * ClientTooltipContext, so they vary only when that context holds a player.
 */
package com.example.mymod.Divine.DivineBoots;

import com.example.mymod.Divine.DivineMaterial;
import com.example.mymod.Divine.GodformHandler;
import com.example.mymod.client.ClientApotheosisData;
import com.example.mymod.client.ClientTooltipContext;
import com.example.mymod.client.MyModClient;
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
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class DivineBoots extends ArmorItem {

    /**
     * A fixed UUID gives the speed modifier the same identity each time it is built.
     */
    private static final UUID SPEED_BONUS_UUID = UUID.fromString("d76350b0-5e3a-4c77-9b4c-5e2f96c3b75e");

    public DivineBoots() {
        // Stacks to 1 and uses the DIVINE armour material.
        super(DivineMaterial.DIVINE, Type.BOOTS, new Properties().m_41487_(1).m_41486_());
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean isSelected) {
        super.m_6883_(stack, level, entity, slot, isSelected);
        // Writes the Unique string only when it is missing, so an existing value is never
        // overwritten and the tag is created on the first inventory tick.
        if (!stack.m_41782_() || !stack.m_41783_().m_128441_("Unique")) {
            stack.m_41784_().m_128359_("Unique", "divine_boots");
        }

    }

    @Override
    @Nullable
    public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) {
        // A godified player gets the transparent texture in every slot, hiding the armour model.
        if (entity instanceof Player player && GodformHandler.isGodified(player)) {
            return "fantasyweapons:textures/models/armor/transparent_armor.png";
        }
        if (slot == EquipmentSlot.LEGS) {
            return "fantasyweapons:textures/models/armor/azure_layer_2.png";
        }
        return "fantasyweapons:textures/models/armor/azure_layer_1.png";
    }

    @Override
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot, ItemStack stack) {
        var modifiers = super.getAttributeModifiers(slot, stack);
        // Other slots return the parent map unchanged; for the feet, the parent modifiers are
        // copied into a new immutable map with the speed bonus added.
        if (slot == EquipmentSlot.FEET) {
            ImmutableMultimap.Builder<Attribute, AttributeModifier> builder = ImmutableMultimap.builder();
            builder.putAll(modifiers);

            // 蒼天の鎧：移動速度+30%
            builder.put(Attributes.f_22279_, new AttributeModifier(SPEED_BONUS_UUID, "Divine speed bonus", 0.3, AttributeModifier.Operation.MULTIPLY_TOTAL));

            // MULTIPLY_TOTAL scales the final value, so a total speed of 0.1 becomes 0.1 * 1.3 =
            // 0.13.
            return builder.build();
        }
        return modifiers;
    }

    /**
     * このブーツの名前を動的に変化させるためのメソッド。
     */
    @Override
    public Component m_7626_(ItemStack stack) {
        // With no tooltip player, the name falls through to the registered name.
        if (ClientTooltipContext.getPlayer() != null) {
            Player player = ClientTooltipContext.getPlayer();
            boolean isGodified = GodformHandler.isGodified(player);
            int apotheosisPath = ClientApotheosisData.getFirstApotheosisType();

            // 神格化状態かつ到達路が4の場合は特別な名前を表示する。
            if (isGodified && apotheosisPath == 4) {
                return MyModClient.getHeartbeatText(
                        "腳踏處皆為豐饒，我應許，故萬物生",
                        0x00AA00,
                        0x55FF55
                );
            }
        }

        // それ以外の場合は登録名を返す
        return super.m_7626_(stack);
    }

    /**
     * ツールチップのテキスト本文を変更するためのメソッド。
     */
    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // Adds nothing unless called on the client side with a tooltip player available.
        if (level == null || !level.f_46443_ || ClientTooltipContext.getPlayer() == null) return;
        Player player = ClientTooltipContext.getPlayer();

        boolean isGodified = GodformHandler.isGodified(player);

        // パッシブツールチップ
        if (ClientTooltipContext.hasAltDown()) {
            // Alt is checked before Shift and wins; clearing the list replaces every line it
            // already held.
            tooltip.clear();
            tooltip.add(Component.m_237115_("tooltip.fantasyweapons.ochokochi.godform_title").m_130940_(ChatFormatting.GOLD));
            tooltip.add(Component.m_237115_("tooltip.fantasyweapons.divine_boots.passive_line1").m_130940_(ChatFormatting.YELLOW));
            tooltip.add(Component.m_237115_("tooltip.fantasyweapons.divine_boots.passive_line2").m_130940_(ChatFormatting.YELLOW));
            return;
        }

        //神能ツールチップ
        if (isGodified && ClientTooltipContext.hasShiftDown()) {
            // This view needs godform, so when not godified, Shift falls through to the normal
            // lines.
            tooltip.clear();
            tooltip.add(Component.m_237115_("tooltip.fantasyweapons.divine_boots.godform_title").m_130940_(ChatFormatting.GOLD));
            tooltip.add(Component.m_237115_("tooltip.fantasyweapons.divine_boots.godform_line1").m_130940_(ChatFormatting.YELLOW));
            tooltip.add(Component.m_237115_("tooltip.fantasyweapons.divine_boots.godform_line2").m_130940_(ChatFormatting.YELLOW));
            tooltip.add(Component.m_237115_("tooltip.fantasyweapons.divine_boots.godform_line3").m_130940_(ChatFormatting.YELLOW));

            int apotheosisPath = ClientApotheosisData.getFirstApotheosisType();
            // Path 4 adds a blank separator and then the true-name section.
            if (apotheosisPath == 4) {
                tooltip.add(Component.m_237113_(""));
                tooltip.add(Component.m_237115_("tooltip.fantasyweapons.true_name_liberation").m_130944_(ChatFormatting.RED, ChatFormatting.BOLD));
                tooltip.add(Component.m_237115_("tooltip.fantasyweapons.divine_boots.true_name_effect").m_130940_(ChatFormatting.AQUA));
            }
            return;
        }

        // 通常ツールチップ
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.divine_boots.effect").m_130940_(ChatFormatting.AQUA));

        // The Shift hint appears only when the godform view can be reached; the Alt hint always
        // appears.
        if (isGodified) {
            tooltip.add(Component.m_237115_("tooltip.fantasyweapons.shift_for_godform").m_130940_(ChatFormatting.GRAY));
        }
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.alt_for_passive").m_130940_(ChatFormatting.YELLOW));
    }
}
