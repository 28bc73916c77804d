/*
 * On each player tick on the server, when the player's feet slot holds a DivineBoots item, this
 * speeds up plants and young animals around them. Every 100 ticks of the player's own counter it
 * visits every block in a cube of 10 blocks around the player: it grows crops, wets farmland and
 * grows sugar cane. Every 400 ticks it finds animals near the player and makes baby ones grow up.
 * No state is kept between calls, so each player runs on their own schedule.
 */
package com.example.mymod.Divine.DivineBoots;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.SugarCaneBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class DivineBootsGrowthHandler {

    @SubscribeEvent
    public static void onPlayerTickGrowth(TickEvent.PlayerTickEvent event) {
        Player player = event.player;

        // 仅当玩家装备神圣靴子时触发
        if (!(player.m_6844_(EquipmentSlot.FEET).m_41720_() instanceof DivineBoots)) return;

        Level level = player.m_20193_();
        // The growth calls below need a ServerLevel and its random source, so the client never
        // gets past this check.
        if (!(level instanceof ServerLevel serverLevel)) return; // 仅在服务器端处理

        // 定义作用半径（例如 10 格范围）
        int radius = 10;
        BlockPos playerPos = player.m_20183_();
        // This box is the player's own hitbox grown by 10 blocks on every side. Only the animal
        // search uses it, so that search reaches slightly past the block cube.
        AABB aabb = player.m_20191_().m_82400_(radius);

        // --- 每 5 秒执行一次植物生长 ---
        if (player.f_19797_ % 100 == 0) {
            // Both corners are included, so the cube is 21 blocks on a side, which is 9261
            // positions per run.
            for (BlockPos pos : BlockPos.m_121940_(playerPos.m_7918_(-radius, -radius, -radius), playerPos.m_7918_(radius, radius, radius))) {
                BlockState state = level.m_8055_(pos);
                Block block = state.m_60734_();

                // 处理农作物（如小麦、胡萝卜等）
                if (block instanceof CropBlock crops) {
                    // A crop only gets a growth tick when this check on its state fails, so fully
                    // grown crops are left alone.
                    if (!crops.m_52307_(state)) {
                        crops.m_213898_(state, serverLevel, pos, serverLevel.m_213780_());
                    }
                }

                // 处理耕地湿度
                if (block instanceof FarmBlock) {
                    int moisture = state.m_61143_(FarmBlock.f_53243_);
                    if (moisture < 7) {
                        // 7 is the highest value this property allows. Flag 3 updates neighbours
                        // and sends the change to clients.
                        level.m_7731_(pos, state.m_61124_(FarmBlock.f_53243_, 7), 3);
                    }
                }

                // 处理甘蔗生长
                if (block instanceof SugarCaneBlock sugarCane) {
                    // Sugar cane gets no check of its own here, so its own tick logic decides
                    // whether it can still grow.
                    sugarCane.m_213898_(state, serverLevel, pos, serverLevel.m_213780_());
                }
            }
        }

        // --- 每 20 秒执行一次幼年动物生长 ---
        if (player.f_19797_ % 400 == 0) {
            List<Animal> animals = level.m_45976_(Animal.class, aabb);
            for (Animal animal : animals) {
                if (animal.m_6162_()) {
                    // 在服务器端增加成长度，直接将其设为成年
                    int age = animal.m_146764_();
                    // A baby's age is negative, so setting it to 0 turns the animal into an adult
                    // at once.
                    if (age <= 0) {
                        animal.m_146762_(0); // 简单起见直接长大
                    }
                }
            }
        }
    }
}
