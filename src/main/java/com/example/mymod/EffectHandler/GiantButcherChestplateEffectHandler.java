/*
 * Raises damage a player deals while wearing the Giant Butcher chestplate, but only against a
 * fixed list of large mobs. Those hits are multiplied by 1.5, and the four types in the boss
 * subset also get a flat +2 added after the multiply.
 */
package com.example.mymod.EffectHandler;

import com.example.mymod.MyMod;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.ElderGuardian;
import net.minecraft.world.entity.monster.Ravager;
import net.minecraft.world.entity.monster.ZombifiedPiglin;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class GiantButcherChestplateEffectHandler {
    private static final float DAMAGE_MULTIPLIER = 1.5f; // +50% 伤害
    private static final float BOSS_EXTRA_DAMAGE = 2.0f; // 对Boss补充+2

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        // Only hits credited to a player count; other sources leave the amount untouched.
        if (!(event.getSource().m_7639_() instanceof Player player)) return;

        // 检查是否穿戴胸甲
        if (player.m_150109_().m_36052_(2).m_41619_() ||
            player.m_150109_().m_36052_(2).m_41720_() != MyMod.GIANT_BUTCHER_CHESTPLATE.get()) return;

        LivingEntity target = event.getEntity();
        if (target == null) return;

        // 判断目标是巨型敌人 or Boss
        boolean isGiantEnemy = target instanceof IronGolem
                || target instanceof Warden
                || target instanceof ZombifiedPiglin
                || target instanceof Ravager
                || target instanceof WitherBoss
                || target instanceof EnderDragon
                || target instanceof ElderGuardian;

        // Targets outside the list return before any change, so ordinary mobs take normal damage.
        if (!isGiantEnemy) return;

        float originalDamage = event.getAmount();
        float newDamage = originalDamage * DAMAGE_MULTIPLIER;

        // 针对Boss的额外补助
        boolean isBoss = target instanceof Warden
                || target instanceof WitherBoss
                || target instanceof EnderDragon
                || target instanceof ElderGuardian;

        if (isBoss) {
            // Flat bonus added after scaling: 10 damage to a Warden gives 10 × 1.5 + 2 = 17, while
            // an IronGolem takes 15.
            newDamage += BOSS_EXTRA_DAMAGE;
        }

        event.setAmount(newDamage);
    }
}
