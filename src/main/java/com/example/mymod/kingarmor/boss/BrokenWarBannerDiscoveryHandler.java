/*
 * Gives each player one broken ember war banner the first time they right-click, with the main
 * hand, a container whose saved tag names the bastion treasure loot table. A per-player flag in
 * PlayerData records the claim, and the updated data is synced after the item is handed out.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.MyMod;
import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class BrokenWarBannerDiscoveryHandler {
    private static final ResourceLocation BASTION_TREASURE = new ResourceLocation("minecraft", "chests/bastion_treasure");
    private BrokenWarBannerDiscoveryHandler() {}

    @SubscribeEvent
    public static void onOpenBastionTreasure(PlayerInteractEvent.RightClickBlock event) {
        // The main-hand check keeps one click from running the handler twice, once per hand; the
        // server check keeps the reward off the client.
        if (event.getHand() != InteractionHand.MAIN_HAND || !(event.getEntity() instanceof ServerPlayer player)) return;
        if (!(player.m_9236_().m_7702_(event.getPos()) instanceof RandomizableContainerBlockEntity container)) return;
        CompoundTag tag = container.m_187480_();
        // A missing or unparsable loot table entry gives a null or non-matching location, and the
        // equals check below then rejects it.
        ResourceLocation table = ResourceLocation.m_135820_(tag.m_128461_("LootTable"));
        if (!BASTION_TREASURE.equals(table)) return;

        PlayerData data = PlayerDataAccess.get(player).resolve().orElse(null);
        // Without attached player data nothing is given, so the banner cannot be claimed with no
        // record of the claim.
        if (data == null || data.hasClaimedBastionBanner()) return;
        // The flag is set before the item is given, so any later click in this session sees the
        // claim as already made.
        data.setBastionBannerClaimed(true);
        EmberThroneRewardService.giveSafely(player, new ItemStack((ItemLike) MyMod.BROKEN_EMBER_WAR_BANNER.get()));
        PlayerDataAccess.sync(player);
        // The event is not cancelled, so the container still opens normally after the reward.
        player.m_213846_(Component.m_237115_("message.fantasyweapons.broken_ember_war_banner.discovered"));
    }
}
