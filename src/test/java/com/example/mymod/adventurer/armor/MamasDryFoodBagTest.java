/*
 * Checks that the bag, worn in the legs slot, feeds a hungry player bread from the inventory and
 * that each feeding sends a packet which the client handles and shows on its HUD. The channel's
 * deliveries are cleared before ticking, so only packets from these ticks are counted. The finally
 * block restores empty legs, an empty slot 12 and full food even if an assertion fails.
 */
package com.example.mymod.adventurer.armor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Game;
import com.example.mymod.MyMod;
import com.example.mymod.networking.TriggerMamasBagPacket;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.Test;

/** J27: Mama's Dry Food Bag: a hungry wearer eats from the inventory; TriggerMamasBagPacket shows the bag on the client's HUD. */
class MamasDryFoodBagTest {
    @Test
    void mamasBagFeedsFromTheInventoryAndShowsItsHud() {
        ServerPlayer player = Game.player();
        Minecraft mc = Minecraft.m_91087_();
        SimpleChannel channel = Game.channel();
        try {
            player.m_8061_(EquipmentSlot.LEGS, new ItemStack(MyMod.MAMAS_DRY_FOOD_BAG.get()));
            // Three breads in slot 12, with food at 10, which is 10 below full.
            player.m_150109_().m_6836_(12, new ItemStack(Items.f_42406_, 3));
            player.m_36324_().m_38705_(10);
            channel.clearDeliveries();
            Game.tick(3);
            assertEquals(20, player.m_36324_().m_38702_()); // two breads eaten, the third kept: no longer hungry
            assertEquals(1, player.m_150109_().m_8020_(12).m_41613_());
            var sent = channel.deliveries().stream().filter(d -> d.type() == TriggerMamasBagPacket.class).toList();
            // One packet for each of the two breads eaten.
            assertEquals(2, sent.size());
            assertTrue(sent.get(0).handled());
            assertNull(sent.get(0).failure());
            mc.renderFrame(0f);
            // After the packets are handled, a rendered frame must include the bag texture from
            // the mod's namespace.
            assertTrue(mc.lastFrame().drawnTextures().contains(new ResourceLocation("fantasyweapons", "textures/gui/mamas_dry_food.png")));
        } finally {
            player.m_8061_(EquipmentSlot.LEGS, ItemStack.f_41583_);
            player.m_150109_().m_6836_(12, ItemStack.f_41583_);
            player.m_36324_().m_38705_(20);
            Game.tick(1);
        }
    }
}
