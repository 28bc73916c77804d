/*
 * Each server-side player tick, at the END phase, looks at the player's open menu. If it is a
 * crafting table or the inventory's 2×2 grid, it scans the grid slots for a stack whose tag has
 * the boolean "mymod:is_legacy_item" set to true. onPlayerTick chooses the slot range and
 * checkAndEjectLegacyItem does the scan. The first flagged stack found is copied back to the
 * player, its slot is emptied and a red chat message is sent.
 */
package com.example.mymod.event;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class PlayerCraftingMenu {

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // 仅在 END 阶段，且在服务端执行
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().m_5776_()) return;

        Player player = event.player;
        AbstractContainerMenu currentMenu = player.f_36096_;

        // 检查玩家是否打开了工作台或 2×2 合成栏（背包）
        if (currentMenu instanceof CraftingMenu) {
            // 工作台合成栏的实际格子索引为 1~9（0 是结果格）
            checkAndEjectLegacyItem(player, (CraftingMenu) currentMenu, 1, 9);
        } else if (currentMenu instanceof InventoryMenu) {
            // 2×2 背包合成栏的实际合成格子索引为 1~4（0 是结果格）
            checkAndEjectLegacyItem(player, (InventoryMenu) currentMenu, 1, 4);
        }
    }

    /**
     * 检查合成栏格子，若物品为神隐物品则立即弹出
     */
    private static void checkAndEjectLegacyItem(Player player, AbstractContainerMenu menu, int startIndex, int endIndex) {
        // Both bounds are inclusive, so the range 1..9 covers nine cells and 1..4 covers four, and
        // index 0 is never checked.
        for (int i = startIndex; i <= endIndex; i++) {
            // If the range end goes past the menu's slot list, the missing indices are skipped
            // instead of throwing.
            if (i < menu.f_38839_.size()) {
                Slot slot = menu.m_38853_(i);
                ItemStack stackInSlot = slot.m_7993_();

                // Emptiness and tag presence are checked before the tag is read, so untagged
                // stacks never reach the flag lookup; only a true flag triggers ejection.
                if (!stackInSlot.m_41619_() && stackInSlot.m_41782_() && stackInSlot.m_41783_().m_128471_("mymod:is_legacy_item")) {
                    // 弹出物品，尝试放回背包（背包满了掉落在地上）
                    player.m_150109_().m_150079_(stackInSlot.m_41777_());

                    // 清空该格子
                    slot.m_5852_(ItemStack.f_41583_);

                    // 发送聊天栏提示消息
                    player.m_213846_(Component.m_237115_("chat.fantasyweapons.legacy_cannot_craft")
                            .m_130940_(ChatFormatting.RED));
                    // At most one stack is ejected per tick, so any other flagged stacks are
                    // handled on later ticks, each with its own message.
                    break; // 检测到神隐物品后立即中断循环
                }
            }
        }
    }
}
