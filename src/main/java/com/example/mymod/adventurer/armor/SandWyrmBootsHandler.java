/*
 * Grants a speed bonus to a player wearing the Sand Wyrm boots while the m_20096_ check holds and
 * the player stands on one of three block kinds, re-checked on every server-side player tick.
 * onPlayerTick folds these tests into one flag and hands it to updateSpeedModifier, which adds or
 * removes a single modifier, so the only state is the modifier on the player's attribute.
 */
package com.example.mymod.adventurer.armor;

import com.example.mymod.MyMod;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SandWyrmBootsHandler {
    /**
     * The fixed UUID lets each tick find the modifier already applied and remove it later; a fresh
     * UUID per call would stack a new bonus every tick.
     */
    private static final UUID SPEED_MODIFIER_ID = UUID.fromString("f17f1bd3-79e3-46e0-b54e-117d8fcfe87e");
    /**
     * Applied with MULTIPLY_TOTAL, so a total of 0.1 becomes 0.1 × 1.3 = 0.13.
     */
    private static final double SPEED_BONUS = 0.3D;

    private SandWyrmBootsHandler() {}

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase == TickEvent.Phase.END && !event.player.m_9236_().f_46443_) {
            Player player = event.player;
            boolean enabled = player.m_6844_(EquipmentSlot.FEET).m_150930_((Item)MyMod.SAND_WYRM_BOOTS.get())
                    && player.m_20096_()
                    && isSandGround(player);
            updateSpeedModifier(player, enabled);
        }
    }

    private static boolean isSandGround(Player player) {
        // Sample the block just below the player's feet
        BlockPos groundPos = BlockPos.m_274561_(player.m_20185_(), player.m_20191_().f_82289_ - 0.01D, player.m_20189_());
        BlockState ground = player.m_9236_().m_8055_(groundPos);
        // Any one of the three Blocks entries counts; any other block ends the bonus on the next
        // tick.
        return ground.m_60713_(Blocks.f_49992_) || ground.m_60713_(Blocks.f_49993_) || ground.m_60713_(Blocks.f_50135_);
    }

    private static void updateSpeedModifier(Player player, boolean enabled) {
        AttributeInstance speed = player.m_21051_(Attributes.f_22279_);
        if (speed == null) {
            return;
        }

        AttributeModifier current = speed.m_22111_(SPEED_MODIFIER_ID);
        // Adding only when absent and removing only when present keeps this idempotent, so calling
        // it every tick neither stacks nor churns the modifier.
        if (enabled && current == null) {
            speed.m_22118_(new AttributeModifier(SPEED_MODIFIER_ID, "Sand Wyrm terrain speed", SPEED_BONUS, AttributeModifier.Operation.MULTIPLY_TOTAL));
        } else if (!enabled && current != null) {
            speed.m_22120_(SPEED_MODIFIER_ID);
        }
    }
}
