package com.example.mymod.kingarmor;

import com.example.mymod.Game;
import com.example.mymod.MyMod;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

/** Shared setup of the King's-armour and legion tests: a stone floor, players, mobs, each test at its own x. */
public final class KingWorld {
    /**
     * This holds static helpers only and is never instantiated.
     */
    private KingWorld() {
    }

    /**
     * This lays a 9x9 stone floor at y 63, from x0-4 to x0+4 and from z0-4 to z0+4. Tests use x
     * values far apart, so their floors and mobs never meet.
     */
    public static void floor(int x0, int z0) {
        ServerLevel level = Game.server().m_129783_();
        for (int x = -4; x <= 4; x++) for (int z = -4; z <= 4; z++)
            level.m_46597_(new BlockPos(x0 + x, 63, z0 + z), Blocks.f_50069_.m_49966_());
    }

    /** A fresh player standing on a floor at (x, 64, 0). */
    public static ServerPlayer player(String name, int x) {
        floor(x, 0);
        ServerPlayer player = Game.newPlayer(name);
        // The +0.5 centres the player on the block at y 64, just above the floor.
        player.m_6034_(x + 0.5, 64, 0.5);
        return player;
    }

    /** A fresh player at (x, 64, 0) wearing the full King's set. */
    public static ServerPlayer king(String name, int x) {
        ServerPlayer player = player(name, x);
        player.m_8061_(EquipmentSlot.HEAD, new ItemStack(MyMod.KINGS_CROWN.get()));
        player.m_8061_(EquipmentSlot.CHEST, new ItemStack(MyMod.KINGS_CHESTPLATE.get()));
        player.m_8061_(EquipmentSlot.LEGS, new ItemStack(MyMod.KINGS_LEGGINGS.get()));
        player.m_8061_(EquipmentSlot.FEET, new ItemStack(MyMod.KINGS_BOOTS.get()));
        return player;
    }

    /**
     * The entity is placed at y 64, one block above a floor's level, and added to the overworld.
     */
    public static <T extends LivingEntity> T spawn(EntityType<T> type, double x, double z) {
        ServerLevel level = Game.server().m_129783_();
        T entity = type.m_20615_(level);
        entity.m_6034_(x, 64, z);
        level.m_7967_(entity);
        return entity;
    }
}
