// Stand-in for Minecraft 1.20.1 net.minecraft.client.Minecraft: the in-process client: local player and level, options, font, window, screen, queued tasks; the client tick, frame and input entries a run drives.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ComputeFovModifierEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import org.joml.Matrix4f;

public class Minecraft implements Executor {
    private static Minecraft instance;

    public LocalPlayer f_91074_;
    public ClientLevel f_91073_;
    public final Options f_91066_ = new Options();
    public final Font f_91062_ = new Font();
    public Screen f_91080_;
    public final GameRenderer f_91063_ = new GameRenderer();
    public HitResult f_91077_;
    /** What the game does for an attack (0), use (1) or pick (2) nobody canceled, given the hit; null does nothing (the loader may route it to the server player). */
    public BiConsumer<Integer, HitResult> vanillaInteraction;

    private final Window window = new Window(854, 480, 2);
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final SoundManager soundManager = new SoundManager();
    private final ResourceManager resourceManager = ResourceManager.classpath("assets");
    private final Set<Integer> heldKeys = new HashSet<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private Entity cameraEntity;
    private float frameTime;
    private float fovModifier = 1.0F;
    private double fov = 70.0D;
    private GuiGraphics lastFrame;
    private int mouseX;
    private int mouseY;

    public static Minecraft m_91087_() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    // ---- the world the client shows ----

    /** Joins the client to a level as the given local player (posts ClientPlayerNetworkEvent.LoggingIn). */
    public void setLevelAndPlayer(ClientLevel level, LocalPlayer player) {
        this.f_91073_ = level;
        this.f_91074_ = player;
        this.cameraEntity = player;
        if (player != null) MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(player));
    }

    /** The respawn packet after the server moved the player to another level: the local player goes into a new client level showing it. */
    public void respawnIn(Level serverLevel) {
        if (f_91074_ == null || f_91073_ != null && f_91073_.mirrored() == serverLevel) return;
        ClientLevel level = new ClientLevel(serverLevel.m_46472_(), serverLevel);
        level.m_104627_(f_91074_.m_19879_(), f_91074_);
        f_91073_ = level;
    }

    /** Leaves the level (posts ClientPlayerNetworkEvent.LoggingOut, closes the screen). */
    public void logOut() {
        LocalPlayer player = f_91074_;
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(player));
        m_91152_(null);
        f_91073_ = null;
        f_91074_ = null;
        cameraEntity = null;
        f_91077_ = null;
    }

    public Window m_91268_() {
        return window;
    }

    public RenderBuffers m_91269_() {
        return renderBuffers;
    }

    public EntityRenderDispatcher m_91290_() {
        return entityRenderDispatcher;
    }

    public EntityModelSet m_167973_() {
        return entityModels;
    }

    public BlockRenderDispatcher m_91289_() {
        return blockRenderer;
    }

    public SoundManager m_91106_() {
        return soundManager;
    }

    public ResourceManager m_91098_() {
        return resourceManager;
    }

    public float m_91296_() {
        return frameTime;
    }

    /** Forge: the partial tick of the frame being rendered. */
    public float getPartialTick() {
        return frameTime;
    }

    public Entity m_91288_() {
        return cameraEntity;
    }

    public void m_91118_(Entity entity) {
        this.cameraEntity = entity;
    }

    /** Single player: paused while a pause screen is open. */
    public boolean m_91104_() {
        return f_91080_ != null && f_91080_.m_7043_();
    }

    /** The FOV the last frame used, after ComputeFovModifierEvent and ViewportEvent.ComputeFov. */
    public double lastFov() {
        return fov;
    }

    // ---- screens ----

    /** setScreen: posts ScreenEvent.Opening (cancel keeps the old screen), releases held keys, then sizes and initialises the new screen so its widgets exist. */
    public void m_91152_(Screen screen) {
        Screen old = f_91080_;
        if (screen != null && MinecraftForge.EVENT_BUS.post(new ScreenEvent.Opening(screen))) return;
        if (old != null && old != screen) old.m_7861_();
        f_91080_ = screen;
        if (screen != null) {
            f_91066_.keyMappings.forEach(KeyMapping::release);
            screen.m_6575_(this, window.m_85445_(), window.m_85446_());
        }
    }

    /** Where the mouse is, in GUI coordinates (screens render and are clicked with it). */
    public void moveMouse(int x, int y) {
        mouseX = x;
        mouseY = y;
    }

    // ---- the client tick ----

    /** Queues a task for the client's next tick (as the work of a message from the server is). */
    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** One client tick: the queued tasks, ClientTickEvent START, screen tick, key bindings, movement input, client entities, sounds, ClientTickEvent END. */
    public void runTick() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        if (f_91080_ != null) f_91080_.m_86600_();
        if (f_91074_ != null) {
            pick();
            if (f_91080_ == null) handleKeybinds();
            updateMovementInput();
            ComputeFovModifierEvent fovEvent = new ComputeFovModifierEvent(f_91074_, 1.0F);
            MinecraftForge.EVENT_BUS.post(fovEvent);
            fovModifier = fovEvent.getNewFovModifier();
        }
        if (f_91073_ != null && !m_91104_()) f_91073_.tickClientEntities();
        soundManager.m_120389_(m_91104_());
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    private void pick() {
        f_91077_ = null;
        Entity viewer = cameraEntity != null ? cameraEntity : f_91074_;
        if (f_91073_ == null || viewer == null) return;
        Vec3 eye = viewer.m_146892_();
        Vec3 end = eye.m_82549_(viewer.m_20154_().m_82490_(3.0D));
        double best = Double.MAX_VALUE;
        AABB area = new AABB(eye, end).m_82400_(1.0D);
        for (Entity e : f_91073_.m_45933_(viewer, area)) {
            if (e.m_5833_()) continue;
            var hit = e.m_20191_().m_82371_(eye, end);
            if (hit.isPresent() && eye.m_82557_(hit.get()) < best) {
                best = eye.m_82557_(hit.get());
                f_91077_ = new EntityHitResult(e, hit.get());
            }
        }
    }

    private void handleKeybinds() {
        while (f_91066_.f_92096_.m_90859_()) interact(0);
        while (f_91066_.f_92095_.m_90859_()) interact(1);
        while (f_91066_.f_92097_.m_90859_()) interact(2);
    }

    private void interact(int button) {
        InputEvent.InteractionKeyMappingTriggered event = new InputEvent.InteractionKeyMappingTriggered(button);
        boolean canceled = MinecraftForge.EVENT_BUS.post(event);
        boolean swing = canceled ? button != 2 && event.shouldSwingHand() : button == 0;
        if (swing) f_91074_.m_6674_(InteractionHand.MAIN_HAND);
        if (!canceled && vanillaInteraction != null) vanillaInteraction.accept(button, f_91077_);
    }

    private void updateMovementInput() {
        var input = f_91074_.f_108618_;
        input.f_108572_ = f_91066_.f_92089_.m_90857_();
        MinecraftForge.EVENT_BUS.post(new MovementInputUpdateEvent(f_91074_, input));
    }

    // ---- input a run drives ----

    /** Whether a raw GLFW key is held (pressKey/releaseKey). */
    public boolean isKeyHeld(int glfwKey) {
        return heldKeys.contains(glfwKey);
    }

    /** Presses a key mapping as its key or mouse button would be pressed (the mapping is pressed even if it was never registered). */
    public void pressKey(KeyMapping key) {
        InputConstants.Key k = key.getKey();
        if (k.m_84868_() == InputConstants.Type.MOUSE) mouse(k.m_84873_(), true, key);
        else keyboard(k.m_84873_(), true, key);
    }

    public void releaseKey(KeyMapping key) {
        InputConstants.Key k = key.getKey();
        if (k.m_84868_() == InputConstants.Type.MOUSE) mouse(k.m_84873_(), false, key);
        else keyboard(k.m_84873_(), false, key);
    }

    /** A raw key press (GLFW key code): the open screen gets keyPressed, else the mappings on that key are pressed; then InputEvent.Key. */
    public void pressKey(int glfwKey) {
        keyboard(glfwKey, true, null);
    }

    public void releaseKey(int glfwKey) {
        keyboard(glfwKey, false, null);
    }

    /** A mouse button press: InputEvent.MouseButton.Pre (cancel swallows it), the screen's mouseClicked or the mappings on that button, then .Post. */
    public void pressMouse(int button) {
        mouse(button, true, null);
    }

    public void releaseMouse(int button) {
        mouse(button, false, null);
    }

    private void keyboard(int code, boolean press, KeyMapping extra) {
        if (press) heldKeys.add(code);
        else heldKeys.remove(code);
        if (press && f_91080_ != null) {
            f_91080_.m_7933_(code, 0, 0);
        } else {
            for (KeyMapping m : mappingsOn(InputConstants.Type.KEYSYM, code, extra)) {
                if (press) m.press();
                else m.release();
            }
        }
        MinecraftForge.EVENT_BUS.post(new InputEvent.Key(code, press ? 1 : 0));
    }

    private void mouse(int button, boolean press, KeyMapping extra) {
        int action = press ? 1 : 0;
        if (MinecraftForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(button, action))) return;
        if (f_91080_ != null) {
            if (press) f_91080_.m_6375_(mouseX, mouseY, button);
            else f_91080_.m_6348_(mouseX, mouseY, button);
        }
        if (f_91080_ == null || !press) {
            for (KeyMapping m : mappingsOn(InputConstants.Type.MOUSE, button, extra)) {
                if (press) m.press();
                else m.release();
            }
        }
        MinecraftForge.EVENT_BUS.post(new InputEvent.MouseButton.Post(button, action));
    }

    /** A mouse wheel turn: the screen scrolls, or InputEvent.MouseScrollingEvent is posted. */
    public void scrollMouse(double delta) {
        if (f_91080_ != null) {
            f_91080_.m_6050_(mouseX, mouseY, delta);
        } else {
            MinecraftForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent());
        }
    }

    private List<KeyMapping> mappingsOn(InputConstants.Type type, int code, KeyMapping extra) {
        List<KeyMapping> out = new ArrayList<>();
        for (KeyMapping m : f_91066_.keyMappings) {
            if (m.getKey().equals(type.m_84895_(code))) out.add(m);
        }
        if (extra != null && !out.contains(extra)) out.add(extra);
        return out;
    }

    // ---- rendering ----

    /** One frame: the level (if any), then RenderGuiOverlayEvent.Pre/Post for each HUD overlay (the vanilla ones draw nothing; the HUD-hidden option is theirs to check) with a fresh GuiGraphics, then the open screen. */
    public GuiGraphics renderFrame(float partialTick) {
        frameTime = partialTick;
        renderLevel(partialTick);
        GuiGraphics graphics = new GuiGraphics(this, renderBuffers.m_110104_());
        if (f_91074_ != null) {
            for (VanillaGuiOverlay overlay : VanillaGuiOverlay.values()) {
                if (MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Pre(graphics, partialTick, overlay.type()))) continue;
                MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Post(graphics, partialTick, overlay.type()));
            }
        }
        if (f_91080_ != null) f_91080_.m_88315_(graphics, mouseX, mouseY, partialTick);
        renderBuffers.m_110104_().m_109911_();
        lastFrame = graphics;
        return graphics;
    }

    /** The GuiGraphics of the last frame (its drawnText() is what the HUD and screen showed), or null before any frame. */
    public GuiGraphics lastFrame() {
        return lastFrame;
    }

    /** The level part of a frame: camera, FOV and fog events, RenderLevelStageEvent stages (entities rendered before AFTER_ENTITIES), first-person hands. */
    public void renderLevel(float partialTick) {
        if (f_91073_ == null || cameraEntity == null) return;
        frameTime = partialTick;
        Camera camera = f_91063_.m_109153_();
        Vec3 eye = cameraEntity.m_20299_(partialTick);
        camera.setup(cameraEntity, eye, cameraEntity.m_146909_(), cameraEntity.m_146908_());
        entityRenderDispatcher.m_114408_(camera);
        ViewportEvent.ComputeFov fovEvent = new ViewportEvent.ComputeFov(f_91063_, camera, partialTick, 70.0D * fovModifier, true);
        MinecraftForge.EVENT_BUS.post(fovEvent);
        fov = fovEvent.getFOV();
        MinecraftForge.EVENT_BUS.post(new ViewportEvent.ComputeFogColor(f_91063_, camera, partialTick, 0.5F, 0.7F, 1.0F));
        MinecraftForge.EVENT_BUS.post(new ViewportEvent.RenderFog(f_91063_, camera, partialTick, 0.0F, 192.0F));
        PoseStack poseStack = new PoseStack();
        poseStack.m_252781_(Axis.f_252436_.m_252977_(cameraEntity.m_146909_()));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(cameraEntity.m_146908_() + 180.0F));
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(fov), window.m_85441_() / (float) window.m_85442_(), 0.05F, 256.0F);
        RenderSystem.setProjectionMatrix(projection);
        for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.ORDER) {
            if (stage == RenderLevelStageEvent.Stage.AFTER_ENTITIES) renderEntities(poseStack, camera, partialTick);
            MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, poseStack, projection, partialTick, camera));
        }
        if (f_91066_.m_92176_().m_90612_() && !f_91066_.f_92062_ && f_91074_ != null) {
            for (InteractionHand hand : InteractionHand.values()) {
                MinecraftForge.EVENT_BUS.post(new RenderHandEvent(hand, new PoseStack(), renderBuffers.m_110104_(), partialTick,
                        f_91074_.m_21120_(hand)));
            }
        }
        renderBuffers.m_110104_().m_109911_();
    }

    private void renderEntities(PoseStack poseStack, Camera camera, float partialTick) {
        Vec3 cam = camera.m_90583_();
        for (Entity e : f_91073_.renderedEntities()) {
            if (e == cameraEntity && f_91066_.m_92176_().m_90612_()) continue;
            double x = e.f_19854_ + (e.m_20185_() - e.f_19854_) * partialTick - cam.f_82479_;
            double y = e.f_19855_ + (e.m_20186_() - e.f_19855_) * partialTick - cam.f_82480_;
            double z = e.f_19856_ + (e.m_20189_() - e.f_19856_) * partialTick - cam.f_82481_;
            entityRenderDispatcher.m_114384_(e, x, y, z, e.m_146908_(), partialTick, poseStack, renderBuffers.m_110104_(), 15728880);
        }
    }
}
