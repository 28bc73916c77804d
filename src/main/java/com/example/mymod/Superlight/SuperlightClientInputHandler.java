/*
 * Runs a client-side hold-to-lock volley for the SUPER_LIGHT item. A left press starts a hold and
 * sends SuperlightLockPacket(true). While the button is held, each client tick may pick the target
 * nearest the look direction inside a 15-degree cone and add one lock to lockedTargets, up to
 * MAX_ARROWS in total. Release sends either a SuperlightFireVolleyPacket with a copy of the locks
 * or SuperlightLockPacket(false). The static isHoldingLeftClick flag and lockedTargets map are
 * shared by the input, tick, FOV and HUD handlers. The HUD projects target positions with matrices
 * that onRenderLevelLast captured earlier in the same frame.
 */
package com.example.mymod.Superlight;

import com.example.mymod.MyMod;
import com.example.mymod.kingarmor.legion.client.ClientLegionIdentityRegistry;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.SuperlightFireVolleyPacket;
import com.example.mymod.networking.SuperlightLockPacket;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.glfw.GLFW;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public class SuperlightClientInputHandler {

    /**
     * Gates the tick scan, the FOV zoom and the HUD; it only goes true after a left press with
     * SUPER_LIGHT held.
     */
    public static boolean isHoldingLeftClick = false;
    /**
     * Counts ticks since the press; it is reset on each press and used only for the modulo scan
     * timing.
     */
    private static int lockTicks = 0;
    public static final int MAX_ARROWS = 8;
    
    // 维护当前锁定的所有目标及其层数 (EntityID -> 箭数)
    public static final Map<Integer, Integer> lockedTargets = new HashMap<>();

    @SubscribeEvent
    public static void onMouseInput(InputEvent.MouseButton event) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null || mc.f_91073_ == null) return;
        // While mc.f_91080_ is non-null only presses are dropped; releases still pass, so a hold
        // begun earlier can still end.
        if (mc.f_91080_ != null && event.getAction() == GLFW.GLFW_PRESS) return;

        if (!player.m_21205_().m_150930_(MyMod.SUPER_LIGHT.get())) return;

        if (event.getButton() == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            if (event.getAction() == GLFW.GLFW_PRESS) {
                isHoldingLeftClick = true;
                lockTicks = 0;
                // Locks left over from an earlier hold are discarded so each volley starts from
                // zero.
                lockedTargets.clear();
                ModMessages.sendToServer(new SuperlightLockPacket(true));
                if (event.isCancelable()) event.setCanceled(true);
            } 
            else if (event.getAction() == GLFW.GLFW_RELEASE) {
                if (isHoldingLeftClick) {
                    isHoldingLeftClick = false;
                    if (!lockedTargets.isEmpty()) {
                        // The map is copied because it is cleared right after, and the packet must
                        // keep the locks.
                        ModMessages.sendToServer(new SuperlightFireVolleyPacket(new HashMap<>(lockedTargets)));
                    } else {
                        ModMessages.sendToServer(new SuperlightLockPacket(false));
                    }
                    // This must run before lockedTargets.clear(), since it walks the map's keys to
                    // call m_146915_(false) on each locked entity still found by id.
                    clearAllGlow(mc);
                    lockedTargets.clear();
                }
            }
        }
    }

    private static void clearAllGlow(Minecraft mc) {
        if (mc.f_91073_ == null) return;
        lockedTargets.keySet().forEach(id -> {
            Entity e = mc.f_91073_.m_6815_(id);
            if (e != null) e.m_146915_(false);
        });
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase counts, so lockTicks rises by one per client tick.
        if (event.phase != TickEvent.Phase.END || !isHoldingLeftClick) return;

        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null) return;

        // 检查物品是否还拿在手里
        ItemStack heldItem = player.m_21205_();
        // Switching away from SUPER_LIGHT mid-hold cancels the lock the same way an empty release
        // does, and nothing is fired.
        if (!heldItem.m_150930_(MyMod.SUPER_LIGHT.get())) {
            isHoldingLeftClick = false;
            clearAllGlow(mc);
            lockedTargets.clear();
            ModMessages.sendToServer(new SuperlightLockPacket(false));
            return;
        }

        lockTicks++;

        int powerLevel = EnchantmentHelper.m_44843_(Enchantments.f_44988_, heldItem);
        // A higher powerLevel scans more often but never faster than every 2 ticks. For example,
        // level 0 scans every 10 ticks, level 3 every 7, and level 8 or more every 2.
        int scanInterval = Math.max(2, 10 - powerLevel); 

        if (lockTicks % scanInterval == 0) {
            int currentTotalLocks = lockedTargets.values().stream().mapToInt(Integer::intValue).sum();
            if (currentTotalLocks < MAX_ARROWS) {
                scanAndAddSingleLock(player, mc);
            }
        }
    }

    /**
     * At most one lock is added per call. Mobs and players compete for the same bestScore, so
     * whichever is closest to the look axis wins.
     */
    private static void scanAndAddSingleLock(LocalPlayer player, Minecraft mc) {
        Vec3 eyePos = player.m_146892_();
        Vec3 lookVec = player.m_20154_(); 
        double searchDistance = 50.0;
        double coneAngle = 15.0; 
        // The box only pre-filters candidates. The exact 50-block distance test is done per entity
        // in the predicates below.
        AABB searchBox = player.m_20191_().m_82400_(searchDistance);

        LivingEntity bestTarget = null;
        double bestScore = -1.0;

        // 1. 获取所有范围内的实体
        List<Mob> candidates = mc.f_91073_.m_6443_(Mob.class, searchBox, (e) -> 
            e.m_6084_() 
            && !ClientLegionIdentityRegistry.isOwnedBy(e.m_19879_(), player.m_20148_()) 
            && (e instanceof Enemy || e instanceof EnderDragon)
            && player.m_142582_(e)
            && e.m_20270_(player) <= searchDistance
        );

        for (Mob m : candidates) {
            Vec3 targetCenter = m.m_20182_().m_82520_(0, m.m_20206_() / 2.0f, 0);
            Vec3 toTarget = targetCenter.m_82546_(eyePos).m_82541_();
            double dot = lookVec.m_82526_(toTarget);
            // The dot product is clamped to [-1, 1] because rounding can push it slightly outside,
            // and acos would then return NaN and the entity would be silently skipped.
            double angle = Math.toDegrees(Math.acos(Mth.m_14008_(dot, -1.0, 1.0)));

            // A larger dot means a smaller angle, so the highest-scoring candidate within 15
            // degrees is the one nearest the crosshair.
            if (angle <= coneAngle && dot > bestScore) {
                bestScore = dot;
                bestTarget = m;
            }
        }
        
        // 将玩家加入扫描目标池
        for (Player candidate : mc.f_91073_.m_6907_()) {
            // The player doing the locking and dead players are never candidates.
            if (candidate == player || !candidate.m_6084_()) continue;
            if (candidate.m_20270_(player) > searchDistance) continue;

            // 检查视线、PVP开关以及团队保护
            if (player.m_142582_(candidate) && player.m_7099_(candidate)) {
                Vec3 targetCenter = candidate.m_20182_().m_82520_(0, candidate.m_20206_() / 2.0f, 0);
                Vec3 toTarget = targetCenter.m_82546_(eyePos).m_82541_();
                double dot = lookVec.m_82526_(toTarget);
                double angle = Math.toDegrees(Math.acos(Mth.m_14008_(dot, -1.0, 1.0)));

                if (angle <= coneAngle && dot > bestScore) {
                    bestScore = dot;
                    bestTarget = candidate;
                }
            }
        }

        if (bestTarget != null) {
            int id = bestTarget.m_19879_();
            int currentTotal = lockedTargets.values().stream().mapToInt(Integer::intValue).sum();
            
            if (currentTotal < MAX_ARROWS) {
                // Re-locking the same entity raises its count. With three scans on one mob, for
                // example, its value becomes 3 and it takes three of the eight arrows.
                lockedTargets.put(id, lockedTargets.getOrDefault(id, 0) + 1);
                bestTarget.m_146915_(true);
                
                // 音效反馈
                float pitch = 0.5f + (currentTotal * 0.15f);
                // Pitch rises with each lock: 0.5 for the first (currentTotal 0), up to 0.5 + 7 ×
                // 0.15 = 1.55 for the eighth.
                player.m_5496_(SoundEvents.f_11871_, 0.5f, pitch);
                // This second sound plays only on the lock that fills the last slot.
                if (currentTotal + 1 == MAX_ARROWS) {
                    player.m_5496_(SoundEvents.f_12011_, 0.6f, 2.0f);
                }
            }
        }
    }

    @SubscribeEvent
    public static void onComputeFov(ViewportEvent.ComputeFov event) {
        // Narrows the view by 15% while holding, for example 70 degrees becomes 59.5.
        if (isHoldingLeftClick) event.setFOV(event.getFOV() * 0.85f);
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiOverlayEvent.Post event) {
        if (event.getOverlay() != VanillaGuiOverlay.CROSSHAIR.type()) return;
        if (!isHoldingLeftClick) return;
        Minecraft mc = Minecraft.m_91087_();
        GuiGraphics gui = event.getGuiGraphics();
        int width = mc.m_91268_().m_85445_();
        int height = mc.m_91268_().m_85446_();
        int centerX = width / 2;
        int centerY = height / 2;

        int totalLocks = lockedTargets.values().stream().mapToInt(Integer::intValue).sum();
        RenderSystem.enableBlend();

        // Opaque red once all eight slots are filled; otherwise semi-transparent cyan. The same
        // color is used for the corners, the lit notches and the target boxes.
        int baseColor = totalLocks >= MAX_ARROWS ? 0xFFFF5555 : 0x8800FFFF;
        // When full, the sine makes the bracket radius swing between about 58 and 62 pixels.
        // Otherwise it stays at 60.
        float pulse = totalLocks >= MAX_ARROWS ? (float)Math.sin(mc.f_91073_.m_46467_() * 0.5f) * 2.0f : 0;
        
        drawScannerCircle(gui, centerX, centerY, 60 + (int)pulse, baseColor);

        for (int i = 0; i < MAX_ARROWS; i++) {
            // A 45-degree step spaces the notches evenly around the circle only while MAX_ARROWS
            // is 8.
            float angle = (float) (i * 45.0);
            int color = i < totalLocks ? baseColor : 0x44FFFFFF;
            drawSmallNotch(gui, centerX, centerY, 50, angle, color);
        }

        for (Map.Entry<Integer, Integer> entry : lockedTargets.entrySet()) {
            Entity target = mc.f_91073_.m_6815_(entry.getKey());
            // 实体可能是怪物、玩家或龙，只要是 LivingEntity 且还活着就渲染
            if (target instanceof LivingEntity living && target.m_6084_()) {
                drawTargetBox(mc, gui, living, entry.getValue(), baseColor);
            }
        }
    }

    /**
     * Draws no real circle, but two thin strips per corner (8 m_280509_ calls), each len pixels
     * long. Together they form bracket corners of a square reaching radius pixels from the center
     * on each side.
     */
    private static void drawScannerCircle(GuiGraphics gui, int x, int y, int radius, int color) {
        int len = 10;
        gui.m_280509_(x - radius, y - radius, x - radius + len, y - radius + 1, color);
        gui.m_280509_(x - radius, y - radius, x - radius + 1, y - radius + len, color);
        gui.m_280509_(x + radius - len, y - radius, x + radius, y - radius + 1, color);
        gui.m_280509_(x + radius - 1, y - radius, x + radius, y - radius + len, color);
        gui.m_280509_(x - radius, y + radius - 1, x - radius + len, y + radius, color);
        gui.m_280509_(x - radius, y + radius - len, x - radius + 1, y + radius, color);
        gui.m_280509_(x + radius - len, y + radius - 1, x + radius, y + radius, color);
        gui.m_280509_(x + radius - 1, y + radius - len, x + radius, y + radius, color);
    }

    /**
     * Screen y grows downward, so 90 degrees lands below the center. For example, notch 2 sits at
     * (cx, cy + 50). Each notch is a 4×4 square centered there.
     */
    private static void drawSmallNotch(GuiGraphics gui, int cx, int cy, int radius, float angleDegrees, int color) {
        double rad = Math.toRadians(angleDegrees);
        int x = cx + (int)(Math.cos(rad) * radius);
        int y = cy + (int)(Math.sin(rad) * radius);
        gui.m_280509_(x - 2, y - 2, x + 2, y + 2, color);
    }

    private static void drawTargetBox(Minecraft mc, GuiGraphics gui, LivingEntity target, int count, int color) {
        Vector4f screenPos = projectToScreen(target.m_20299_(mc.m_91296_()));
        if (screenPos != null) {
            float x = screenPos.x();
            float y = screenPos.y();
            // animScale swings between 0.9 and 1.1, so the box side runs from (int)14.4 = 14 to
            // (int)17.6 = 17 pixels.
            float animScale = 1.0f + Mth.m_14031_(mc.f_91073_.m_46467_() * 0.8f) * 0.1f;
            int baseBoxSize = 16;
            int currentBoxSize = (int)(baseBoxSize * animScale);
            gui.m_280637_((int)x - currentBoxSize / 2, (int)y - currentBoxSize / 2, currentBoxSize, currentBoxSize, color);
            gui.m_280488_(mc.f_91062_, "x" + count, (int)x + 10, (int)y - 10, color);
        }
    }

    /**
     * Both matrices start as JOML identity, so projections made before the first AFTER_PARTICLES
     * capture are not real screen positions.
     */
    private static final Matrix4f lastModelViewMatrix = new Matrix4f();
    private static final Matrix4f lastProjectionMatrix = new Matrix4f();

    @SubscribeEvent
    public static void onRenderLevelLast(RenderLevelStageEvent event) {
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            // Captured during level rendering so the later GUI pass can project with the same
            // frame's view. The GUI pass itself has no world pose.
            lastModelViewMatrix.set(event.getPoseStack().m_85850_().m_252922_());
            lastProjectionMatrix.set(RenderSystem.getProjectionMatrix());
        }
    }

    /**
     * Subtracts the camera position, then applies the model-view and projection matrices. It
     * returns screen pixel x and y, plus the clip z and w, or null when there is no camera or the
     * point is behind it.
     */
    private static Vector4f projectToScreen(Vec3 worldPos) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91063_.m_109153_() == null) return null;
        Vec3 cameraPos = mc.f_91063_.m_109153_().m_90583_();
        float relX = (float) (worldPos.f_82479_ - cameraPos.f_82479_);
        float relY = (float) (worldPos.f_82480_ - cameraPos.f_82480_);
        float relZ = (float) (worldPos.f_82481_ - cameraPos.f_82481_);
        Vector4f vec = new Vector4f(relX, relY, relZ, 1.0f);
        vec.mul(lastModelViewMatrix);
        vec.mul(lastProjectionMatrix);
        // A non-positive w means the point is at or behind the camera plane, and dividing by it
        // would mirror it onto the screen.
        if (vec.w() <= 0) return null; 
        float invW = 1.0f / vec.w();
        float nx = vec.x() * invW;
        float ny = vec.y() * invW;
        int width = mc.m_91268_().m_85445_();
        int height = mc.m_91268_().m_85446_();
        float screenX = (nx + 1.0f) * 0.5f * width;
        // Normalized y points up while screen y points down, hence the flip. For example, ny = 1
        // maps to the top edge (0), and nx = ny = 0 maps to the screen center.
        float screenY = (1.0f - ny) * 0.5f * height;
        return new Vector4f(screenX, screenY, vec.z(), vec.w());
    }
}
