/*
 * Spyglass item whose displayed name and extra tooltip lines switch on a boolean UnlockedTooltip
 * tag stored on the stack, which LilithTelescopeEffectHandler sets when it awards its advancement.
 * The per-stack override also marks each stack with FirstObtained once and sends its holder a
 * fixed chat message at that moment.
 */
package com.example.mymod.LilithTelescope;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpyglassItem;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class LilithTelescope extends SpyglassItem {
    public LilithTelescope(Item.Properties props) {
        super(props);
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        // The superclass behaviour runs first; the message branch only applies when the level's
        // m_5776_() is false and the holder is a Player.
        super.m_6883_(stack, level, entity, slot, selected);
        if (!level.m_5776_()
                && entity instanceof Player player
                && !stack.m_41784_().m_128441_("FirstObtained")) {
            // Writing FirstObtained before messaging makes the message one-shot per stack: later
            // calls find the key present and skip, whatever its value.
            stack.m_41784_().m_128379_("FirstObtained", true);
            player.m_213846_(Component.m_237113_("你聽見浪潮聲裡有個名字，但它已經被風沙磨得模糊了。"));
        }
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        // Chooses between two translation keys by the UnlockedTooltip flag, with the locked key as
        // the fallback.
        boolean unlocked = stack.m_41784_().m_128471_("UnlockedTooltip");
        if (unlocked) {
            return Component.m_237115_("item.fantasyweapons.lilith_telescope");
        }
        return Component.m_237115_("item.fantasyweapons.lilith_telescope.locked");
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.lilith_telescope.scope"));
        boolean unlocked = stack.m_41784_().m_128471_("UnlockedTooltip");
        String effectKey = unlocked
                ? "tooltip.fantasyweapons.lilith_telescope.effect.unlocked"
                : "tooltip.fantasyweapons.lilith_telescope.effect.locked";
        // The chosen translation is resolved to a plain string and split on newline characters,
        // each piece added as its own literal line; a translation "A\nB" yields two tooltip lines,
        // A and B.
        String[] lines = Component.m_237115_(effectKey).getString().split("\\n");
        for (String line : lines) {
            tooltip.add(Component.m_237113_(line));
        }
    }
}
