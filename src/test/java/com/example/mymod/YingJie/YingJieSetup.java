package com.example.mymod.YingJie;

import com.example.mymod.MyMod;
import com.example.mymod.playerdata.PlayerDataAccess;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.item.ItemStack;

/** Shared setup of the Ying Jie / Celestial Rift tests: ascension, attunements, the weapon, a hostile target. */
public final class YingJieSetup {
    private YingJieSetup() {
    }

    /** Completes the tribulation's advancement the way FeishengJieHandler awards it. */
    public static void ascend(ServerPlayer player) {
        AdvancementHelper.awardAdvancement(player, "ascension_to_immortality");
    }

    /** Unlocks and enables the given attunement levels of a concept entry (what fusing at the Codex leaves behind). */
    public static void attune(ServerPlayer player, String entryId, int... levels) {
        // With no levels given, max is 0, so nothing is disabled and the entry's attunement level
        // becomes 0.
        int max = java.util.Arrays.stream(levels).max().orElse(0);
        PlayerDataAccess.update(player, data -> {
            data.setConceptAttunementLevel(entryId, max);
            // Every level up to the highest is disabled first, so only the listed ones end up
            // enabled; levels 1 and 3 leave level 2 off.
            for (int level = 1; level <= max; level++) {
                data.setConceptAttunementEnabled(entryId, level, false);
            }
            for (int level : levels) {
                data.setConceptAttunementEnabled(entryId, level, true);
            }
        }, true);
    }

    /** Puts a Ying Jie holding the given dao body layers into the player's main hand. */
    public static ItemStack holdYingJie(ServerPlayer player, int layers) {
        ItemStack stack = new ItemStack(MyMod.YING_JIE.get());
        YingJieHelper.setDaoBodyLayers(stack, layers);
        player.m_21008_(InteractionHand.MAIN_HAND, stack);
        return stack;
    }

    /** A skeleton standing the given distance in front of a player who looks along +Z (yaw 0). */
    public static Skeleton skeletonAhead(ServerPlayer player, double distance) {
        // Both angles are zeroed before placing the skeleton, which is what makes +Z the direction
        // ahead.
        player.m_146922_(0.0F);
        player.m_146926_(0.0F);
        Skeleton skeleton = EntityType.f_20524_.m_20615_(player.m_284548_());
        // Only z is offset, so the skeleton stands level with the player and straight in front.
        skeleton.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_() + distance);
        player.m_284548_().m_7967_(skeleton);
        return skeleton;
    }
}
