/*
 * Handles a player's one-time choice of a legacy item on the server. The client names an item. The
 * handler checks the sender, the world condition, a persistent already-chosen flag and a fixed
 * allow-list. It then gives one tagged stack of that item, sets the flag and sends a chat message.
 */
package com.example.mymod.networking;

import com.example.mymod.MyMod;

import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.registries.ForgeRegistries;

public class PlayerChoseLegacyPacket {

    /**
     * Key in the player's persistent data; once true, later choices are ignored.
     */
    private static final String HAS_CHOSEN_KEY = "mymod:has_chosen_legacy";
    /**
     * Only these six registry ids can be chosen; any other id sent by the client is ignored.
     */
    private static final Set<ResourceLocation> ALLOWED_LEGACY_ITEMS = Set.of(
            MyMod.PALADIN.getId(),
            MyMod.STASIS_CROWN.getId(),
            MyMod.THE_SILENCE.getId(),
            MyMod.Ochokochi.getId(),
            MyMod.SUPER_LIGHT.getId(),
            MyMod.YING_JIE.getId());
    private final ResourceLocation chosenItemRL;

    public PlayerChoseLegacyPacket(ResourceLocation chosenItemRL) {
        this.chosenItemRL = chosenItemRL;
    }

    public PlayerChoseLegacyPacket(FriendlyByteBuf buf) {
        this.chosenItemRL = buf.m_130281_();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130085_(chosenItemRL);
    }

    public boolean handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // 仅在极限模式世界中可以选择传承物品
            if (player == null || !player.m_9236_().m_6106_().m_5466_()) {
                return;
            }

            // Each early return leaves the flag unset, so a rejected request does not use up the
            // player's choice.
            if (player.getPersistentData().m_128471_(HAS_CHOSEN_KEY)) {
                return;
            }
            if (!ALLOWED_LEGACY_ITEMS.contains(chosenItemRL)) {
                return;
            }
            Item chosenItem = ForgeRegistries.ITEMS.getValue(chosenItemRL);

            if (chosenItem == null) {
                return;
            }

            ItemStack legacyStack = new ItemStack(chosenItem);
            // Marks the stack as a legacy item through its tag.
            legacyStack.m_41784_().m_128379_("mymod:is_legacy_item", true);


            // When m_36054_ returns false, the stack is passed to m_36176_ instead.
            if (!player.m_150109_().m_36054_(legacyStack)) {
                player.m_36176_(legacyStack, false);
            }

            // The flag is written only after the stack is handed over, so a later packet finds it
            // set and stops at the earlier check.
            player.getPersistentData().m_128379_(HAS_CHOSEN_KEY, true);

            player.m_213846_(Component.m_237110_("chat.fantasyweapons.legacy_chosen", chosenItem.m_41466_()));
        });
        context.setPacketHandled(true);
        return true;
    }
}
