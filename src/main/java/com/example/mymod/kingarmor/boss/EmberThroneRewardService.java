/*
 * Grants the rewards for clearing the Ember Throne and runs its seal-priced reward shop. Victory
 * grants a seal, coins and experience, a dated crown on a first clear, and two chance rolls.
 * Purchases check the epilogue manager, availability and seal count before spending seals and
 * granting, then resend a shop snapshot. Every item goes through giveSafely, which tries the
 * inventory, then the loot warehouse, then the ender chest, and finally parks leftovers in
 * persistent player data that onLogin replays.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.LootToken.LootWarehouseData;
import com.example.mymod.MyMod;
import com.example.mymod.networking.EmberRewardShopSnapshotPacket;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;
import com.example.mymod.title.PlayerTitleService;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class EmberThroneRewardService {
    private static final double BONUS_CHANCE = 0.05D;
    private static final double VICTORY_DIRECT_DROP_CHANCE = 0.005D;
    private static final int FIRST_CLEAR_EXPERIENCE = 10_000;
    private static final int REPEAT_CLEAR_EXPERIENCE = 1_000;
    private static final int CLEAR_COIN_REWARD = 5;
    private static final String PENDING_REWARDS_KEY = "fantasyweapons:pending_ember_rewards";

    private EmberThroneRewardService() {
    }

    public static void openShop(ServerPlayer player) {
        openShop(player, "");
    }

    /**
     * Records the shopkeeper in the epilogue manager before sending, because the snapshot reads
     * that shopkeeper back; true asks the client to open the screen.
     */
    public static void openShop(ServerPlayer player, String shopkeeperName) {
        EmberThroneEpilogueManager.setActiveShopkeeper(player.m_20148_(), shopkeeperName);
        sendSnapshot(player, true);
    }

    /**
     * Checks run cheapest first and seals are spent before anything is granted. A failed
     * availability or cost check resends the snapshot so the client's view is corrected. An
     * unknown offer id, missing player data or a refusal from the epilogue manager returns
     * silently.
     */
    public static void purchase(ServerPlayer player, String offerId) {
        EmberRewardOffer offer = EmberRewardOffer.byId(offerId).orElse(null);
        PlayerData data = PlayerDataAccess.get(player).resolve().orElse(null);
        if (offer == null || data == null) {
            return;
        }
        if (!EmberThroneEpilogueManager.mayPurchase(player.m_20148_(), offer)) {
            return;
        }
        if (isUnavailable(data, offer)) {
            player.m_5661_(Component.m_237115_("message.fantasyweapons.ember_reward.already_claimed"), true);
            sendSnapshot(player, false);
            return;
        }
        if (countSeals(player) < offer.cost()) {
            player.m_5661_(Component.m_237110_("message.fantasyweapons.ember_reward.insufficient", offer.cost()), true);
            sendSnapshot(player, false);
            return;
        }
        // spendSeals recounts before taking anything, so a failure here leaves the inventory
        // unchanged.
        if (!spendSeals(player, offer.cost())) {
            return;
        }
        grantOffer(player, data, offer);
        EmberThroneEpilogueManager.onPurchase(player, offer);
        PlayerDataAccess.sync(player);
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12275_, SoundSource.PLAYERS, 0.7F, 1.18F);
        player.m_5661_(Component.m_237110_(
                "message.fantasyweapons.ember_reward.purchased",
                Component.m_237115_(offer.titleKey())).m_130940_(ChatFormatting.GOLD), false);
        sendSnapshot(player, false);
    }

    /**
     * Rewards are granted in a fixed order: one seal, the crown on a first clear only, five coins,
     * then 10,000 experience on a first clear or 1,000 otherwise. Finally come the two independent
     * chance rolls.
     */
    public static void grantVictoryRewards(ServerPlayer player, boolean firstClear, List<String> partyNames) {
        giveSafely(player, new ItemStack(MyMod.EMBER_THRONE_SEAL.get()));

        if (firstClear) {
            ItemStack crown = new ItemStack(MyMod.BROKEN_KINGS_CROWN.get());
            CompoundTag tag = crown.m_41784_();
            // The crown stores the clear date as an ISO string, for example 2024-05-01 style, plus
            // the party's size and its names joined with an ideographic comma.
            tag.m_128359_("EmberClearDate", LocalDate.now().toString());
            tag.m_128405_("EmberPartySize", partyNames.size());
            tag.m_128359_("EmberPartyNames", String.join("、", partyNames));
            giveSafely(player, crown);
        }

        giveSafely(player, new ItemStack(MyMod.OLD_KINGDOM_COIN.get(), CLEAR_COIN_REWARD));
        player.m_6756_(firstClear ? FIRST_CLEAR_EXPERIENCE : REPEAT_CLEAR_EXPERIENCE);
        // The random double lies in [0, 1), so values below 0.005 give a 0.5% chance of the extra
        // item.
        if (player.m_217043_().m_188500_() < VICTORY_DIRECT_DROP_CHANCE) {
            giveSafely(player, new ItemStack(MyMod.VICTORY.get()));
            player.m_213846_(Component.m_237115_("message.fantasyweapons.ember_reward.victory_bonus")
                    .m_130940_(ChatFormatting.DARK_RED));
        }
        rollBonus(player);
    }

    /**
     * Works on a copy so the caller's stack is never shrunk. Each fallback runs only when the
     * previous destination left something over. Empty stacks are ignored.
     */
    public static void giveSafely(ServerPlayer player, ItemStack stack) {
        if (stack.m_41619_()) {
            return;
        }
        ItemStack remainder = stack.m_41777_();
        // Inventory insertion shrinks the copy in place. Returning on either a true result or an
        // empty remainder covers both full and partial placement.
        if (player.m_150109_().m_36054_(remainder) || remainder.m_41619_()) {
            return;
        }
        LootWarehouseData warehouse = PlayerDataAccess.get(player)
                .resolve()
                .map(PlayerData::getLootWarehouse)
                .orElse(null);
        // When the warehouse exists it takes the whole remainder, so the later fallbacks run only
        // when player data cannot be resolved.
        if (warehouse != null) {
            warehouse.addArchived(remainder);
            PlayerDataAccess.sync(player);
            return;
        }
        // The ender chest hands back whatever it could not hold, and only that part is saved for
        // the next login.
        remainder = player.m_36327_().m_19173_(remainder);
        if (!remainder.m_41619_()) {
            storePending(player, remainder);
        }
    }

    /**
     * Pending rewards are replayed through giveSafely on each login, so anything that still fails
     * to fit is saved again by storePending.
     */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        CompoundTag forgeData = player.getPersistentData();
        CompoundTag persisted = forgeData.m_128469_("PlayerPersisted");
        ListTag pending = persisted.m_128437_(PENDING_REWARDS_KEY, 10);
        if (pending.isEmpty()) {
            return;
        }
        // The key is removed and the compound written back before replaying. Stacks re-stored
        // during the loop then land in a fresh list instead of being duplicated next to the old
        // entries.
        persisted.m_128473_(PENDING_REWARDS_KEY);
        forgeData.m_128365_("PlayerPersisted", persisted);
        for (int index = 0; index < pending.size(); index++) {
            giveSafely(player, ItemStack.m_41712_(pending.m_128728_(index)));
        }
    }

    /**
     * The compound is written back because reading a missing compound yields a detached empty tag.
     * Without the put, the first pending stack would be lost.
     */
    private static void storePending(ServerPlayer player, ItemStack stack) {
        CompoundTag forgeData = player.getPersistentData();
        CompoundTag persisted = forgeData.m_128469_("PlayerPersisted");
        ListTag pending = persisted.m_128437_(PENDING_REWARDS_KEY, 10);
        pending.add(stack.m_41739_(new CompoundTag()));
        persisted.m_128365_(PENDING_REWARDS_KEY, pending);
        forgeData.m_128365_("PlayerPersisted", persisted);
    }

    /**
     * Counts seals across every slot of the player's inventory container. This is the same slot
     * range spendSeals walks.
     */
    public static int countSeals(ServerPlayer player) {
        int total = 0;
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (stack.m_150930_(MyMod.EMBER_THRONE_SEAL.get())) {
                total += stack.m_41613_();
            }
        }
        return total;
    }

    /**
     * Takes seals from the lowest slots first. For example, 5 seals from stacks of 3 and 4 takes 3
     * and then 2. The inventory is then marked changed so the removal is saved and synced.
     */
    private static boolean spendSeals(ServerPlayer player, int amount) {
        if (countSeals(player) < amount) {
            return false;
        }
        int remaining = amount;
        for (int slot = 0; slot < player.m_150109_().m_6643_() && remaining > 0; slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (stack.m_150930_(MyMod.EMBER_THRONE_SEAL.get())) {
                int taken = Math.min(remaining, stack.m_41613_());
                stack.m_41774_(taken);
                remaining -= taken;
            }
        }
        player.m_150109_().m_6596_();
        return remaining == 0;
    }

    /**
     * Banners and stackable items can be granted again. The banner appearance and the lone king
     * proof set their claimed flags, and the title unlocks and refreshes titles with no item
     * given.
     */
    private static void grantOffer(ServerPlayer player, PlayerData data, EmberRewardOffer offer) {
        switch (offer) {
            case JINJUN_BANNER -> grantBanner(player, data, OldKingdomLegionKind.JINJUN);
            case YUESHEN_BANNER -> grantBanner(player, data, OldKingdomLegionKind.YUESHEN);
            case HUGUAN_BANNER -> grantBanner(player, data, OldKingdomLegionKind.HUGUAN);
            case BLAZING_SUN -> giveSafely(player, new ItemStack(MyMod.BLAZING_SUN.get()));
            case MOON_RITE -> giveSafely(player, new ItemStack(MyMod.MOON_RITE.get()));
            case SPIRIT_FOX -> giveSafely(player, new ItemStack(MyMod.SPIRIT_FOX.get()));
            case BANNER_APPEARANCE -> {
                data.setEmberBannerAppearanceClaimed(true);
                giveSafely(player, new ItemStack(MyMod.EMBER_BANNER_APPEARANCE.get()));
            }
            case TEMPERED_STEEL -> giveSafely(player, new ItemStack(MyMod.KINGDOM_TEMPERED_STEEL_PLATE.get(), 2));
            case ARMY_STANDARD -> giveSafely(player, new ItemStack(MyMod.ARMY_STANDARD.get()));
            case LONE_KING_PROOF -> {
                data.setLoneKingProofClaimed(true);
                giveSafely(player, new ItemStack(MyMod.LONE_KING_PROOF.get()));
            }
            case KING_SLAYER_TITLE -> {
                data.unlockKingSlayerTitle();
                PlayerTitleService.refresh(player, true);
            }
            case VICTORY -> giveSafely(player, new ItemStack(MyMod.VICTORY.get()));
        }
    }

    /**
     * The banner is unlocked in player data and also given as an item marked special by
     * LegionVictoryBannerItem.
     */
    private static void grantBanner(ServerPlayer player, PlayerData data, OldKingdomLegionKind kind) {
        data.unlockLegionVictoryBanner(kind.m_7912_());
        Item banner = switch (kind) {
            case JINJUN -> MyMod.JINJUN_VICTORY_BANNER.get();
            case YUESHEN -> MyMod.YUESHEN_VICTORY_BANNER.get();
            case HUGUAN -> MyMod.HUGUAN_VICTORY_BANNER.get();
        };
        ItemStack stack = LegionVictoryBannerItem.markSpecial(new ItemStack(banner));
        giveSafely(player, stack);
    }

    /**
     * Fires on 5% of victories. The pool always holds the three banners and the army standard,
     * plus the two one-time rewards while still available, so it has 4 to 6 entries. With all six
     * present, each is chosen with 1/6 odds.
     */
    private static void rollBonus(ServerPlayer player) {
        if (player.m_217043_().m_188500_() >= BONUS_CHANCE) {
            return;
        }
        PlayerData data = PlayerDataAccess.get(player).resolve().orElse(null);
        if (data == null) {
            return;
        }
        List<EmberRewardOffer> pool = new ArrayList<>(List.of(
                EmberRewardOffer.JINJUN_BANNER,
                EmberRewardOffer.YUESHEN_BANNER,
                EmberRewardOffer.HUGUAN_BANNER,
                EmberRewardOffer.ARMY_STANDARD));
        if (!isUnavailable(data, EmberRewardOffer.BANNER_APPEARANCE)) {
            pool.add(EmberRewardOffer.BANNER_APPEARANCE);
        }
        if (!isUnavailable(data, EmberRewardOffer.LONE_KING_PROOF)) {
            pool.add(EmberRewardOffer.LONE_KING_PROOF);
        }
        EmberRewardOffer reward = pool.get(player.m_217043_().m_188503_(pool.size()));
        grantOffer(player, data, reward);
        PlayerDataAccess.sync(player);
        player.m_213846_(Component.m_237110_(
                "message.fantasyweapons.ember_reward.bonus",
                Component.m_237115_(reward.titleKey())).m_130940_(ChatFormatting.LIGHT_PURPLE));
    }

    /**
     * Only the three one-time offers can become unavailable. Claiming them or unlocking them
     * through another route counts equally, and every other offer stays purchasable.
     */
    private static boolean isUnavailable(PlayerData data, EmberRewardOffer offer) {
        return switch (offer) {
            case BANNER_APPEARANCE -> data.hasClaimedEmberBannerAppearance() || data.isEmberBannerAppearanceUnlocked();
            case LONE_KING_PROOF -> data.hasClaimedLoneKingProof() || data.isLoneKingAuraUnlocked();
            case KING_SLAYER_TITLE -> data.isKingSlayerTitleUnlocked();
            default -> false;
        };
    }

    /**
     * When player data is missing, the unavailable set is empty and every offer is shown as
     * available. Purchases still fail in that case because purchase needs the data.
     */
    private static void sendSnapshot(ServerPlayer player, boolean openScreen) {
        PlayerData data = PlayerDataAccess.get(player).resolve().orElse(null);
        Set<String> unavailable = data == null
                ? Set.of()
                : Arrays.stream(EmberRewardOffer.values())
                .filter(offer -> isUnavailable(data, offer))
                .map(EmberRewardOffer::id)
                .collect(Collectors.toUnmodifiableSet());
        ModMessages.sendToPlayer(new EmberRewardShopSnapshotPacket(
                openScreen,
                countSeals(player),
                unavailable,
                EmberThroneEpilogueManager.activeShopkeeper(player.m_20148_())), player);
    }
}
