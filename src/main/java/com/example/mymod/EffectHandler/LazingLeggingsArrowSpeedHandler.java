/*
 * When an arrow shot by a player wearing Lazing Leggings enters a server level, this speeds it up
 * by 30% and turns its yaw and pitch to match the new motion. It tags the arrow's persistent data
 * so the boost is applied once.
 */
package com.example.mymod.EffectHandler;

import com.example.mymod.MyMod;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class LazingLeggingsArrowSpeedHandler {
    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        Entity entity = event.getEntity();
        // The tag check stops a second boost if the same arrow joins a level again.
        if (entity instanceof AbstractArrow arrow && event.getLevel() instanceof ServerLevel
                && !arrow.getPersistentData().m_128471_("fantasyweapons_lazing_boosted")) {
            Entity shooter = arrow.m_19749_();
            if (shooter instanceof Player player) {
                // 腿部护甲槽ID为1
                if (!player.m_150109_().m_36052_(1).m_41619_()
                        && player.m_150109_().m_36052_(1).m_41720_() == MyMod.LAZING_LEGGINGS.get()) {

                    // 读取箭的初始速度向量
                    Vec3 originalMotion = arrow.m_20184_();
                    double speed = originalMotion.m_82553_();

                    // 提升原速度 30%
                    Vec3 newMotion = originalMotion.m_82541_().m_82490_(speed * 1.3);

                    // 更新 deltaMovement
                    arrow.m_20256_(newMotion);
                    arrow.getPersistentData().m_128379_("fantasyweapons_lazing_boosted", true);

                    // 同步箭的朝向
                    float newYaw = (float) (Mth.m_14136_(newMotion.f_82479_, newMotion.f_82481_) * (180/Math.PI));
                    float horizontalSpeed = (float) Math.sqrt(newMotion.f_82479_ * newMotion.f_82479_ + newMotion.f_82481_ * newMotion.f_82481_);
                    float newPitch = (float) (Mth.m_14136_(newMotion.f_82480_, horizontalSpeed) * (180/Math.PI));

                    arrow.m_146922_(newYaw);
                    arrow.m_146926_(newPitch);
                }
            }
        }
    }
}
