/*
 * Lets a player slow their fall, with a server half and a client half. The client tick decides
 * each frame whether the local player should glide. It sends UpdateGlideStatePacket only when that
 * decision flips, and it plays sounds and trails particles. setPlayerGliding adds or drops the
 * player's UUID in the shared glidingPlayers set, and each server player tick caps the downward
 * speed of members. A deadline stored under mymod:can_glide_until gates gliding; once the level
 * time passes it, the tick removes the tag, drops membership and tells the client with
 * SyncGlideStatePacket.
 */
package com.example.mymod.YingJie;

import com.example.mymod.YingJie.ascension.YingJieAscension;
import com.example.mymod.YingJie.ascension.YingJieAscensionManager;
import com.example.mymod.YingJie.ascension.client.ClientYingJieAscensionState;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.SyncGlideStatePacket;
import com.example.mymod.networking.UpdateGlideStatePacket;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class YingJieMovementHandler {

    /**
     * Static, so it outlives a single server run, which is why onServerStopped clears it. Entries
     * leave on a stop request, ability loss, deadline expiry, logout or server stop.
     */
    private static final Set<UUID> glidingPlayers = new HashSet<>();

    /**
     * A stop request is always honoured. A start request is accepted only if the deadline tag
     * exists and has not passed; for server players it also needs abilities usable and Three
     * Flowers inactive. Only the ability-blocked refusal sends a false sync so the client drops
     * its local state.
     */
    public static void setPlayerGliding(Player player, boolean isGliding) {
        if (!isGliding) {
            glidingPlayers.remove(player.m_20148_());
            return;
        }

        if (player instanceof ServerPlayer serverPlayer) {
            if (!YingJieAscension.canUseAbilities(serverPlayer) || YingJieAscensionManager.isThreeFlowersActive(serverPlayer)) {
                glidingPlayers.remove(player.m_20148_());
                ModMessages.sendToPlayer(new SyncGlideStatePacket(false, 0L), serverPlayer);
                return;
            }
        }

        // A missing or expired deadline refuses the start silently, with no sync packet sent back.
        if (isGliding && player.getPersistentData().m_128441_("mymod:can_glide_until")
                && player.m_9236_().m_46467_() <= player.getPersistentData().m_128454_("mymod:can_glide_until")) {
            glidingPlayers.add(player.m_20148_());
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.START || event.player.m_9236_().m_5776_()) return;

        Player player = event.player;
        UUID playerUUID = player.m_20148_();

        if (player instanceof ServerPlayer serverPlayer
                && (!YingJieAscension.canUseAbilities(serverPlayer) || YingJieAscensionManager.isThreeFlowersActive(serverPlayer))) {
            // remove returns true only if the player was in the set, so the false sync goes out
            // once rather than on every tick while blocked.
            if (glidingPlayers.remove(playerUUID)) {
                ModMessages.sendToPlayer(new SyncGlideStatePacket(false, 0L), serverPlayer);
            }
            return;
        }

        // Glide permission expires after the stored game time
        if (player.getPersistentData().m_128441_("mymod:can_glide_until")) {
            long until = player.getPersistentData().m_128454_("mymod:can_glide_until");

            if (player.m_9236_().m_46467_() > until) {
                // Removing the tag means this branch fires once per expiry, so the sync packet is
                // not resent each tick.
                player.getPersistentData().m_128473_("mymod:can_glide_until");

                if (player instanceof ServerPlayer serverPlayer) {
                    ModMessages.sendToPlayer(new SyncGlideStatePacket(false, 0L), serverPlayer);
                }

                glidingPlayers.remove(playerUUID);
            }
        }

        // Slow the fall while gliding and prevent fall damage
        if (glidingPlayers.contains(playerUUID)) {
            Vec3 velocity = player.m_20184_();
            double maxFallSpeed = 0.005;

            // Example: a vertical speed of -0.08 is clamped to -0.005, while -0.004 is halved to
            // -0.002; upward or zero vertical motion is left unchanged.
            if (velocity.f_82480_ < -maxFallSpeed) {
                player.m_20334_(velocity.f_82479_, -maxFallSpeed, velocity.f_82481_);
            } else if (velocity.f_82480_ < 0) {
                player.m_20334_(velocity.f_82479_, velocity.f_82480_ * 0.5, velocity.f_82481_);
            }

            player.f_19789_ = 0;
            player.f_19864_ = true;
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Without this the UUID would stay in the set, and a returning player with a still-valid
        // tag would be slowed without asking to glide.
        glidingPlayers.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        glidingPlayers.clear();
    }

    @Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
    public static class ClientSide {

        /**
         * Last glide state sent to the server; comparing against it keeps the client from sending
         * a packet and playing a sound every tick.
         */
        private static boolean isGliding = false;

        @SubscribeEvent
        public static void onClientTick(TickEvent.ClientTickEvent event) {
            if (event.phase != TickEvent.Phase.END) return;

            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91074_ == null || mc.f_91073_ == null) return;

            boolean isCreativeFlying = mc.f_91074_.m_150110_().f_35935_;
            boolean threeFlowers = ClientYingJieAscensionState.get(mc.f_91074_.m_20148_())
                    .map(snapshot -> snapshot.threeFlowers())
                    .orElse(false);
            // Only the tag's presence is checked here, not its deadline value, so the server stays
            // the judge of expiry.
            boolean canGlide = !mc.f_91074_.m_20096_()
                    && !isCreativeFlying
                    && !threeFlowers
                    && mc.f_91074_.getPersistentData().m_128441_("mymod:can_glide_until");
            boolean jumpKeyDown = mc.f_91066_.f_92089_.m_90857_();

            boolean shouldGlide = canGlide && jumpKeyDown;

            // Only notify the server when the glide state changes
            if (shouldGlide != isGliding) {
                isGliding = shouldGlide;
                ModMessages.sendToServer(new UpdateGlideStatePacket(isGliding));

                if (isGliding) {
                    mc.f_91074_.m_5496_(SoundEvents.f_12317_, 0.5F, 1.8F);
                } else {
                    mc.f_91074_.m_5496_(SoundEvents.f_12314_, 0.3F, 2.0F);
                }
            }

            if (isGliding) {
                spawnGlideParticles(mc.f_91074_);

                // The ambient sound plays only when the player's tick counter is a multiple of 25,
                // for example at 0, 25 and 50.
                if (mc.f_91074_.f_19797_ % 25 == 0) {
                    mc.f_91073_.m_7785_(
                            mc.f_91074_.m_20185_(), mc.f_91074_.m_20186_(), mc.f_91074_.m_20189_(),
                            SoundEvents.f_11886_, SoundSource.PLAYERS,
                            0.2F, 1.5F, false
                    );
                }
            }
        }

        /**
         * Emits three particles per call at the player's position. Each moves roughly opposite the
         * horizontal motion at length 0.2, plus random jitter of up to 0.15 on x and z and 0.05 on
         * y.
         */
        private static void spawnGlideParticles(Player player) {
            Vec3 playerPos = player.m_20182_();
            Vec3 moveVec = player.m_20184_();

            Vec3 backVec = new Vec3(-moveVec.f_82479_, 0, -moveVec.f_82481_).m_82541_().m_82490_(0.2);

            // Fall back to the look direction when barely moving horizontally
            if (backVec.m_82556_() < 0.01) {
                backVec = player.m_20154_().m_82542_(-1, 0, -1).m_82541_().m_82490_(0.2);
            }

            for (int i = 0; i < 3; i++) {
                Vec3 particleMotion = backVec.m_82520_(
                        (BingJieEffectRenderer.random.nextDouble() - 0.5) * 0.3,
                        (BingJieEffectRenderer.random.nextDouble() - 0.5) * 0.1,
                        (BingJieEffectRenderer.random.nextDouble() - 0.5) * 0.3
                );

                player.m_20193_().m_7106_(ParticleTypes.f_123796_,
                        player.m_20185_(), player.m_20186_(), player.m_20189_(),
                        particleMotion.f_82479_, particleMotion.f_82480_, particleMotion.f_82481_);
            }
        }
    }
}
