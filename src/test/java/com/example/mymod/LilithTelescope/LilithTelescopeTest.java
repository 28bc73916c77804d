/*
 * Checks the Lilith Telescope's effects and its chest rule on fresh server players. holder makes a
 * player at height 100 carrying a telescope in main inventory slot 5. Water is added by setting
 * the block at the player's feet and taken away by setting it back, with ticks run between the
 * checks so the effects can change. open shows a chest menu over a given 27-slot container, which
 * is what triggers the purge. Each test removes its players from the server at the end.
 */
package com.example.mymod.LilithTelescope;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Game;
import com.example.mymod.MyMod;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.network.NetworkHooks;
import org.junit.jupiter.api.Test;

/** J51: Lilith Telescope: first-pickup whisper, effects in water (locked: water breathing and night vision; unlocked: conduit power), chest purge. */
class LilithTelescopeTest {
    static ServerPlayer holder(String name, double x) {
        ServerPlayer p = Game.newPlayer(name);
        p.m_6034_(x, 100, 0.5);
        // Slot 5 is read back later, both for the FirstObtained tag and to see that the carried
        // telescope survives a purge.
        p.m_150109_().f_35974_.set(5, new ItemStack(MyMod.LILITH_TELESCOPE.get()));
        return p;
    }

    @Test
    void lockedTelescopeGivesWaterEffectsThatEndOnLeavingWater() {
        ServerPlayer p = holder("lilith-water", 9000.5);
        ServerLevel level = p.m_284548_();
        // The feet position is taken once; the player never moves, so the same block is filled and
        // later cleared.
        BlockPos feet = p.m_20183_();
        Game.tick(1);
        // One tick after gaining the telescope, the player has been sent the whisper and the stack
        // is marked FirstObtained.
        assertTrue(p.getReceivedMessages().stream().anyMatch(m -> m.getString().startsWith("你聽見浪潮聲")), "the first-pickup whisper");
        assertTrue(p.m_150109_().f_35974_.get(5).m_41783_().m_128471_("FirstObtained"));

        level.m_46597_(feet, Blocks.f_49990_.m_49966_());
        // 40 ticks is 2 seconds at 20 ticks per second, under the 3 seconds; the next 30 ticks
        // bring the total to 70, past the 60 needed.
        Game.tick(40);
        assertFalse(p.m_21023_(MobEffects.f_19608_), "not before three seconds in water");
        Game.tick(30);
        assertTrue(p.m_21023_(MobEffects.f_19608_) && p.m_21023_(MobEffects.f_19611_));
        // The locked telescope does not give the effect that the unlocked one gives.
        assertFalse(p.m_21023_(MobEffects.f_19592_));

        level.m_46597_(feet, Blocks.f_50016_.m_49966_());
        // One tick out of the water removes both effects.
        Game.tick(1);
        assertFalse(p.m_21023_(MobEffects.f_19608_) || p.m_21023_(MobEffects.f_19611_), "out of the water, the effects go");
        Game.server().m_6846_().m_11286_(p);
    }

    @Test
    void unlockedTelescopeGivesConduitPowerInWater() {
        ServerPlayer p = holder("lilith-unlocked", 9100.5);
        // TelescopeAchieved in the player's persistent data marks the telescope as unlocked.
        p.getPersistentData().m_128379_("TelescopeAchieved", true);
        BlockPos feet = p.m_20183_();
        p.m_284548_().m_46597_(feet, Blocks.f_49990_.m_49966_());
        // Two ticks are enough here, so the unlocked effect has no three-second wait, and the
        // locked effects are not given with it.
        Game.tick(2);
        assertTrue(p.m_21023_(MobEffects.f_19592_));
        assertFalse(p.m_21023_(MobEffects.f_19608_));
        p.m_284548_().m_46597_(feet, Blocks.f_50016_.m_49966_());
        Game.tick(1);
        assertFalse(p.m_21023_(MobEffects.f_19592_));
        Game.server().m_6846_().m_11286_(p);
    }

    @Test
    void openingAChestPurgesTelescopesFromIt() {
        ServerPlayer p = holder("lilith-chest", 9200.5);
        SimpleContainer chest = new SimpleContainer(27);
        chest.m_6836_(3, new ItemStack(MyMod.LILITH_TELESCOPE.get()));
        chest.m_6836_(4, new ItemStack(MyMod.SUPER_LIGHT.get()));
        ServerPlayer other = Game.newPlayer("lilith-chest-other");
        // The other player holds no telescope, so a first opening that leaves slot 3 filled shows
        // that the purge depends on who opens the chest.
        open(other, chest);
        assertFalse(chest.m_8020_(3).m_41619_(), "only a telescope's holder purges");
        open(p, chest);
        assertTrue(chest.m_8020_(3).m_41619_(), "the telescope in the chest is gone");
        assertFalse(chest.m_8020_(4).m_41619_(), "other loot stays");
        assertTrue(p.m_150109_().f_35974_.get(5).m_150930_(MyMod.LILITH_TELESCOPE.get()), "the carried one stays");
        Game.server().m_6846_().m_11286_(p);
        Game.server().m_6846_().m_11286_(other);
    }

    /**
     * Opens a 3-row chest menu (3 × 9 = 27 slots) backed by the given container instead of a
     * block.
     */
    static void open(ServerPlayer p, SimpleContainer chest) {
        NetworkHooks.openScreen(p, new MenuProvider() {
            public Component m_5446_() {
                return Component.m_237113_("Chest");
            }

            public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
                return new ChestMenu(MenuType.f_39959_, id, inventory, chest, 3);
            }
        });
    }
}
