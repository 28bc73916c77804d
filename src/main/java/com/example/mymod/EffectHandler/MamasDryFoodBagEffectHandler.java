/*
 * At the end of each server player tick, if the Mama's Dry Food Bag is worn in armor slot 1 and
 * food is below 18, consumes one item from the first matching stack in the inventory list. That
 * stack shrinks by 1, its nutrition and saturation are added to the player's food data, and a
 * TriggerMamasBagPacket is sent to that player.
 */
package com.example.mymod.EffectHandler;

import com.example.mymod.MyMod;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.TriggerMamasBagPacket;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class MamasDryFoodBagEffectHandler {
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // The cast to ServerPlayer below depends on this return having dropped client-side levels.
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().m_5776_()) return;

        ServerPlayer player = (ServerPlayer) event.player;
        ItemStack legs = player.m_150109_().m_36052_(1);

        if (!legs.m_41619_() && legs.m_41720_() == MyMod.MAMAS_DRY_FOOD_BAG.get()) {
            int foodLevel = player.m_36324_().m_38702_();
            // One item is eaten per tick, so this repeats each tick until food reaches 18 or no
            // matching food is left.
            if (foodLevel < 18) {
                // 只处理找到的第一个可用食物
                for (ItemStack stack : player.m_150109_().f_35974_) {
                    if (!stack.m_41619_() && isValidFood(stack)) {
                        FoodProperties foodProps = stack.m_41720_().getFoodProperties(stack, null);
                        if (foodProps != null) {
                            // The stack is shrunk before the food is applied, in place on the
                            // stack from the inventory list.
                            stack.m_41774_(1);
                            player.m_36324_().m_38707_(foodProps.m_38744_(), foodProps.m_38745_());
                            ModMessages .sendToPlayer(new TriggerMamasBagPacket(), player);
                        }
                        // The loop stops at the first match even when it has no food properties,
                        // so later stacks are not tried that tick.
                        break;
                    }
                }
            }
        }
    }

    /**
     * Only these four item types count; any other food in the inventory is ignored.
     */
    private static boolean isValidFood(ItemStack stack) {
        return stack.m_41720_() == Items.f_42406_ ||
                stack.m_41720_() == Items.f_42580_ ||
                stack.m_41720_() == Items.f_42486_ ||
                stack.m_41720_() == Items.f_42659_;
    }
}
