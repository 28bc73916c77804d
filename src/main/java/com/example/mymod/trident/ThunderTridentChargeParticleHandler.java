/*
 * Each client tick while the local player charges a thunder trident, spawns particles around the
 * player's feet. Particles start after 10 ticks of charge. Their count, spread radius and type
 * scale with progress toward the same 40 or 100 tick threshold the throw uses.
 */
package com.example.mymod.trident;

import com.example.mymod.Divine.GodformHandler;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public class ThunderTridentChargeParticleHandler {

    /**
     * Below 10 ticks of charge no particles appear, so brief uses show nothing.
     */
    private static final int MIN_CHARGE_TICKS = 10;

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            return;
        }

        if (mc.f_91074_.m_6117_()) {
            ItemStack stack = mc.f_91074_.m_21211_();
            if (stack.m_41720_() instanceof ThunderTrident) {
                int useDuration = stack.m_41720_().m_8105_(stack);
                int remaining = mc.f_91074_.m_21212_();
                int chargeTicks = useDuration - remaining;

                if (chargeTicks >= MIN_CHARGE_TICKS) {
                    boolean isGodified = GodformHandler.isGodified(mc.f_91074_);
                    int requiredChargeTime = isGodified ? 40 : 100;
                    // Progress is clamped to 0..1, e.g. 20 ticks in godform gives 20/40 = 0.5, and
                    // 150 ticks outside godform caps at 1.0.
                    float chargeProgress = Mth.m_14036_((float) chargeTicks / requiredChargeTime, 0.0F, 1.0F);

                    // At progress 0.5 this gives (int)3.5 = 3 particles and a 3.25-block radius.
                    int particleCount = (int) (1 + chargeProgress * 5); // 1 到 6 个
                    double radius = 1.0 + chargeProgress * 4.5;        // 1.0 到 5.5 格

                    RandomSource random = mc.f_91073_.f_46441_;

                    double centerX = mc.f_91074_.m_20185_();
                    double centerY = mc.f_91074_.m_20186_();
                    double centerZ = mc.f_91074_.m_20189_();

                    for (int i = 0; i < particleCount; i++) {
                        double angle = random.m_188500_() * Math.PI * 2;
                        // Scaling the radius by a second random factor scatters points through the
                        // whole disk rather than only on its edge.
                        double xOffset = Math.cos(angle) * radius * random.m_188500_();
                        double zOffset = Math.sin(angle) * radius * random.m_188500_();

                        double x = centerX + xOffset;
                        double y = centerY + 0.1; // 脚下略微上升
                        double z = centerZ + zOffset;

                        // The chance of the first particle type equals progress, so at full charge
                        // every particle is of that type.
                        if (random.m_188501_() < chargeProgress) {
                            // 蓄力进度越高，越可能生成此粒子
                            mc.f_91073_.m_7106_(ParticleTypes.f_175830_, x, y, z, 0, 0.1, 0);
                        } else {
                            // 否则生成另一种粒子
                            mc.f_91073_.m_7106_(ParticleTypes.f_123762_, x, y, z, 0, 0, 0);
                        }
                    }
                }
            }
        }
    }
}
