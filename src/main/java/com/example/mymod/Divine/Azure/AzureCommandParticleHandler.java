/*
 * Draws a rotating particle ring behind the local player on the client while the Azure command
 * chestplate is worn and the f_35935_ flag is set. Each client tick counts how many worn armor
 * pieces belong to a four-item set. One to three pieces choose an increasingly elaborate stage,
 * and four hide the ring. The ring's angle is stored per player UUID in playerRingAngles and
 * advanced on even game ticks only. It is removed whenever the ring stops showing or the player
 * logs out, so the ring restarts from zero next time.
 */
package com.example.mymod.Divine.Azure;

import com.example.mymod.MyMod;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public class AzureCommandParticleHandler {

    // --- 粒子环配置 ---
    private static final double RING_RADIUS = 1.5;
    /**
     * The ring centre sits this many blocks behind the player, opposite the horizontal look
     * direction.
     */
    private static final double OFFSET_BEHIND = 1.0;
    /**
     * About 0.0698 radians are added per drawing pass, so a full turn takes 90 passes.
     */
    private static final double ANGLE_INCREMENT = Math.toRadians(4.0);

    /**
     * A plain HashMap, read and written only by the two client event handlers in this class.
     */
    private static final Map<UUID, Double> playerRingAngles = new HashMap<>();

    @SubscribeEvent
    public static void onPlayerLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        if (event.getPlayer() != null) {
            playerRingAngles.remove(event.getPlayer().m_20148_());
        }
    }


    /**
     * The supplier builds a fresh Set.of on every get(), and the counting loop calls it once per
     * armor slot, so the registry objects are resolved at use rather than at class load.
     */
    private static final Supplier<Set<Item>> APOTHEOSIS_SET_ITEMS = () -> Set.of(
            MyMod.AZURE_COMMAND_CHESTPLATE.get(),
            MyMod.WATCHER_HELMET.get(),
            MyMod.DIVINE_BOOTS.get(),
            MyMod.WHITE_ASH.get()
    );

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;

        LocalPlayer player = mc.f_91074_;
        Level world = player.m_20193_();

        ItemStack chest = player.m_150109_().f_35975_.get(2);
        if (chest.m_41720_() != MyMod.AZURE_COMMAND_CHESTPLATE.get() || !player.m_150110_().f_35935_) { // f_35935_ is isFlying
            playerRingAngles.remove(player.m_20148_());
            return;
        }

        int apotheosisPieceCount = 0;
        for (ItemStack armorPiece : player.m_150109_().f_35975_) {
            if (APOTHEOSIS_SET_ITEMS.get().contains(armorPiece.m_41720_())) {
                apotheosisPieceCount++;
            }
        }

        if (apotheosisPieceCount == 0) return;

        // 四件套齐全时不显示粒子环，并清理其动画角度状态
        if (apotheosisPieceCount >= 4) {
            playerRingAngles.remove(mc.f_91074_.m_20148_());
            return;
        }

        // The piece count doubles as the number of ring particles: two pieces place two points
        // half a turn apart.
        int particlesPerUpdate = apotheosisPieceCount;
        // The return comes before the angle update, so odd ticks neither draw nor advance the
        // rotation.
        if (world.m_46467_() % 2L != 0L) { // 仅在偶数游戏刻生成粒子
            return;
        }

        double currentOffset = playerRingAngles.getOrDefault(player.m_20148_(), 0.0) + ANGLE_INCREMENT;
        playerRingAngles.put(player.m_20148_(), currentOffset);

        Vec3 look = player.m_20154_();
        // Flattening the look vector and normalising it keeps the ring upright regardless of
        // pitch; negating it gives the direction behind the player.
        Vec3 horizontal = new Vec3(look.f_82479_, 0, look.f_82481_).m_82541_();
        double dx = -horizontal.f_82479_;
        double dz = -horizontal.f_82481_;

        double px = player.m_20185_();
        double py = player.m_20186_() + 1.5;
        double pz = player.m_20189_();
        double cx = px + dx * OFFSET_BEHIND;
        double cz = pz + dz * OFFSET_BEHIND;
        double cy = py;

        // (dz, -dx) is the horizontal perpendicular of (dx, dz). Looking along +Z gives dx=0 and
        // dz=-1, so side is (-1, 0) and the ring stands in the X–Y plane one block behind.
        double sideX = dz;
        double sideZ = -dx;

        RandomSource random = world.f_46441_;

        switch (apotheosisPieceCount) {
            case 1:
                renderStage1(world, particlesPerUpdate, currentOffset, cx, cy, cz, sideX, sideZ);
                break;
            case 2:
                renderStage2(world, particlesPerUpdate, currentOffset, cx, cy, cz, sideX, sideZ, random);
                break;
            case 3:
                renderStage3(world, particlesPerUpdate, currentOffset, cx, cy, cz, sideX, sideZ, random);
                break;
            default: // Stage 4 is hidden
                break;
        }
    }


    private static void renderStage1(Level world, int numParticles, double offset, double cx, double cy, double cz, double sideX, double sideZ) {
        for (int i = 0; i < numParticles; i++) {
            // Sine drives height and cosine the sideways spread, so the points lie on a circle of
            // radius 1.5 in the plane of up and side. With one particle and offset 0.0698, the
            // point sits about 0.10 above and 1.50 to the side of the centre.
            double angle = 2 * Math.PI * i / numParticles + offset;
            double offsetY = Math.sin(angle) * RING_RADIUS;
            double offsetSide = Math.cos(angle) * RING_RADIUS;
            double x = cx + sideX * offsetSide;
            double y = cy + offsetY;
            double z = cz + sideZ * offsetSide;
            world.m_7106_(ParticleTypes.f_123809_, x, y, z, 0, 0, 0);
        }
    }

    private static void renderStage2(Level world, int numParticles, double offset, double cx, double cy, double cz, double sideX, double sideZ, RandomSource random) {
        renderStage1(world, numParticles, offset, cx, cy, cz, sideX, sideZ); // Base ring
        // With 30% chance a random ring slot also emits a second particle whose velocity is a
        // tenth of its offset from the centre, pointing outward at speed 0.15.
        if (random.m_188501_() < 0.3) { // Occasional outward particle
            int i = random.m_188503_(numParticles);
            double angle = 2 * Math.PI * i / numParticles + offset;
            double offsetY = Math.sin(angle) * RING_RADIUS;
            double offsetSide = Math.cos(angle) * RING_RADIUS;
            double x = cx + sideX * offsetSide;
            double y = cy + offsetY;
            double z = cz + sideZ * offsetSide;
            world.m_7106_(ParticleTypes.f_175830_, x, y, z, (x - cx) * 0.1, (y - cy) * 0.1, (z - cz) * 0.1);
        }
    }

    private static void renderStage3(Level world, int numParticles, double offset, double cx, double cy, double cz, double sideX, double sideZ, RandomSource random) {
        double innerRingRadius = RING_RADIUS * 0.6;
        double innerOffsetSpeed = Math.toRadians(-6.0);

        // The outer ring drifts upward with a y velocity of 0.05 and uses a different particle
        // type from stage 1.
        for (int i = 0; i < numParticles; i++) {
            double angle = 2 * Math.PI * i / numParticles + offset;
            double offsetY = Math.sin(angle) * RING_RADIUS;
            double offsetSide = Math.cos(angle) * RING_RADIUS;
            double x = cx + sideX * offsetSide;
            double y = cy + offsetY;
            double z = cz + sideZ * offsetSide;
            world.m_7106_(ParticleTypes.f_123797_, x, y, z, 0, 0.05, 0);
        }

        int innerParticles = 5;
        for (int i = 0; i < innerParticles; i++) {
            // Five inner points on a radius of 0.9 turn opposite to the outer ring at 1.5 times
            // its rate, e.g. an outer step of 4° moves them back 6°.
            double angle = 2 * Math.PI * i / innerParticles + (offset * -1.5);
            double offsetY = Math.sin(angle) * innerRingRadius;
            double offsetSide = Math.cos(angle) * innerRingRadius;
            double x = cx + sideX * offsetSide;
            double y = cy + offsetY;
            double z = cz + sideZ * offsetSide;
            world.m_7106_(new DustParticleOptions(new Vector3f(0.5f, 0.8f, 1.0f), 1.0f), x, y, z, 0, 0, 0);
        }
    }
}
