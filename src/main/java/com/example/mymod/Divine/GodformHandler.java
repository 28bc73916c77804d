/*
 * Keeps a player's godified flag in player data in line with whether all four divine armor pieces
 * are worn, and while the flag is set it heals the player over time and cuts incoming damage. Worn
 * divine pieces get the "Unbreakable" tag plus a marker that records the tag's earlier state. The
 * marker lets the tag be undone when the set is broken, a piece is unequipped or tossed, or a
 * piece is left in a foreign container, without clearing unbreakability the stack already had.
 * Login, respawn and armor changes all go through refreshGodformState, the only place here that
 * writes the flag.
 */
package com.example.mymod.Divine;

import com.example.mymod.Divine.Azure.AzureCommandChestplate;
import com.example.mymod.Divine.DivineBoots.DivineBoots;
import com.example.mymod.Divine.WhiteAsh.WhiteAsh;
import com.example.mymod.Divine.watcherhelmet.WatcherHelmet;
import com.example.mymod.ModDamageSources;
import com.example.mymod.YingJie.ascension.YingJieAscension;
import com.example.mymod.YingJie.ascension.YingJieDamage;
import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingEquipmentChangeEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class GodformHandler {

    /**
     * Marks stacks whose Unbreakable tag was set by godform; removal only touches stacks that
     * carry this marker.
     */
    private static final String GODFORM_UNBREAKABLE_KEY = "mymod:godform_unbreakable";
    /**
     * Holds whether the stack was already Unbreakable before godform, so that removal can restore
     * that state.
     */
    private static final String PREVIOUS_UNBREAKABLE_KEY = "mymod:godform_previous_unbreakable";

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Running only in the END phase makes this fire once per tick, and the heal timer below
        // counts those ticks.
        if (event.phase != TickEvent.Phase.END) return;
        Player player = event.player;

        if (player.m_9236_().f_46443_ || !isGodified(player)) return;

        // Healing needs both the stored flag and the full set worn on this tick.
        if (hasDivineSet(player)) {
            applyGodmodeEffects(player);
        }
    }

    @SubscribeEvent
    public static void onEquipmentChange(LivingEquipmentChangeEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;

        if (event.getSlot().m_20743_() != EquipmentSlot.Type.ARMOR) return;

        // The stack leaving the slot is stripped first, on either side, and the refresh then
        // re-marks whichever divine pieces are still worn.
        removeGodformUnbreakable(event.getFrom());

        if (!player.m_9236_().f_46443_) {
            refreshGodformState(player);
        }
    }

    @SubscribeEvent
    public static void onItemToss(ItemTossEvent event) {
        removeGodformUnbreakable(event.getEntity().m_32055_());
    }

    @SubscribeEvent
    public static void onContainerClose(PlayerContainerEvent.Close event) {
        Player player = event.getEntity();
        if (player.m_9236_().f_46443_) return;
        for (Slot slot : event.getContainer().f_38839_) {
            // Only slots backed by a different inventory are stripped, so a divine piece stored in
            // a chest loses godform unbreakability while the player's own items are left to
            // refresh.
            if (slot.f_40218_ != player.m_150109_()) {
                removeGodformUnbreakable(slot.m_7993_());
            }
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        refreshGodformState(event.getEntity());
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        refreshGodformState(event.getEntity());
    }

    public static boolean isGodified(Player player) {
        // With no player data present, the player counts as not godified.
        return PlayerDataAccess.get(player).map(PlayerData::isGodified).orElse(false);
    }

    public static boolean hasDivineSet(Player player) {
        // Each armor slot must hold its matching type, so any one missing or swapped piece fails
        // the check.
        return player.m_6844_(EquipmentSlot.HEAD).m_41720_() instanceof WatcherHelmet &&
               player.m_6844_(EquipmentSlot.CHEST).m_41720_() instanceof AzureCommandChestplate &&
               player.m_6844_(EquipmentSlot.LEGS).m_41720_() instanceof WhiteAsh &&
               player.m_6844_(EquipmentSlot.FEET).m_41720_() instanceof DivineBoots;
    }

    public static void refreshGodformState(Player player) {
        if (player.m_9236_().f_46443_) {
            return;
        }

        boolean fullSet = hasDivineSet(player);
        // The flag is written only when it differs, so repeated refreshes with the same armor
        // leave the data untouched.
        if (fullSet != isGodified(player)) {
            PlayerDataAccess.update(player, data -> data.setGodified(fullSet), true);
        }

        if (fullSet) {
            applyGodformUnbreakable(player);
        } else {
            // The whole inventory is scanned rather than just the armor slots, because a marked
            // piece may have been moved elsewhere before the set broke.
            clearGodformUnbreakable(player);
        }
    }

    private static void applyGodformUnbreakable(Player player) {
        makeGodformUnbreakable(player.m_6844_(EquipmentSlot.HEAD));
        makeGodformUnbreakable(player.m_6844_(EquipmentSlot.CHEST));
        makeGodformUnbreakable(player.m_6844_(EquipmentSlot.LEGS));
        makeGodformUnbreakable(player.m_6844_(EquipmentSlot.FEET));
    }

    private static void makeGodformUnbreakable(ItemStack stack) {
        if (!isDivineArmor(stack)) return;
        // 元の Unbreakable 状態を一度だけ記録する
        if (!stack.m_41784_().m_128471_(GODFORM_UNBREAKABLE_KEY)) {
            boolean wasUnbreakable = stack.m_41784_().m_128471_("Unbreakable");
            stack.m_41784_().m_128379_(PREVIOUS_UNBREAKABLE_KEY, wasUnbreakable);
            stack.m_41784_().m_128379_(GODFORM_UNBREAKABLE_KEY, true);
        }
        stack.m_41784_().m_128379_("Unbreakable", true);
    }

    private static void clearGodformUnbreakable(Player player) {
        for (ItemStack stack : player.m_150109_().f_35974_) {
            removeGodformUnbreakable(stack);
        }
        for (ItemStack stack : player.m_150109_().f_35975_) {
            removeGodformUnbreakable(stack);
        }
        for (ItemStack stack : player.m_150109_().f_35976_) {
            removeGodformUnbreakable(stack);
        }
    }

    private static void removeGodformUnbreakable(ItemStack stack) {
        // Empty stacks and stacks without a tag cannot carry the marker.
        if (stack.m_41619_() || !stack.m_41782_()) return;
        if (!stack.m_41784_().m_128471_(GODFORM_UNBREAKABLE_KEY)) return;

        boolean wasUnbreakable = stack.m_41784_().m_128471_(PREVIOUS_UNBREAKABLE_KEY);
        // For example, a stack that was already Unbreakable keeps that tag, one that was not has
        // it removed, and both lose the two markers.
        if (!wasUnbreakable) {
            stack.m_41784_().m_128473_("Unbreakable");
        }
        stack.m_41784_().m_128473_(GODFORM_UNBREAKABLE_KEY);
        stack.m_41784_().m_128473_(PREVIOUS_UNBREAKABLE_KEY);
    }

    private static boolean isDivineArmor(ItemStack stack) {
        return stack.m_41720_() instanceof WatcherHelmet ||
               stack.m_41720_() instanceof AzureCommandChestplate ||
               stack.m_41720_() instanceof WhiteAsh ||
               stack.m_41720_() instanceof DivineBoots;
    }

    public static void applyGodmodeEffects(Player player) {
        // At full health the timer is reset, so the next heal comes a full 20 ticks after damage
        // is taken.
        if (player.m_21223_() < player.m_21233_()) {
            int timer = PlayerDataAccess.get(player).map(PlayerData::getGodformHealTimer).orElse(0) + 1;
            // For example, a stored timer of 19 becomes 20 on this tick, which heals 2.0 and
            // resets the timer to 0.
            if (timer >= 20) {
                player.m_5634_(2.0F);
                timer = 0;
            }
            int updatedTimer = timer;
            PlayerDataAccess.update(player, data -> data.setGodformHealTimer(updatedTimer), false);
        } else {
            PlayerDataAccess.update(player, data -> data.setGodformHealTimer(0), false);
        }
    }

    /**
     * 神化状態（godified）において受けるダメージを20%に軽減し、最大5に制限します。
     */
    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (!isGodified(player)) return;
        // Suppressed players and CELESTIAL_JUDGMENT damage skip all reduction and take the full
        // amount.
        if (GodformSuppressionHandler.isSuppressed(player)) return;
        if (event.getSource().m_276093_(ModDamageSources.CELESTIAL_JUDGMENT)) return;

        float raw = event.getAmount();

        // 調律1を持つプレイヤーからの YingJie ダメージは60%を適用
        if (YingJieDamage.isYingJie(event.getSource())
                && event.getSource().m_7639_() instanceof ServerPlayer attacker
                && YingJieAscension.hasAttunement(attacker, 1)) {
            event.setAmount(raw * 0.6f);
            // Returning here skips the cap, so 30 such damage lands as 18 rather than 5.
            return;
        }

        // ダメージ軽減
        float reduced = raw * 0.2f; // 20%に減少
        // For example, 10 becomes 2, while 40 becomes 8 and is then capped to 5; the cap only
        // matters for raw damage above 25.
        reduced = Math.min(reduced, 5.0f); // 最大ダメージを5に制限

        event.setAmount(reduced);
    }
}
