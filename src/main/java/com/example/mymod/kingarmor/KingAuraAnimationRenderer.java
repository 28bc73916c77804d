/*
 * Draws animated aura quads while entities render: a flat ring under players wearing all four King
 * pieces, a layered back halo for those players once their player data has the aura unlocked, and
 * a ring under skeletons with a banner in the head slot. Both ring handlers pick a frame from
 * FRAMES using the client level's game time, so every ring on screen shows the same frame. Each
 * handler draws into the pose stack and buffer source handed in by its render event, keeping its
 * own transforms between m_85836_ and m_85849_. The halo path reuses the ring's current frame
 * texture and draws its layers through renderRoyalBackHalo and drawRoyalLayer.
 */
package com.example.mymod.kingarmor;

import com.example.mymod.MyMod;
import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.SkeletonModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.NonNullList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BannerItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Full-set aura renderer with two variants:
 *  - Player: animated ring at the feet (RenderPlayerEvent.Post hook), plus a back halo when the aura is unlocked
 *  - Skeleton Captain: animated ring at the feet of banner-wearing skeletons (RenderLivingEvent.Post hook)
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public class KingAuraAnimationRenderer {

    // Texture frames for the aura ring animation
    public static final ResourceLocation[] FRAMES = new ResourceLocation[] {
        new ResourceLocation("fantasyweapons", "textures/particle/ring_00000.png"),
        new ResourceLocation("fantasyweapons", "textures/particle/ring_00001.png"),
        new ResourceLocation("fantasyweapons", "textures/particle/ring_00002.png"),
        new ResourceLocation("fantasyweapons", "textures/particle/ring_00003.png"),
        new ResourceLocation("fantasyweapons", "textures/particle/ring_00004.png"),
        new ResourceLocation("fantasyweapons", "textures/particle/ring_00005.png"),
        new ResourceLocation("fantasyweapons", "textures/particle/ring_00006.png"),
        new ResourceLocation("fantasyweapons", "textures/particle/ring_00007.png"),
        new ResourceLocation("fantasyweapons", "textures/particle/ring_00008.png"),
        new ResourceLocation("fantasyweapons", "textures/particle/ring_00009.png"),
        new ResourceLocation("fantasyweapons", "textures/particle/ring_00010.png"),
        new ResourceLocation("fantasyweapons", "textures/particle/ring_00011.png"),
        new ResourceLocation("fantasyweapons", "textures/particle/ring_00012.png"),
        new ResourceLocation("fantasyweapons", "textures/particle/ring_00013.png"),
        new ResourceLocation("fantasyweapons", "textures/particle/ring_00014.png"),
        new ResourceLocation("fantasyweapons", "textures/particle/ring_00015.png"),
        new ResourceLocation("fantasyweapons", "textures/particle/ring_00016.png"),
        new ResourceLocation("fantasyweapons", "textures/particle/ring_00017.png"),
        new ResourceLocation("fantasyweapons", "textures/particle/ring_00018.png"),
        new ResourceLocation("fantasyweapons", "textures/particle/ring_00019.png"),
        new ResourceLocation("fantasyweapons", "textures/particle/ring_00020.png"),
        new ResourceLocation("fantasyweapons", "textures/particle/ring_00021.png"),
        new ResourceLocation("fantasyweapons", "textures/particle/ring_00022.png"),
        new ResourceLocation("fantasyweapons", "textures/particle/ring_00023.png"),
        new ResourceLocation("fantasyweapons", "textures/particle/ring_00024.png"),
        new ResourceLocation("fantasyweapons", "textures/particle/ring_00025.png"),
        new ResourceLocation("fantasyweapons", "textures/particle/ring_00026.png"),
        new ResourceLocation("fantasyweapons", "textures/particle/ring_00027.png"),
        new ResourceLocation("fantasyweapons", "textures/particle/ring_00028.png"),
        new ResourceLocation("fantasyweapons", "textures/particle/ring_00029.png"),
        new ResourceLocation("fantasyweapons", "textures/particle/ring_00030.png"),
        new ResourceLocation("fantasyweapons", "textures/particle/ring_00031.png"),
        new ResourceLocation("fantasyweapons", "textures/particle/ring_00032.png"),
        new ResourceLocation("fantasyweapons", "textures/particle/ring_00033.png"),
        new ResourceLocation("fantasyweapons", "textures/particle/ring_00034.png"),
        new ResourceLocation("fantasyweapons", "textures/particle/ring_00035.png"),
        new ResourceLocation("fantasyweapons", "textures/particle/ring_00036.png"),
        new ResourceLocation("fantasyweapons", "textures/particle/ring_00037.png"),
        new ResourceLocation("fantasyweapons", "textures/particle/ring_00038.png"),
        new ResourceLocation("fantasyweapons", "textures/particle/ring_00039.png"),
        new ResourceLocation("fantasyweapons", "textures/particle/ring_00040.png"),
        new ResourceLocation("fantasyweapons", "textures/particle/ring_00041.png"),
        new ResourceLocation("fantasyweapons", "textures/particle/ring_00042.png"),
        new ResourceLocation("fantasyweapons", "textures/particle/ring_00043.png"),
        new ResourceLocation("fantasyweapons", "textures/particle/ring_00044.png"),
        new ResourceLocation("fantasyweapons", "textures/particle/ring_00045.png"),
        new ResourceLocation("fantasyweapons", "textures/particle/ring_00046.png"),
        new ResourceLocation("fantasyweapons", "textures/particle/ring_00047.png"),
        new ResourceLocation("fantasyweapons", "textures/particle/ring_00048.png"),
        new ResourceLocation("fantasyweapons", "textures/particle/ring_00049.png"),
        new ResourceLocation("fantasyweapons", "textures/particle/ring_00050.png"),
        new ResourceLocation("fantasyweapons", "textures/particle/ring_00051.png"),
        new ResourceLocation("fantasyweapons", "textures/particle/ring_00052.png"),
        new ResourceLocation("fantasyweapons", "textures/particle/ring_00053.png"),
        new ResourceLocation("fantasyweapons", "textures/particle/ring_00054.png"),
        new ResourceLocation("fantasyweapons", "textures/particle/ring_00055.png"),
        new ResourceLocation("fantasyweapons", "textures/particle/ring_00056.png"),
        new ResourceLocation("fantasyweapons", "textures/particle/ring_00057.png"),
        new ResourceLocation("fantasyweapons", "textures/particle/ring_00058.png"),
        new ResourceLocation("fantasyweapons", "textures/particle/ring_00059.png"),
        new ResourceLocation("fantasyweapons", "textures/particle/ring_00060.png"),
        new ResourceLocation("fantasyweapons", "textures/particle/ring_00061.png"),
        new ResourceLocation("fantasyweapons", "textures/particle/ring_00062.png"),
        new ResourceLocation("fantasyweapons", "textures/particle/ring_00063.png"),
        new ResourceLocation("fantasyweapons", "textures/particle/ring_00064.png"),
        new ResourceLocation("fantasyweapons", "textures/particle/ring_00065.png"),
        new ResourceLocation("fantasyweapons", "textures/particle/ring_00066.png"),
        new ResourceLocation("fantasyweapons", "textures/particle/ring_00067.png"),
        new ResourceLocation("fantasyweapons", "textures/particle/ring_00068.png"),
        new ResourceLocation("fantasyweapons", "textures/particle/ring_00069.png"),
        new ResourceLocation("fantasyweapons", "textures/particle/ring_00070.png"),
        new ResourceLocation("fantasyweapons", "textures/particle/ring_00071.png"),
        new ResourceLocation("fantasyweapons", "textures/particle/ring_00072.png"),
    };
    /**
     * FRAMES holds 73 entries (ring_00000 to ring_00072), so at 1 tick per frame one loop takes 73
     * ticks; setting this to 2 doubles that to 146.
     */
    public static final int FRAME_DURATION = 1; // ticks per frame; lower = faster

    /**
     * Runs after each player model is drawn. It returns early unless m_6084_ is true and all four
     * armor slots hold the King pieces. It then draws the foot ring and, if the aura is unlocked,
     * the back halo.
     */
    @SubscribeEvent
    public static void onRenderPlayer(RenderPlayerEvent.Post evt) {
        Player player = evt.getEntity();
        if (!player.m_6084_() || !hasFullSet(player))
            return;

        // animate frames using the client level's game time
        long worldTime = Minecraft.m_91087_().f_91073_.m_46467_();
        // Dividing by FRAME_DURATION and taking the remainder keeps the index in 0..72; e.g.
        // worldTime 150 gives 150 % 73 = 4, which selects ring_00004.
        int frame = (int) ((worldTime / FRAME_DURATION) % FRAMES.length);
        ResourceLocation tex = FRAMES[frame];

        PoseStack poseStack = evt.getPoseStack();
        MultiBufferSource buffer = evt.getMultiBufferSource();
        VertexConsumer vertex;

        // The lift and scale below apply only until the matching m_85849_, which closes this
        // bracket before the halo opens its own.
        poseStack.m_85836_();
        // position at feet
        poseStack.m_85837_(0.0D, 0.01D, 0.0D);
        // The 0.01 lift keeps the quad just above the entity's origin plane; a half-size of 0.5
        // scaled by 1.5 makes the ring 1.5 units across.
        float scale = 1.5f;
        poseStack.m_85841_(scale, scale, scale);
        PoseStack.Pose pose = poseStack.m_85850_();
        vertex = buffer.m_6299_(RenderType.m_110458_(tex));

        float size = 0.5F;
        // The four corners lie in the y = 0 plane in the order (-s,-s), (-s,s), (s,s), (s,-s),
        // each with the UV of its own corner, so the texture maps once across the quad; all
        // corners are white at 0.75 alpha with an upward normal.
        vertex.m_252986_(pose.m_252922_(), -size, 0.0F, -size)
            .m_85950_(1.0F, 1.0F, 1.0F, 0.75F)
            .m_7421_(0.0F, 0.0F)
            .m_86008_(OverlayTexture.f_118083_)
            .m_85969_(15728880)
            .m_252939_(pose.m_252943_(), 0.0F, 1.0F, 0.0F)
            .m_5752_();
        vertex.m_252986_(pose.m_252922_(), -size, 0.0F, size)
            .m_85950_(1.0F, 1.0F, 1.0F, 0.75F)
            .m_7421_(0.0F, 1.0F)
            .m_86008_(OverlayTexture.f_118083_)
            .m_85969_(15728880)
            .m_252939_(pose.m_252943_(), 0.0F, 1.0F, 0.0F)
            .m_5752_();
        vertex.m_252986_(pose.m_252922_(), size, 0.0F, size)
            .m_85950_(1.0F, 1.0F, 1.0F, 0.75F)
            .m_7421_(1.0F, 1.0F)
            .m_86008_(OverlayTexture.f_118083_)
            .m_85969_(15728880)
            .m_252939_(pose.m_252943_(), 0.0F, 1.0F, 0.0F)
            .m_5752_();
        vertex.m_252986_(pose.m_252922_(), size, 0.0F, -size)
            .m_85950_(1.0F, 1.0F, 1.0F, 0.75F)
            .m_7421_(1.0F, 0.0F)
            .m_86008_(OverlayTexture.f_118083_)
            .m_85969_(15728880)
            .m_252939_(pose.m_252943_(), 0.0F, 1.0F, 0.0F)
            .m_5752_();
        poseStack.m_85849_();

        // If no player data resolves, the chain falls back to false, so the halo is skipped
        // instead of failing.
        boolean exaltedUnlocked = PlayerDataAccess.get(player)
            .resolve()
            .map(PlayerData::isLoneKingAuraUnlocked)
            .orElse(false);
        if (exaltedUnlocked) {
            // The halo takes the ring's current frame texture, so both effects advance through the
            // same frame index.
            renderExaltedPlayerHalo(evt, player, buffer, tex);
        }
    }

    /**
     * The two yaw fields are blended by partialTick and turned into the unit vector (sin, 0,
     * -cos). The pose is moved 0.31 along that vector and 1.52 up, then turned by 180 - bodyYaw so
     * the layers face out from the back. For bodyYaw 0 the offset is (0, 1.52, -0.31).
     */
    private static void renderExaltedPlayerHalo(RenderPlayerEvent.Post event, Player player,
                                                MultiBufferSource bufferSource, ResourceLocation texture) {
        PoseStack poseStack = event.getPoseStack();
        float partialTick = event.getPartialTick();
        float bodyYaw = Mth.m_14189_(partialTick, player.f_20884_, player.f_20883_);
        // 0.017453292 is π/180, which turns the yaw from degrees into radians for Math.sin and
        // Math.cos.
        double yawRadians = bodyYaw * 0.017453292F;
        Vec3 behindPlayer = new Vec3(Math.sin(yawRadians), 0.0, -Math.cos(yawRadians));
        // Adding partialTick to the tick count moves the layer rotation smoothly between ticks
        // instead of in whole-tick steps.
        float animationTick = player.f_19797_ + partialTick;

        poseStack.m_85836_();
        poseStack.m_85837_(behindPlayer.f_82479_ * 0.31, 1.52, behindPlayer.f_82481_ * 0.31);
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0f - bodyYaw));
        // 1.78 and 0.78 are the base size and alpha that the three layers scale from.
        renderRoyalBackHalo(poseStack, bufferSource, texture, 1.78f, 0.78f, animationTick);
        poseStack.m_85849_();
    }

    /**
     * Draws three quads around the current pose. The first layer is unrotated, tinted (1, 0.82,
     * 0.30) and sized by breathing. The second is larger and faint and turns 0.52 degrees per
     * tick. The third is smaller and paler and turns the other way at 0.74. With the player values
     * 1.78 and 0.78, the sizes come to about 1.78, 2.19 and 1.28, with alphas 0.78, 0.30 and 0.45.
     * The method is public, so any caller can supply its own pose, size and alpha.
     */
    public static void renderRoyalBackHalo(PoseStack poseStack, MultiBufferSource bufferSource,
                                           ResourceLocation texture, float baseSize, float baseAlpha,
                                           float animationTick) {
        // breathing moves 1 by 0.025 times the m_14031_ result, which changes at 0.09 per tick;
        // only the first layer's size uses it.
        float breathing = 1.0f + Mth.m_14031_(animationTick * 0.09f) * 0.025f;

        // Outer royal crown glow: layered toward the back of the player.
        drawRoyalLayer(poseStack, bufferSource, texture, baseSize * breathing, baseAlpha,
            0.0f, 1.0f, 0.82f, 0.30f, 0.035f);
        // Each layer gets its own depth (0.035, 0.025, 0.045), so the three coplanar squares sit
        // at separate offsets instead of sharing one plane.
        drawRoyalLayer(poseStack, bufferSource, texture, baseSize * 1.23f, baseAlpha * 0.38f,
            animationTick * 0.52f, 1.0f, 0.40f, 0.11f, 0.025f);
        drawRoyalLayer(poseStack, bufferSource, texture, baseSize * 0.72f, baseAlpha * 0.58f,
            -animationTick * 0.74f, 1.0f, 0.94f, 0.62f, 0.045f);
    }

    /**
     * Draws one square of side size centred on the pose. The square is first rotated by
     * rotationDegrees about f_252403_, then laid in the XY plane at z = depth with its normal
     * along +Z.
     */
    private static void drawRoyalLayer(PoseStack poseStack, MultiBufferSource bufferSource,
                                       ResourceLocation texture, float size, float alpha,
                                       float rotationDegrees, float red, float green, float blue,
                                       float depth) {
        poseStack.m_85836_();
        poseStack.m_252781_(Axis.f_252403_.m_252977_(rotationDegrees));
        PoseStack.Pose pose = poseStack.m_85850_();
        float half = size * 0.5f;
        VertexConsumer vertexConsumer = bufferSource.m_6299_(RenderType.m_234338_(texture));

        // The two lower corners (y = -half) scale green by 0.82, which gives a vertical tint
        // gradient across the square; the UVs put v = 0 on the top edge and v = 1 on the bottom.
        vertexConsumer.m_252986_(pose.m_252922_(), -half, -half, depth)
            .m_85950_(red, green * 0.82f, blue, alpha)
            .m_7421_(0.0f, 1.0f)
            .m_86008_(OverlayTexture.f_118083_)
            .m_85969_(15728880)
            .m_252939_(pose.m_252943_(), 0.0f, 0.0f, 1.0f)
            .m_5752_();
        vertexConsumer.m_252986_(pose.m_252922_(), -half, half, depth)
            .m_85950_(red, green, blue, alpha)
            .m_7421_(0.0f, 0.0f)
            .m_86008_(OverlayTexture.f_118083_)
            .m_85969_(15728880)
            .m_252939_(pose.m_252943_(), 0.0f, 0.0f, 1.0f)
            .m_5752_();
        vertexConsumer.m_252986_(pose.m_252922_(), half, half, depth)
            .m_85950_(red, green, blue, alpha)
            .m_7421_(1.0f, 0.0f)
            .m_86008_(OverlayTexture.f_118083_)
            .m_85969_(15728880)
            .m_252939_(pose.m_252943_(), 0.0f, 0.0f, 1.0f)
            .m_5752_();
        vertexConsumer.m_252986_(pose.m_252922_(), half, -half, depth)
            .m_85950_(red, green * 0.82f, blue, alpha)
            .m_7421_(1.0f, 1.0f)
            .m_86008_(OverlayTexture.f_118083_)
            .m_85969_(15728880)
            .m_252939_(pose.m_252943_(), 0.0f, 0.0f, 1.0f)
            .m_5752_();
        poseStack.m_85849_();
    }

    /**
     * Compares each armor slot's item by identity: slot 3 must hold the crown, 2 the chestplate, 1
     * the leggings and 0 the boots. An empty or different item in any one slot returns false.
     */
    private static boolean hasFullSet(Player player) {
        NonNullList<ItemStack> inv = player.m_150109_().f_35975_;
        return inv.get(3).m_41720_() == MyMod.KINGS_CROWN.get()
                && inv.get(2).m_41720_() == MyMod.KINGS_CHESTPLATE.get()
                && inv.get(1).m_41720_() == MyMod.KINGS_LEGGINGS.get()
                && inv.get(0).m_41720_() == MyMod.KINGS_BOOTS.get();
    }

    // ---- Skeleton Captain aura ----
    @SubscribeEvent
    public static void onRenderSkeletonCaptain(RenderLivingEvent.Post<Skeleton, SkeletonModel<Skeleton>> evt) {
        // The pattern match both filters and binds skel. The handler then requires a BannerItem in
        // the head slot and m_6084_ to be true before it draws anything.
        if (!(evt.getEntity() instanceof Skeleton skel)) return;
        // only tag skeletons wearing captaincy (use banner as visual tag)
        if (!(skel.m_6844_(EquipmentSlot.HEAD).m_41720_() instanceof BannerItem)) return;
        if (!skel.m_6084_()) return;
        long worldTime = Minecraft.m_91087_().f_91073_.m_46467_();
        // This uses the same clock and formula as the player ring, so captain rings and player
        // rings animate in step.
        int frame = (int) ((worldTime/ FRAME_DURATION) % FRAMES.length);
        ResourceLocation tex = FRAMES[frame];

        PoseStack poseStack = evt.getPoseStack();
        MultiBufferSource buffer = evt.getMultiBufferSource();
        VertexConsumer vertex;
        poseStack.m_85836_();
        // A 0.05 lift, with a half-size of 0.6 scaled by 1.2, gives a ring 1.44 units across at
        // 0.6 alpha, slightly narrower than the player's 1.5.
        poseStack.m_85837_(0.0D, 0.05D, 0.0D);
        float scale = 1.2f;
        poseStack.m_85841_(scale, scale, scale);
        PoseStack.Pose pose = poseStack.m_85850_();
        vertex = buffer.m_6299_(RenderType.m_110458_(tex));
        float size = 0.6F;
        float a = 0.6F;
        float r = 1.0F;
        float g = 1.0F;
        float b = 1.0F;
        // The corner and UV order is the same as in the player ring; the colour comes from r, g, b
        // and a.
        vertex.m_252986_(pose.m_252922_(), -size, 0.0F, -size)
            .m_85950_(r, g, b, a).m_7421_(0.0F, 0.0F).m_86008_(OverlayTexture.f_118083_)
            .m_85969_(15728880).m_252939_(pose.m_252943_(), 0.0F, 1.0F, 0.0F).m_5752_();
        vertex.m_252986_(pose.m_252922_(), -size, 0.0F, size)
            .m_85950_(r, g, b, a).m_7421_(0.0F, 1.0F).m_86008_(OverlayTexture.f_118083_)
            .m_85969_(15728880).m_252939_(pose.m_252943_(), 0.0F, 1.0F, 0.0F).m_5752_();
        vertex.m_252986_(pose.m_252922_(), size, 0.0F, size)
            .m_85950_(r, g, b, a).m_7421_(1.0F, 1.0F).m_86008_(OverlayTexture.f_118083_)
            .m_85969_(15728880).m_252939_(pose.m_252943_(), 0.0F, 1.0F, 0.0F).m_5752_();
        vertex.m_252986_(pose.m_252922_(), size, 0.0F, -size)
            .m_85950_(r, g, b, a).m_7421_(1.0F, 0.0F).m_86008_(OverlayTexture.f_118083_)
            .m_85969_(15728880).m_252939_(pose.m_252943_(), 0.0F, 1.0F, 0.0F).m_5752_();
        poseStack.m_85849_();
    }
}
