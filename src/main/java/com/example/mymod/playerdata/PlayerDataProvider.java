/*
 * Attaches one PlayerData instance to a player as a Forge capability and saves it with the player
 * by passing NBT straight to that instance. The LazyOptional that exposes it can be invalidated
 * and is rebuilt on the next lookup, so the same data object stays reachable after invalidate.
 */
package com.example.mymod.playerdata;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.util.LazyOptional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 玩家动态数据的 Capability 提供者：随玩家保存，重生时由 PlayerDataEvents 复制。
 */
public final class PlayerDataProvider implements ICapabilitySerializable<CompoundTag> {
    public static final Capability<PlayerData> CAPABILITY = CapabilityManager.get(new CapabilityToken<>() {});
    public static final ResourceLocation ID = new ResourceLocation("fantasyweapons", "player_data");

    private final PlayerData data = new PlayerData();
    private LazyOptional<PlayerData> optional = LazyOptional.of(() -> data);

    @Override
    public <T> @NotNull LazyOptional<T> getCapability(@NotNull Capability<T> cap, @Nullable Direction side) {
        // 死亡时能力被作废；克隆玩家前 reviveCaps() 之后需要重新提供数据
        if (!optional.isPresent()) {
            optional = LazyOptional.of(() -> data);
        }
        // orEmpty returns the data only when the requested capability is CAPABILITY; any other
        // capability gets an empty optional.
        return CAPABILITY.orEmpty(cap, optional);
    }

    @Override
    public CompoundTag serializeNBT() {
        return data.serializeNBT();
    }

    @Override
    public void deserializeNBT(CompoundTag tag) {
        data.deserializeNBT(tag);
    }

    public void invalidate() {
        // Only the wrapper is invalidated and data is kept, so the next getCapability call wraps
        // the same object again.
        optional.invalidate();
    }
}
