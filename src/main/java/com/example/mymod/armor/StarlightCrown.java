/*
 * Adds a single helmet piece of the Starlight armor set, built on StarlightArmorMaterial. Its
 * texture comes from StarlightArmorHandler, and its tooltip lists set-effect lines based on how
 * many set pieces the player from ClientTooltipContext has equipped.
 */
package com.example.mymod.armor;

import com.example.mymod.client.ClientTooltipContext;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class StarlightCrown extends ArmorItem {
    public StarlightCrown() {
        super(StarlightArmorMaterial.STARLIGHT, Type.HELMET, new Item.Properties().m_41487_(1).m_41486_());
    }

    @Override
    public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) {
        // The stack and type arguments are ignored, so every variant of this helmet resolves its
        // texture only from the wearing entity and the slot.
        return StarlightArmorHandler.armorTexture(entity, slot);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        // Set-effect lines are added only when a level is passed and its m_5776_ check holds, and
        // only for the player that ClientTooltipContext returns.
        if (level != null && level.m_5776_()) {
            Player player = ClientTooltipContext.getPlayer();
            if (player != null) {
                int count = StarlightArmorHandler.countEquippedSetPieces(player);
                // The thresholds stack up: with three pieces the one, two and three lines are all
                // shown, each followed by a separator component.
                if (count >= 1) {
                    tooltip.add(Component.m_237115_("tooltip.fantasyweapons.starlight_set_effect.one"));
                    tooltip.add(Component.m_237113_(""));
                }
                if (count >= 2) {
                    tooltip.add(Component.m_237115_("tooltip.fantasyweapons.starlight_set_effect.two"));
                    tooltip.add(Component.m_237113_(""));
                }
                if (count >= 3) {
                    tooltip.add(Component.m_237115_("tooltip.fantasyweapons.starlight_set_effect.three"));
                    tooltip.add(Component.m_237113_(""));
                }
                // The four-piece line needs exactly four pieces and, as the last entry, gets no
                // separator after it.
                if (count == 4) {
                    tooltip.add(Component.m_237115_("tooltip.fantasyweapons.starlight_set_effect.four"));
                }
            }
        }
    }
}
