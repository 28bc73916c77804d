/*
 * Applies White Ash's wearer effects from player ticks, interaction events and damage events, each
 * gated on the leggings being in the legs slot. Each server tick it refreshes a hidden status
 * effect, refills air, clears certain blocks around the player and may push nearby projectiles
 * away. It cancels interactions with animals, villagers and entities whose type name contains
 * camel, llama or horse unless the wearer is in godform. It also cancels two kinds of damage.
 */
package com.example.mymod.Divine.WhiteAsh;

import com.example.mymod.Divine.GodformHandler;
import com.example.mymod.trident.ThunderTridentEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class WhiteAshHandler {

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        Player player = event.player;

        // 第一道简易拦截 - 无论客户端还是服务端都要检查
        if (!(player.m_6844_(EquipmentSlot.LEGS).m_41720_() instanceof WhiteAsh)) {
            return;
        }

        // 只在服务端继续执行实体效果逻辑
        Level level = player.m_20193_();
        if (!(player.m_6844_(EquipmentSlot.LEGS).m_41720_() instanceof WhiteAsh)) {
            return;
        }
        // The level is a ServerLevel only on the logical server, so client ticks stop here and
        // blocks and projectiles are changed in one place.
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }

        applyPurity(player, serverLevel);
        repelProjectiles(player, serverLevel);
    }

    private static void applyPurity(Player player, Level level) {
        // Lasts 210 ticks at amplifier 0 with hidden particles; reapplied every tick, it never
        // runs out while worn and lapses about 210 ticks after removal.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19607_, 210, 0, false, false));
        // Air is reset to the maximum every tick, so the wearer never runs out of breath.
        player.m_20301_(player.m_6062_());

        BlockPos center = player.m_20183_();
        // Scans the 7x7x7 cube from -3 to +3 on each axis around the player's block, 343 positions
        // per tick, replacing each of the three listed block types with the default state of
        // Blocks.f_50016_.
        for (BlockPos pos : BlockPos.m_121940_(center.m_7918_(-3, -3, -3), center.m_7918_(3, 3, 3))) {
            Block b = level.m_8055_(pos).m_60734_();
            if (b == Blocks.f_50083_ || b == Blocks.f_49991_ || b == Blocks.f_50084_) {
                level.m_46597_(pos, Blocks.f_50016_.m_49966_());
            }
        }
    }

    private static void repelProjectiles(Player player, Level level) {
        // Collects every projectile whose box touches the player's bounding box grown by 3 blocks
        // on each side.
        List<net.minecraft.world.entity.projectile.Projectile> projectiles = level.m_45976_(
                net.minecraft.world.entity.projectile.Projectile.class,
                player.m_20191_().m_82400_(3.0)
        );

        for (net.minecraft.world.entity.projectile.Projectile proj : projectiles) {
            // The mod's thunder trident and the player's own projectiles are never pushed.
            if (proj instanceof ThunderTridentEntity || proj.m_19749_() == player) continue;
            // Each projectile rolls an independent 50% chance per tick, so one that stays in range
            // for three ticks escapes every roll only 12.5% of the time.
            if (level.m_213780_().m_188501_() < 0.5F) {
                // New velocity points from the player toward the projectile at speed 0.7: a
                // projectile 2 blocks due east gives (2,0,0), normalized to (1,0,0), scaled to
                // (0.7,0,0); the flag set below makes the changed motion reach clients.
                Vec3 reverse = proj.m_20182_().m_82546_(player.m_20182_()).m_82541_().m_82490_(0.7);
                proj.m_20256_(reverse);
                proj.f_19864_ = true;
            }
        }
    }

    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        denyInteractionIfWhiteAsh(event.getEntity(), event.getTarget(), event);
    }

    @SubscribeEvent
    public static void onEntityInteractSpecific(PlayerInteractEvent.EntityInteractSpecific event) {
        denyInteractionIfWhiteAsh(event.getEntity(), event.getTarget(), event);
    }

    /**
     * Shared by the general and position-specific interact events so both paths are blocked; only
     * players wearing the leggings outside godform are affected.
     */
    private static void denyInteractionIfWhiteAsh(Entity actor, Entity target, PlayerInteractEvent event) {
        if (!(actor instanceof Player player)) return;
        if (!(player.m_6844_(EquipmentSlot.LEGS).m_41720_() instanceof WhiteAsh)) return;
        // 神格化后，白灰对牲畜的限制解除
        if (GodformHandler.isGodified(player)) return;

        // Matches any Animal or Villager plus any entity whose type's string form contains camel,
        // llama or horse, which also catches such types that are not Animal subclasses; cancelling
        // stops the interaction.
        if (target instanceof Animal ||
                target instanceof Villager ||
                target.m_6095_().toString().contains("camel") ||
                target.m_6095_().toString().contains("llama") ||
                target.m_6095_().toString().contains("horse")) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (!(player.m_6844_(EquipmentSlot.LEGS).m_41720_() instanceof WhiteAsh)) return;
        // Sources are matched by message id: inWall and freeze are cancelled so they remove no
        // health, and every other source passes unchanged; unlike interaction, this holds with or
        // without godform.
        String damageId = event.getSource().m_19385_();
        if (damageId.equals("inWall") || damageId.equals("freeze")) {
            event.setCanceled(true);
        }
    }
}
