/*
 * Item that switches the purification matrix on. Used on the server with no layers left and no
 * cooldown, it fills the stored layers to the current cap and hands over to
 * AvalonEffectHandler.onActivated. Its static helpers read, restore and spend the layer count held
 * in player data, and the effect handler calls them from its tick and purify paths.
 */
package com.example.mymod.Avalon;

import com.example.mymod.playerdata.PlayerDataAccess;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class AvalonPurificationMatrix extends Item {
    public AvalonPurificationMatrix(Properties properties) {
        super(properties);
    }

    /**
     * Tags a stack with a Unique string whenever it lacks that key while in an inventory; an
     * existing tag is left alone.
     */
    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        super.m_6883_(stack, level, entity, slot, selected);
        if (!stack.m_41782_() || !stack.m_41783_().m_128441_("Unique")) {
            stack.m_41784_().m_128359_("Unique", "avalon_purification_matrix");
        }
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (level.f_46443_) {
            return InteractionResultHolder.m_19092_(stack, true);
        }

        if (getPurificationLayers(player) > 0) {
            player.m_213846_(Component.m_237115_("message.fantasyweapons.avalon.already_active"));
            return InteractionResultHolder.m_19100_(stack);
        }

        int remaining = AvalonEffectHandler.remainingCooldownTicks(player);
        if (remaining > 0 || player.m_36335_().m_41519_(this)) {
            player.m_213846_(Component.m_237110_(
                    "message.fantasyweapons.avalon.cooldown",
                    Math.max(1, (remaining + 19) / 20)));
            return InteractionResultHolder.m_19100_(stack);
        }

        // Layers are stored before onActivated runs because that call immediately spends them on
        // effects the player already has.
        int maximum = AvalonEffectHandler.maximumLayers(player);
        PlayerDataAccess.update(player, data -> data.setPurificationLayers(maximum), true);
        AvalonEffectHandler.onActivated(player);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11736_, SoundSource.PLAYERS, 1.0F, 1.0F);
        player.m_213846_(Component.m_237110_("message.fantasyweapons.avalon.activated", maximum));
        return InteractionResultHolder.m_19092_(stack, false);
    }

    /**
     * Does nothing at 0 layers, so a spent matrix never refills by itself, and does nothing at the
     * cap.
     */
    public static void restorePurificationLayer(Player player) {
        int layers = getPurificationLayers(player);
        int maximum = AvalonEffectHandler.maximumLayers(player);
        if (layers <= 0 || layers >= maximum) {
            return;
        }
        PlayerDataAccess.update(player, data -> data.setPurificationLayers(layers + 1), true);
    }

    /**
     * Returns false without any change when empty; spending the final layer, going from 1 to 0,
     * plays a second sound.
     */
    public static boolean consumePurificationLayer(Player player) {
        int layers = getPurificationLayers(player);
        if (layers <= 0) {
            return false;
        }

        PlayerDataAccess.update(player, data -> data.setPurificationLayers(layers - 1), true);
        player.m_20193_().m_5594_(null, player.m_20183_(), SoundEvents.f_12275_, SoundSource.PLAYERS, 1.0F, 1.0F);
        if (layers == 1) {
            player.m_20193_().m_5594_(null, player.m_20183_(), SoundEvents.f_11738_, SoundSource.PLAYERS, 1.0F, 1.0F);
        }
        return true;
    }

    /**
     * Missing player data counts as 0 layers.
     */
    public static int getPurificationLayers(Player player) {
        return PlayerDataAccess.get(player).map(data -> data.getPurificationLayers()).orElse(0);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        String text = Component.m_237115_("tooltip.fantasyweapons.avalon_purification_matrix.effect").getString();
        // The regex matches a literal backslash followed by n, so the translated text marks its
        // line breaks with that two-character sequence.
        for (String line : text.split("\\\\n")) {
            tooltip.add(Component.m_237113_(line));
        }
    }
}
