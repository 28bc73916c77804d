/*
 * Client-side visuals for a local player wearing WATCHER_HELMET. Before a living entity renders,
 * an invisible one is made visible for that render and set back afterwards, with
 * originalInvisibility recording what to undo. After entities are drawn, players selected by
 * m_5833_ within range are drawn again through cached VisibleSpectatorPlayer copies. These copies
 * are refreshed from the real player each frame and dropped once that player no longer qualifies
 * or the helmet comes off.
 */
package com.example.mymod.Divine.watcherhelmet;

import com.example.mymod.MyMod;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

//三星徽章渲染器，用于凝视
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = {Dist.CLIENT})
public class WatcherHelmetRenderHandler {
    //原始隐身状态Map
    private static final Map<UUID, Boolean> originalInvisibility = new HashMap<>();
    // 缓存可见观察者玩家模型
    private static final Map<UUID, VisibleSpectatorPlayer> spectatorRenderers = new HashMap<>();

    //渲染实体生物事件处理
    @SubscribeEvent
    public static void onRenderLivingPre(RenderLivingEvent.Pre<?, ?> event) {
        // Without a local player or the helmet, entities keep their usual invisibility.
        Player localPlayer = Minecraft.m_91087_().f_91074_;
        if (localPlayer == null) return;
        if (!isWearingWatcherHelmet(localPlayer)) return;
        LivingEntity entity = event.getEntity();
        UUID id = entity.m_20148_();
        // Only invisible entities are recorded, and an existing entry is kept, so Post knows
        // exactly which entities to make invisible again.
        if (entity.m_20145_()) {
            if (!originalInvisibility.containsKey(id)) {
                originalInvisibility.put(id, true);
            }
            entity.m_6842_(false);
        }
    }

    //渲染实体生物后事件处理
    @SubscribeEvent
    public static void onRenderLivingPost(RenderLivingEvent.Post<?, ?> event) {
        //恢复原始隐身状态
        LivingEntity entity = event.getEntity();
        UUID id = entity.m_20148_();
        // There is no helmet check here: restoring follows only the map, so an entity changed in
        // Pre is restored even if the helmet came off in between.
        if (originalInvisibility.containsKey(id)) {
            entity.m_6842_(true);
            originalInvisibility.remove(id);
        }
    }

    //佩戴三星徽章时直接渲染旁观模式玩家
    @SubscribeEvent
    public static void onRenderSpectators(RenderLevelStageEvent event) {
        // Runs at AFTER_ENTITIES so the copies are drawn after the world's entities.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;

        Minecraft minecraft = Minecraft.m_91087_();
        Player localPlayer = minecraft.f_91074_;
        // Clearing the cache here drops every copy once the helmet is off or there is no level.
        if (localPlayer == null || minecraft.f_91073_ == null || !isWearingWatcherHelmet(localPlayer)) {
            spectatorRenderers.clear();
            return;
        }

        Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();
        float partialTick = event.getPartialTick();
        boolean renderedAny = false;
        Set<UUID> activeSpectators = new HashSet<>();
        for (Player target : minecraft.f_91073_.m_6907_()) {
            // Skips the local player, players failing m_6084_, and any target for which m_5833_ is
            // false.
            if (target == localPlayer || !target.m_6084_() || !target.m_5833_()) continue;
            // 16384 is 128 × 128; targets whose m_20280_ value against the local player exceeds it
            // are not drawn.
            if (target.m_20280_(localPlayer) > 16384.0D) continue;

            activeSpectators.add(target.m_20148_());
            // Reuses the cached copy unless none exists or it belongs to a different ClientLevel,
            // in which case a new one is built for the current level.
            VisibleSpectatorPlayer ghost = spectatorRenderers.compute(
                    target.m_20148_(),
                    (uuid, existingGhost) -> existingGhost == null || existingGhost.m_9236_() != minecraft.f_91073_
                            ? new VisibleSpectatorPlayer(minecraft.f_91073_, target)
                            : existingGhost
            );
            // Copying the previous-tick fields as well keeps the interpolation below in step with
            // the real player.
            ghost.copyRenderState(target);

            // Push and pop are paired in try/finally so the shared pose stack stays balanced even
            // if rendering throws.
            event.getPoseStack().m_85836_();
            try {
                // Position is interpolated between previous and current values by partialTick and
                // made relative to the camera; the copy is lit at FULL_BRIGHT whatever the local
                // light.
                minecraft.m_91290_().m_114384_(
                        ghost,
                        Mth.m_14139_(partialTick, ghost.f_19854_, ghost.m_20185_()) - camera.f_82479_,
                        Mth.m_14139_(partialTick, ghost.f_19855_, ghost.m_20186_()) - camera.f_82480_,
                        Mth.m_14139_(partialTick, ghost.f_19856_, ghost.m_20189_()) - camera.f_82481_,
                        Mth.m_14179_(partialTick, ghost.f_19859_, ghost.m_146908_()),
                        partialTick,
                        event.getPoseStack(),
                        minecraft.m_91269_().m_110104_(),
                        LightTexture.FULL_BRIGHT
                );
            } finally {
                event.getPoseStack().m_85849_();
            }
            renderedAny = true;
        }

        // Removes cached copies for players not drawn this frame, so the map holds only the
        // current set.
        spectatorRenderers.keySet().retainAll(activeSpectators);

        // Flushes the shared buffer source only when at least one copy was submitted.
        if (renderedAny) {
            minecraft.m_91269_().m_110104_().m_109911_();
        }
    }

    //判断玩家是否佩戴三星徽章
    private static boolean isWearingWatcherHelmet(Player player) {
        return player.m_6844_(EquipmentSlot.HEAD).m_41720_() == MyMod.WATCHER_HELMET.get();
    }

    // 观察者模型渲染时强制可见
    private static final class VisibleSpectatorPlayer extends RemotePlayer {
        /**
         * Builds a RemotePlayer in the given level from the source's m_36316_ value; all other
         * state arrives through copyRenderState.
         */
        private VisibleSpectatorPlayer(ClientLevel level, Player source) {
            super(level, source.m_36316_());
        }

        /**
         * The copy is updated only through this method, so every position, rotation, pose and
         * equipment value the renderer reads comes from here.
         */
        private void copyRenderState(Player source) {
            this.m_6034_(source.m_20185_(), source.m_20186_(), source.m_20189_());
            this.f_19854_ = source.f_19854_;
            this.f_19855_ = source.f_19855_;
            this.f_19856_ = source.f_19856_;
            this.m_146922_(source.m_146908_());
            this.f_19859_ = source.f_19859_;
            this.m_146926_(source.m_146909_());
            this.f_19860_ = source.f_19860_;
            this.f_20883_ = source.f_20883_;
            this.f_20884_ = source.f_20884_;
            this.f_20885_ = source.f_20885_;
            this.f_20886_ = source.f_20886_;
            this.f_19797_ = source.f_19797_;
            this.m_20124_(source.m_20089_());
            this.m_20260_(source.m_6144_());
            // Forces the copy visible even when the source is not.
            this.m_6842_(false);
            // 完整拷贝双手与装备状态
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                // Copies the item in each equipment slot, hands and armor alike.
                this.m_8061_(slot, source.m_6844_(slot));
            }
        }

        /**
         * Returns false where the selected targets returned true, so the copy does not pass the
         * same m_5833_ check that picked its source.
         */
        @Override
        public boolean m_5833_() {
            return false;
        }
    }
}
