package com.example.mymod.LilithTelescope;

import com.example.mymod.MyMod;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid="fantasyweapons", bus=Mod.EventBusSubscriber.Bus.FORGE)
public class LilithTelescopeCleanupHandler {

    @SubscribeEvent
    public static void onContainerOpen(PlayerContainerEvent.Open event) {
        Player player = event.getEntity();
        if (player.m_9236_().f_46443_) return;  // 只在 server 端跑

        // 1. 只处理 ChestMenu 类型的容器
        if (!(event.getContainer() instanceof ChestMenu)) return;

        // 2. 检查玩家背包里是否有“利莉丝望远镜”
        boolean hasScope = player.m_150109_().f_35974_.stream()
                .anyMatch(stack -> stack.m_150930_(MyMod.LILITH_TELESCOPE.get()));
        if (!hasScope) return;

        // 3. 此时箱子打开时，把所有箱子槽位里出现的“利莉丝望远镜”都撤掉
        //    因为 ChestMenu 的 Slot 列表里，container 不是 player 的 Inventory，就是箱子本身
        // 先找到玩家自身的 Inventory，用于排除
        Container playerInv = player.m_150109_();  // 这是 Inventory 类型，本质也是 Container

        // 遍历所有槽位，选出 container != playerInv 的那些槽位（== 箱子槽位）
        for (Slot slot : event.getContainer().f_38839_) {
            if (slot.f_40218_ == playerInv) continue;  // slot.container 是玩家包包，跳过
            // 只要这个槽里的物品是 LILITH_TELESCOPE，就把它清空
            if (slot.m_7993_().m_150930_(MyMod.LILITH_TELESCOPE.get())) {
                slot.m_5852_(ItemStack.f_41583_);
            }
        }
    }
}
