/*
 * Static helpers that decide a player's ascension state, find the YingJie item they carry, and
 * classify bosses. Ascension rests on holding one advancement, and sealing also needs the godform
 * check, so a sealed player is always an ascended one. Sealing then blocks both ability use and
 * attunements. inventoryStack scans the inventory only after heldStack finds nothing.
 */
package com.example.mymod.YingJie.ascension;

import com.example.mymod.Divine.GodformHandler;
import com.example.mymod.YingJie.AdvancementHelper;
import com.example.mymod.YingJie.YingJie;
import com.example.mymod.codex.concept.ConceptDeconstructionService;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.ElderGuardian;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class YingJieAscension {
    public static final String ENTRY_ID = "fantasyweapons:ying_jie";
    public static final String ASCENSION_ADVANCEMENT = "ascension_to_immortality";
    /**
     * Entity types carrying this data tag count as bosses in isBoss, next to the four fixed
     * classes.
     */
    public static final TagKey<EntityType<?>> BOSS_TYPES = TagKey.m_203882_(
            Registries.f_256939_, new ResourceLocation("fantasyweapons", "ying_jie_bosses"));

    private YingJieAscension() {
    }

    public static boolean isAscended(ServerPlayer player) {
        return AdvancementHelper.hasAdvancement(player, ASCENSION_ADVANCEMENT);
    }

    public static boolean isSealed(ServerPlayer player) {
        // Both checks must pass, so godform alone never seals a player who has not ascended.
        return isAscended(player) && GodformHandler.isGodified(player);
    }

    public static boolean canUseAbilities(ServerPlayer player) {
        // Ability use needs both of the player's own checks to pass, and also needs the player to
        // be neither sealed nor in an active Daluo state.
        return player.m_6084_() && !player.m_5833_() && !isSealed(player) && !YingJieAscensionManager.isDaluoActive(player);
    }

    /**
     * The attunement number is passed through unchanged to the concept service under this item's
     * entry id.
     */
    public static boolean hasAttunement(ServerPlayer player, int attunement) {
        return isAscended(player)
                && !isSealed(player)
                && ConceptDeconstructionService.active(player, ENTRY_ID, attunement);
    }

    /**
     * The two held slots are checked in a fixed order, so if both hold a YingJie the first slot's
     * stack is returned.
     */
    public static ItemStack heldStack(Player player) {
        if (player.m_21205_().m_41720_() instanceof YingJie) {
            return player.m_21205_();
        }
        if (player.m_21206_().m_41720_() instanceof YingJie) {
            return player.m_21206_();
        }
        // The empty stack stands for "none found", so callers test emptiness rather than null.
        return ItemStack.f_41583_;
    }

    public static ItemStack inventoryStack(Player player) {
        ItemStack held = heldStack(player);
        if (!held.m_41619_()) {
            return held;
        }
        // Returns the first matching stack in that list's order, and returns the live stack rather
        // than a copy.
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (stack.m_41720_() instanceof YingJie) {
                return stack;
            }
        }
        return ItemStack.f_41583_;
    }

    public static boolean isBoss(LivingEntity entity) {
        // The instanceof checks come first, and the tag lookup runs only for entities outside
        // those four classes.
        return entity instanceof WitherBoss
                || entity instanceof EnderDragon
                || entity instanceof Warden
                || entity instanceof ElderGuardian
                || entity.m_6095_().m_204039_(BOSS_TYPES);
    }
}
