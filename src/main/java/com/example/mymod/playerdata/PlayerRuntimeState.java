/*
 * Clears the per-player runtime data held by eleven handlers, keyed by player UUID. It is called
 * on login, on logout and after a death clone, so in those cases each handler starts again from an
 * empty entry.
 */
package com.example.mymod.playerdata;

import com.example.mymod.Avalon.AvalonEffectHandler;
import com.example.mymod.EffectHandler.InterChestplateEffectHandler;
import com.example.mymod.EffectHandler.TravelerBootsEffectHandler;
import com.example.mymod.GoldenRush.GoldenRushDashHandler;
import com.example.mymod.GoldenRush.GoldenRushServerHandler;
import com.example.mymod.LilithTelescope.LilithTelescopeEffectHandler;
import com.example.mymod.Superlight.SuperlightBowHandler;
import com.example.mymod.armor.StarlightArmorHandler;
import com.example.mymod.celestial.CelestialDownfallHandler;
import com.example.mymod.charm.GuardianCharmHandler;
import com.example.mymod.event.StepHeightHandler;

import java.util.UUID;

/**
 * 集中清理按玩家保存的运行期状态，避免离开服务器后残留。
 */
public final class PlayerRuntimeState {
    private PlayerRuntimeState() {
    }

    /**
     * The calls run one after another with no error handling, so an exception in one handler
     * leaves the handlers after it uncleared. Any new handler that keeps per-player state needs a
     * call here.
     */
    public static void clear(UUID playerId) {
        AvalonEffectHandler.clearRuntimeData(playerId);
        GuardianCharmHandler.clearRuntimeData(playerId);
        StarlightArmorHandler.clearRuntimeData(playerId);
        StepHeightHandler.clearRuntimeData(playerId);
        TravelerBootsEffectHandler.clearRuntimeData(playerId);
        InterChestplateEffectHandler.clearRuntimeData(playerId);
        LilithTelescopeEffectHandler.clearRuntimeData(playerId);
        SuperlightBowHandler.clearRuntimeData(playerId);
        CelestialDownfallHandler.clearRuntimeData(playerId);
        GoldenRushServerHandler.clearRuntimeData(playerId);
        GoldenRushDashHandler.clearRuntimeData(playerId);
    }
}
