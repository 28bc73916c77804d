/*
 * Applies per-path Godform perks to players at the end of every tick. The path number is worked
 * out from advancements on the server and written into PlayerData when it changes; the client
 * reads it back from there. Flight speed is set on both sides. The knockback modifier and the full
 * hunger bar are applied only for ServerPlayer. Each perk is checked every tick, so leaving a path
 * or losing Godform drops the flight speed and the modifier on the next tick.
 */
package com.example.mymod.Divine;

import com.example.mymod.VoidWalker.VoidWalkerStateHandler;
import com.example.mymod.YingJie.AdvancementHelper;
import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class GodformStateHandler {

    /**
     * Fly speed forced whenever no other rule applies; this handler overwrites any other speed
     * every tick.
     */
    private static final float DEFAULT_FLY_SPEED = 0.05F;
    private static final float CELESTIAL_FLY_SPEED = 0.15F;

    /**
     * The fixed UUID lets handlePerfectBody find this modifier again and remove it; it adds 1.0 to
     * the attribute it is attached to.
     */
    private static final AttributeModifier PERFECT_KNOCKBACK_RESISTANCE = new AttributeModifier(
            UUID.fromString("123e4567-e89b-12d3-a654-426614174111"),
            "Perfect Body Knockback Immunity",
            1.0,
            AttributeModifier.Operation.ADDITION
    );

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Player player = event.player;

        boolean isGodified = GodformHandler.isGodified(player);
        int apotheosisPath = getApotheosisPath(player);
        if (player instanceof ServerPlayer) {
            // Writes to PlayerData only when the stored path differs, so an unchanged path costs
            // no update each tick.
            int synchronizedPath = PlayerDataAccess.get(player)
                    .map(PlayerData::getApotheosisPath)
                    .orElse(0);
            if (synchronizedPath != apotheosisPath) {
                PlayerDataAccess.update(player, data -> data.setApotheosisPath(apotheosisPath), true);
            }
        }
        boolean isVoidWalking = VoidWalkerStateHandler.isActive(player);

        handleFlyingSpeed(player, isGodified, apotheosisPath, isVoidWalking);

        if (player instanceof ServerPlayer serverPlayer) {
            handlePerfectBody(serverPlayer, isGodified, apotheosisPath);
            handleMotherNourishment(serverPlayer, isGodified, apotheosisPath);
        }
    }

    /**
     * Path codes: 1 watcher, 2 azure, 3 rejects, 4 divine, 0 none.
     */
    private static int getApotheosisPath(Player player) {
        // On the client, returns the PlayerData value that the server branch of onPlayerTick keeps
        // in step.
        if (player.m_9236_().m_5776_()) {
            return PlayerDataAccess.get(player).map(PlayerData::getApotheosisPath).orElse(0);
        }
        if (player instanceof ServerPlayer sp) {
            // Checked in this order and the first match wins, so a player holding both azure and
            // divine gets 2.
            if (AdvancementHelper.hasAdvancement(sp, "apotheosis_path_azure")) return 2;
            if (AdvancementHelper.hasAdvancement(sp, "apotheosis_path_rejects")) return 3;
            if (AdvancementHelper.hasAdvancement(sp, "apotheosis_path_divine")) return 4;
            if (AdvancementHelper.hasAdvancement(sp, "apotheosis_path_watcher")) return 1;
        }
        return 0;
    }

    private static void handleFlyingSpeed(Player player, boolean isGodified, int apotheosisPath, boolean isVoidWalking) {
        Abilities abilities = player.m_150110_();
        float targetSpeed = DEFAULT_FLY_SPEED;

        // Godified Azure takes priority over void walking; a godified player on another path falls
        // through to the void-walking check.
        if (isGodified && apotheosisPath == 2) {
            // 章境（Azure）加速
            targetSpeed = CELESTIAL_FLY_SPEED;
        } else if (isVoidWalking) {
            // For example, a multiplier of 2 gives 0.05 * 2 = 0.1.
            targetSpeed = DEFAULT_FLY_SPEED * VoidWalkerStateHandler.flightSpeedMultiplier(player);
        }

        // Exact float comparison. The speed is written, and on the server the abilities are
        // pushed, only when the value differs, not on every tick.
        if (abilities.m_35942_() != targetSpeed) {
            abilities.m_35943_(targetSpeed);
            if (player instanceof ServerPlayer sp) sp.m_6885_();
        }
    }

    private static void handlePerfectBody(ServerPlayer player, boolean isGodified, int apotheosisPath) {
        AttributeInstance kbAttribute = player.m_21051_(Attributes.f_22278_);
        if (kbAttribute == null) return;

        // Immunity only for godified players on path 3.
        boolean shouldHaveImmunity = isGodified && apotheosisPath == 3;
        boolean hasModifier = kbAttribute.m_22111_(PERFECT_KNOCKBACK_RESISTANCE.m_22209_()) != null;

        // Adds only when absent and removes only when present, so once the state is right each
        // tick does nothing and the modifier is never added twice.
        if (shouldHaveImmunity && !hasModifier) {
            kbAttribute.m_22118_(PERFECT_KNOCKBACK_RESISTANCE);
        } else if (!shouldHaveImmunity && hasModifier) {
            kbAttribute.m_22130_(PERFECT_KNOCKBACK_RESISTANCE);
        }
    }

    private static void handleMotherNourishment(ServerPlayer player, boolean isGodified, int apotheosisPath) {
        // Keeps food at 20 and saturation at 20.0 every tick on path 4; nothing restores earlier
        // values when the perk ends.
        if (isGodified && apotheosisPath == 4) {
            player.m_36324_().m_38705_(20);
            player.m_36324_().m_38717_(20.0F);
        }
    }
}
