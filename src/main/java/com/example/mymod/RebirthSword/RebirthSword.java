/*
 * Defines the Rebirth Sword item, which never takes durability damage, tags each stack with a
 * "Unique" marker during inventory ticks, and extends its tooltip with translated effect lines and
 * the pact progress string that RebirthHandler writes. hasAttunement is the shared gate for every
 * attunement-level check in the package and passes this item's concept id to
 * ConceptDeconstructionService.
 */
package com.example.mymod.RebirthSword;

import com.example.mymod.codex.concept.ConceptDeconstructionService;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class RebirthSword extends SwordItem {
    public static final String CONCEPT_ENTRY_ID = "fantasyweapons:rebirth_sword";

    public RebirthSword(Tier tier, int attackDamage, float attackSpeedModifier, Item.Properties props) {
        super(tier, attackDamage, attackSpeedModifier, props);
    }

    @Override
    public void setDamage(ItemStack stack, int damage) {
        // Every damage write is replaced with 0, so durability always resets to full.
        super.setDamage(stack, 0);
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        super.m_6883_(stack, level, entity, slot, selected);
        // The marker is written only when missing, so an existing Unique value is never
        // overwritten.
        if (!stack.m_41782_() || !stack.m_41783_().m_128441_("Unique")) {
            stack.m_41784_().m_128359_("Unique", "rebirth_sword");
        }
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        String translation = Component.m_237115_("tooltip.fantasyweapons.rebirth_sword.effect").getString();
        // The regex matches a literal backslash followed by n, splitting the translated text on
        // escaped "\n" sequences into separate tooltip lines.
        String[] lines = translation.split("\\\\n");
        for (String line : lines) {
            tooltip.add(Component.m_237113_(line));
        }
        if (stack.m_41782_() && stack.m_41783_().m_128441_("progress")) {
            String progress = stack.m_41783_().m_128461_("progress");
            tooltip.add(Component.m_237113_(progress));
        }
    }

    public static boolean hasAttunement(Player player, int level) {
        return ConceptDeconstructionService.active(player, CONCEPT_ENTRY_ID, level);
    }
}
