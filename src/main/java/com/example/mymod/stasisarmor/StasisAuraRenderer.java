/*
 * Draws an animated, translucent aura around each player rendered with a stasis armor count of
 * exactly 4, hooked to the Forge post-render player event on the client. onRenderPlayer derives a
 * breathing value and a phase from game time plus partial tick. From those it places three broken
 * hexagonal rings, four diamond glass panes, a spinning core crystal and four orbiting shards,
 * each bracketed by its own m_85836_/m_85849_ pair. All draw helpers feed one shared
 * VertexConsumer from the single STASIS_GLASS render type. That type uses QUADS, so every helper
 * emits vertices in groups of four, and triangles and beams are built out of those quads.
 */
package com.example.mymod.stasisarmor;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class StasisAuraRenderer {
  /**
   * Built once when the class loads and reused for every frame and player, so all aura geometry
   * shares one buffer from the event's MultiBufferSource.
   */
  private static final RenderType STASIS_GLASS = StasisRenderType.createAura();

  private StasisAuraRenderer() {
  }

  /**
   * Extends RenderType only so createAura can reach RenderType's protected static state constants
   * and its protected factory; the constructor just forwards to the superclass.
   */
  private static final class StasisRenderType extends RenderType {
    private StasisRenderType(
        String name,
        VertexFormat format,
        VertexFormat.Mode mode,
        int bufferSize,
        boolean affectsCrumbling,
        boolean sortOnUpload,
        Runnable setupState,
        Runnable clearState) {
      super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setupState, clearState);
    }

    private static RenderType createAura() {
      RenderType.CompositeState state = RenderType.CompositeState.m_110628_()
          .m_173292_(f_173104_)
          .m_110685_(f_110139_)
          .m_110661_(f_110110_)
          .m_110687_(f_110115_)
          .m_110691_(false);

      // QUADS mode here is the contract every draw helper below relies on: each must emit vertices
      // in multiples of four, which is why drawTriangle repeats its last vertex.
      return RenderType.m_173215_(
          "stasis_glass_aura",
          DefaultVertexFormat.f_85815_,
          VertexFormat.Mode.QUADS,
          256,
          false,
          true,
          state);
    }
  }

  @SubscribeEvent
  public static void onRenderPlayer(RenderPlayerEvent.Post event) {
    Player player = event.getEntity();
    // Skips the whole aura unless player.m_6084_() holds and StasisArmorHandler reports exactly 4
    // pieces; StasisBoots uses the same exact-4 check to switch to the transparent armor texture.
    if (!player.m_6084_() || StasisArmorHandler.getStasisArmorCount(player) != 4)
      return;

    PoseStack poseStack = event.getPoseStack();
    MultiBufferSource bufferSource = event.getMultiBufferSource();
    VertexConsumer consumer = bufferSource.m_6299_(STASIS_GLASS);
    // Adding the partial tick lets the animation advance smoothly between whole values of m_46467_
    // instead of stepping once per tick.
    double time = player.m_9236_().m_46467_() + event.getPartialTick();
    float breathing = 0.5F + 0.5F * Mth.m_14031_((float) (time * 0.035D));
    float phase = (float) (time * 0.48D);
    // With breathing at 0.5, radius is 0.96 + 0.0175 = 0.9775 and alpha is 0.27 + 0.05 = 0.32;
    // every shape below scales its size or opacity from these two values.
    float radius = 0.96F + breathing * 0.035F;
    float alpha = 0.27F + breathing * 0.10F;

    // This outer m_85836_ is matched by the m_85849_ at the end of the method, so the raise by
    // 0.55 of m_20206_() applies to every shape in the aura.
    poseStack.m_85836_();
    poseStack.m_85837_(0.0D, player.m_20206_() * 0.55D, 0.0D);

    // First ring: lowered 0.26 below the aura centre and spun by phase degrees, with gaps at edges
    // 0 and 3.
    poseStack.m_85836_();
    poseStack.m_85837_(0.0D, -0.26D, 0.0D);
    poseStack.m_252781_(Axis.f_252436_.m_252977_(phase));
    drawBrokenHexRing(poseStack, consumer, radius * 1.04F, 0.012F, 0.38F, 0.78F, 1.0F, alpha * 0.68F, 0);
    poseStack.m_85849_();

    // Second ring: tipped 90 degrees about Axis.f_252529_ and counter-spun at 0.72 of the phase,
    // with gaps at edges 2 and 5 so its breaks do not line up with the first ring's.
    poseStack.m_85836_();
    poseStack.m_252781_(Axis.f_252529_.m_252977_(90.0F));
    poseStack.m_252781_(Axis.f_252436_.m_252977_(phase * -0.72F + 24.0F));
    drawBrokenHexRing(poseStack, consumer, radius * 1.10F, 0.010F, 0.30F, 0.66F, 0.94F, alpha * 0.54F, 2);
    poseStack.m_85849_();

    // Third ring: tilted 62 degrees about Axis.f_252403_ and spun at 0.58 of the phase, with gaps
    // at edges 4 and 1.
    poseStack.m_85836_();
    poseStack.m_252781_(Axis.f_252403_.m_252977_(62.0F));
    poseStack.m_252781_(Axis.f_252436_.m_252977_(phase * 0.58F - 18.0F));
    drawBrokenHexRing(poseStack, consumer, radius * 1.06F, 0.009F, 0.54F, 0.86F, 1.0F, alpha * 0.42F, 4);
    poseStack.m_85849_();

    // Four glass panes sit a quarter turn apart on a circle of 0.78 × radius that drifts slowly
    // with phase; at radius 0.9775 that circle is about 0.762 from the centre.
    for (int i = 0; i < 4; i++) {
      float angle = i * ((float) Math.PI / 2F) + phase * 0.06F;
      float x = Mth.m_14089_(angle) * radius * 0.78F;
      float z = Mth.m_14031_(angle) * radius * 0.78F;
      poseStack.m_85836_();
      poseStack.m_252880_(x, 0.10F + breathing * 0.03F, z);
      // The radian angle is converted to degrees and negated so each pane turns with its position
      // around the circle.
      poseStack.m_252781_(Axis.f_252436_.m_252977_(-angle * (180F / (float) Math.PI)));
      drawGlassPane(poseStack, consumer, 0.24F, 0.68F, 0.40F, 0.78F, 1.0F, alpha * 0.42F);
      poseStack.m_85849_();
    }

    // With breathing at 0.5 the core size is 0.101, so the core crystal is 0.101 × 2.8 = 0.2828
    // tall.
    drawContainmentCore(poseStack, consumer, 0.095F + breathing * 0.012F, 0.62F, 0.90F, 1.0F, alpha * 0.72F, phase);

    for (int i = 0; i < 4; i++) {
      float angle = i * ((float) Math.PI / 2F) + phase * 0.045F;
      // Orbit distance varies around 1.10 × radius by a 0.025 × radius term; the i × 1.7 and i ×
      // 1.9 offsets here and below keep the four shards from moving in step.
      float orbit = radius * (1.10F + 0.025F * Mth.m_14031_(phase * 0.36F + i * 1.7F));
      float x = Mth.m_14089_(angle) * orbit;
      float z = Mth.m_14031_(angle) * orbit;
      // Even shards ride near 0.35 above the centre and odd ones near 0.32 below, alternating high
      // and low crystals around the orbit.
      float y = (i % 2 == 0 ? 0.35F : -0.32F) + 0.08F * Mth.m_14031_(phase * 0.30F + i * 1.9F);
      poseStack.m_85836_();
      poseStack.m_252880_(x, y, z);
      poseStack.m_252781_(Axis.f_252436_.m_252977_(-angle * (180F / (float) Math.PI) + phase * 0.18F));
      // Tilt about Axis.f_252403_ centres on 18 degrees with an 8-degree-scaled variation per
      // shard.
      poseStack.m_252781_(Axis.f_252403_.m_252977_(18.0F + 8.0F * Mth.m_14031_(phase * 0.24F + i)));
      // At alpha 0.32 the base shard opacity is 0.32 × 0.52 ≈ 0.166 before the variation term.
      float shardAlpha = alpha * (0.52F + 0.10F * Mth.m_14031_(phase * 0.34F + i));
      // Even shards get the lighter colour (0.52, 0.91, 1.0), odd ones the deeper (0.27, 0.70,
      // 1.0).
      drawCrystalShard(poseStack, consumer, 0.065F, 0.28F,
          i % 2 == 0 ? 0.52F : 0.27F,
          i % 2 == 0 ? 0.91F : 0.70F,
          1.0F,
          shardAlpha);
      poseStack.m_85849_();
    }

    poseStack.m_85849_();
  }

  /**
   * Draws a hexagon in the current pose's y = 0 plane with two opposite edges removed: gapOffset
   * picks one gap and the other is three edges later modulo 6, so gapOffset 4 skips edges 4 and 1.
   * Each kept edge is drawn twice, once as a core beam and once as a halo 3.5 times as thick at 10
   * percent alpha.
   */
  private static void drawBrokenHexRing(
      PoseStack poseStack,
      VertexConsumer consumer,
      float radius,
      float thickness,
      float r,
      float g,
      float b,
      float alpha,
      int gapOffset) {
    // The matrix is read once, so the whole ring uses whatever transform the caller set up before
    // the call.
    Matrix4f matrix = poseStack.m_85850_().m_252922_();
    int sides = 6;
    // Offsetting by π/6 puts the corners at 30, 90, 150 degrees and so on, so edge i runs from 30
    // + 60i to 30 + 60(i + 1) degrees.
    float offset = (float) Math.PI / 6F;
    for (int i = 0; i < sides; i++) {
      // Two opposite edges are skipped to leave gaps in the ring
      if (i == gapOffset || i == (gapOffset + 3) % sides)
        continue;
      float first = offset + i * 6.2831855F / sides;
      float second = offset + (i + 1) * 6.2831855F / sides;
      float x1 = Mth.m_14089_(first) * radius;
      float z1 = Mth.m_14031_(first) * radius;
      float x2 = Mth.m_14089_(second) * radius;
      float z2 = Mth.m_14031_(second) * radius;
      drawFlatBeam(consumer, matrix, x1, z1, x2, z2, thickness, r, g, b, alpha);
      drawFlatBeam(consumer, matrix, x1, z1, x2, z2, thickness * 3.5F, r, g, b, alpha * 0.10F);
    }
  }

  /**
   * Draws a diamond in the pose's x-y plane: a faint fill quad at 16 percent alpha through (0,
   * top), (width, 0), (0, bottom) and (-width, 0), then four outline beams of differing alpha and
   * a thin centre line spanning 72 percent of the height. For width 0.24 and height 0.68, top is
   * 0.34 and bottom is -0.34.
   */
  private static void drawGlassPane(
      PoseStack poseStack,
      VertexConsumer consumer,
      float width,
      float height,
      float r,
      float g,
      float b,
      float alpha) {
    Matrix4f matrix = poseStack.m_85850_().m_252922_();
    float top = height * 0.5F;
    float bottom = -height * 0.5F;
    consumer.m_252986_(matrix, 0.0F, top, 0.0F).m_85950_(r, g, b, alpha * 0.16F).m_5752_();
    consumer.m_252986_(matrix, width, 0.0F, 0.0F).m_85950_(r, g, b, alpha * 0.16F).m_5752_();
    consumer.m_252986_(matrix, 0.0F, bottom, 0.0F).m_85950_(r, g, b, alpha * 0.16F).m_5752_();
    consumer.m_252986_(matrix, -width, 0.0F, 0.0F).m_85950_(r, g, b, alpha * 0.16F).m_5752_();

    drawPlanarBeam(consumer, matrix, 0.0F, top, width, 0.0F, 0.007F, r, g, b, alpha * 0.78F);
    drawPlanarBeam(consumer, matrix, width, 0.0F, 0.0F, bottom, 0.007F, r, g, b, alpha * 0.78F);
    drawPlanarBeam(consumer, matrix, 0.0F, bottom, -width, 0.0F, 0.007F, r, g, b, alpha * 0.60F);
    drawPlanarBeam(consumer, matrix, -width, 0.0F, 0.0F, top, 0.007F, r, g, b, alpha * 0.88F);
    drawPlanarBeam(consumer, matrix, 0.0F, top * 0.72F, 0.0F, bottom * 0.72F, 0.004F, r, g, b, alpha * 0.24F);
  }

  /**
   * Turns a segment in the z = 0 plane into a quad by offsetting both ends by thickness along the
   * perpendicular (-dy, dx) / length. For (0, 0.34) to (0.24, 0) at thickness 0.007, length is
   * about 0.416 and the offset is about (0.0057, 0.0040).
   */
  private static void drawPlanarBeam(
      VertexConsumer consumer,
      Matrix4f matrix,
      float x1,
      float y1,
      float x2,
      float y2,
      float thickness,
      float r,
      float g,
      float b,
      float alpha) {
    float dx = x2 - x1;
    float dy = y2 - y1;
    float length = Mth.m_14116_(dx * dx + dy * dy);
    // Near-zero segments are dropped because dividing by that length would give a meaningless
    // perpendicular.
    if (length < 0.0001F)
      return;

    float nx = -dy / length * thickness;
    float ny = dx / length * thickness;
    consumer.m_252986_(matrix, x1 - nx, y1 - ny, 0.0F).m_85950_(r, g, b, alpha).m_5752_();
    consumer.m_252986_(matrix, x2 - nx, y2 - ny, 0.0F).m_85950_(r, g, b, alpha).m_5752_();
    consumer.m_252986_(matrix, x2 + nx, y2 + ny, 0.0F).m_85950_(r, g, b, alpha).m_5752_();
    consumer.m_252986_(matrix, x1 + nx, y1 + ny, 0.0F).m_85950_(r, g, b, alpha).m_5752_();
  }

  /**
   * Uses the same perpendicular offset as drawPlanarBeam but in the x-z plane, and emits two
   * quads. The first is a ribbon running from one side at -thickness to the other at +thickness;
   * the second is an upright strip along the centreline at 45 percent alpha, so the beam has
   * visible width from more than one viewing angle.
   */
  private static void drawFlatBeam(
      VertexConsumer consumer,
      Matrix4f matrix,
      float x1,
      float z1,
      float x2,
      float z2,
      float thickness,
      float r,
      float g,
      float b,
      float alpha) {
    float dx = x2 - x1;
    float dz = z2 - z1;
    float length = Mth.m_14116_(dx * dx + dz * dz);
    if (length < 0.0001F)
      return;

    float nx = -dz / length * thickness;
    float nz = dx / length * thickness;
    consumer.m_252986_(matrix, x1 - nx, -thickness, z1 - nz).m_85950_(r, g, b, alpha).m_5752_();
    consumer.m_252986_(matrix, x2 - nx, -thickness, z2 - nz).m_85950_(r, g, b, alpha).m_5752_();
    consumer.m_252986_(matrix, x2 + nx, thickness, z2 + nz).m_85950_(r, g, b, alpha).m_5752_();
    consumer.m_252986_(matrix, x1 + nx, thickness, z1 + nz).m_85950_(r, g, b, alpha).m_5752_();
    consumer.m_252986_(matrix, x1, -thickness, z1).m_85950_(r, g, b, alpha * 0.45F).m_5752_();
    consumer.m_252986_(matrix, x2, -thickness, z2).m_85950_(r, g, b, alpha * 0.45F).m_5752_();
    consumer.m_252986_(matrix, x2, thickness, z2).m_85950_(r, g, b, alpha * 0.45F).m_5752_();
    consumer.m_252986_(matrix, x1, thickness, z1).m_85950_(r, g, b, alpha * 0.45F).m_5752_();
  }

  /**
   * Spins a crystal shard about two axes at different multiples of phase, with half-width size and
   * height 2.8 × size, inside its own m_85836_/m_85849_ pair so the spin stays local to the core.
   */
  private static void drawContainmentCore(
      PoseStack poseStack,
      VertexConsumer consumer,
      float size,
      float r,
      float g,
      float b,
      float alpha,
      float phase) {
    poseStack.m_85836_();
    poseStack.m_252781_(Axis.f_252436_.m_252977_(phase * 1.35F));
    poseStack.m_252781_(Axis.f_252529_.m_252977_(phase * 0.80F));
    drawCrystalShard(poseStack, consumer, size, size * 2.8F, r, g, b, alpha);
    poseStack.m_85849_();
  }

  /**
   * Builds a double pyramid from eight triangles: four run from the top point (0, halfHeight, 0)
   * and four from the bottom point to the square corners (±side, 0, ±side). Each face gets its own
   * alpha factor, upper faces 0.68 to 0.90 of alpha and lower ones 0.48 to 0.62, which gives a
   * faceted, shaded look.
   */
  private static void drawCrystalShard(
      PoseStack poseStack,
      VertexConsumer consumer,
      float halfWidth,
      float height,
      float r,
      float g,
      float b,
      float alpha) {
    Matrix4f matrix = poseStack.m_85850_().m_252922_();
    float halfHeight = height * 0.5F;
    float side = halfWidth;

    drawTriangle(consumer, matrix, 0.0F, halfHeight, 0.0F, -side, 0.0F, side, side, 0.0F, side, r, g, b, alpha);
    drawTriangle(consumer, matrix, 0.0F, halfHeight, 0.0F, side, 0.0F, side, side, 0.0F, -side, r, g, b, alpha * 0.82F);
    drawTriangle(consumer, matrix, 0.0F, halfHeight, 0.0F, side, 0.0F, -side, -side, 0.0F, -side, r, g, b, alpha * 0.68F);
    drawTriangle(consumer, matrix, 0.0F, halfHeight, 0.0F, -side, 0.0F, -side, -side, 0.0F, side, r, g, b, alpha * 0.90F);

    drawTriangle(consumer, matrix, 0.0F, -halfHeight, 0.0F, side, 0.0F, side, -side, 0.0F, side, r, g, b, alpha * 0.62F);
    drawTriangle(consumer, matrix, 0.0F, -halfHeight, 0.0F, side, 0.0F, -side, side, 0.0F, side, r, g, b, alpha * 0.54F);
    drawTriangle(consumer, matrix, 0.0F, -halfHeight, 0.0F, -side, 0.0F, -side, side, 0.0F, -side, r, g, b, alpha * 0.48F);
    drawTriangle(consumer, matrix, 0.0F, -halfHeight, 0.0F, -side, 0.0F, side, -side, 0.0F, -side, r, g, b, alpha * 0.58F);
  }

  // Emitted as a quad with the last vertex repeated, since the render type uses QUADS
  private static void drawTriangle(
      VertexConsumer consumer,
      Matrix4f matrix,
      float x1,
      float y1,
      float z1,
      float x2,
      float y2,
      float z2,
      float x3,
      float y3,
      float z3,
      float r,
      float g,
      float b,
      float alpha) {
    consumer.m_252986_(matrix, x1, y1, z1).m_85950_(r, g, b, alpha).m_5752_();
    consumer.m_252986_(matrix, x2, y2, z2).m_85950_(r, g, b, alpha).m_5752_();
    consumer.m_252986_(matrix, x3, y3, z3).m_85950_(r, g, b, alpha).m_5752_();
    consumer.m_252986_(matrix, x3, y3, z3).m_85950_(r, g, b, alpha).m_5752_();
  }
}
