package com.example.mymod.trident;

import com.example.mymod.Divine.GodformHandler;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side handler for the spatial rift effect around the player
 * while charging the thunder trident.
 * 
 * This creates a swirling space distortion effect that:
 * - Appears once charging reaches RIFT_START_PROGRESS
 * - Contracts inward toward the player as charging approaches 100%
 * - Plays a sound and a particle burst when full charge is reached
 * - Stops when the trident is no longer being charged
 * 
 * The effect uses particle systems to create a spatial rift/portal visual.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public class ThunderTridentSpaceRiftHandler {
    // Rift appears when charging reaches this progress (0.0-1.0)
    private static final float RIFT_START_PROGRESS = 0.25f;
    
    // Rift contracts from this distance to this distance during charging
    private static final float MAX_RIFT_RADIUS = 3.0f;
    private static final float MIN_RIFT_RADIUS = 1.0f;
    
    // Track if we've already played the full-charge sound during the current charge
    private static boolean justReachedFullCharge = false;

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;
        if (event.phase == TickEvent.Phase.START) return;
        
        Player player = mc.f_91074_;
        
        // Check if player is using a thunder trident and has reached charge
        if (player.m_6117_() && player.m_21211_().m_41720_() instanceof ThunderTrident) {
            ItemStack mainHand = player.m_21211_();
            
            // Calculate charge progress
            int maxUseTime = mainHand.m_41779_();
            int timeCharged = maxUseTime - player.m_21212_();
            
            // Check if Godform is active to reduce charging time
            boolean hasGodform = GodformHandler.isGodified(player);
            int maxChargeTime = hasGodform ? 40 : 100; // 2s with Godform, 5s without
            
            float chargeProgress = (float) timeCharged / maxChargeTime;
            
            // Play charge sound when reaching full charge
            if (chargeProgress >= 1.0f && !justReachedFullCharge) {
                justReachedFullCharge = true;
                mc.f_91073_.m_6263_(player, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_12563_, SoundSource.PLAYERS, 0.7f, 1.5f);
                
                // Spawn a burst of particles in a circle around the player
                for (int i = 0; i < 360; i += 10) {
                    double angle = Math.toRadians(i);
                    double xSpeed = Math.cos(angle) * 1.3;
                    double zSpeed = Math.sin(angle) * 1.3;
                    mc.f_91073_.m_7106_(ParticleTypes.f_123797_,
                        player.m_20185_(), player.m_20186_() + 0.1, player.m_20189_(),
                        xSpeed, 0.1, zSpeed);
                }
            } else if (chargeProgress < 1.0f) {
                justReachedFullCharge = false;
            }
            
            // If we've reached the start of rift display
            if (chargeProgress >= RIFT_START_PROGRESS) {
                // Calculate rift contraction from HUGE to tiny as we reach 100%
                // At RIFT_START_PROGRESS = radius is at MAX
                // At 100% = radius is at MIN
                float progressAboveStart = (chargeProgress - RIFT_START_PROGRESS) / (1.0f - RIFT_START_PROGRESS);
                // Clamp to 0-1 so the radius stays at MIN once fully charged
                progressAboveStart = Mth.m_14036_(progressAboveStart, 0.0f, 1.0f);
                
                // Get random source for rift effects
                RandomSource random = mc.f_91073_.f_46441_;
                
                // Create the spatial rift effect using particles
                // Contract from HUGE to tiny
                float riftRadius = MAX_RIFT_RADIUS - (progressAboveStart * (MAX_RIFT_RADIUS - MIN_RIFT_RADIUS));
                int particlesPerTick = 2 + (int)(progressAboveStart * 5);
                
                for (int i = 0; i < particlesPerTick; i++) {
                    // Random angle around the player
                    double angle = random.m_188500_() * Math.PI * 2;
                    
                    // Particle position at the rift surface
                    double startX = player.m_20185_() + riftRadius * Math.cos(angle);
                    double startY = player.m_20186_() + -0.1; // Just below the player's feet
                    double startZ = player.m_20189_() + riftRadius * Math.sin(angle);
                    
                    // Particle velocity - toward the player with tangential component
                    double dx = player.m_20185_() - startX;
                    double dz = player.m_20189_() - startZ;
                    
                    // Tangential vector (perpendicular to radial)
                    double tangentX = -dz;
                    double tangentZ = dx;
                    
                    // Speed increases with charge progress for dramatic effect
                    float speedMult = 0.7f + (progressAboveStart * 0.6f);
                    double velX = (dx + tangentX * 0.5) * speedMult;
                    double velZ = (dz + tangentZ * 0.5) * speedMult;
                    
                    // Spawn the swirling rift particles
                    mc.f_91073_.m_7106_(
                        ParticleTypes.f_123760_, 
                        startX, startY, startZ, 
                        velX, 0.0, velZ);
                }
                
                // Add occasional crackle particles inside the rift
                if (random.m_188503_(3) == 0) {
                    double angle = random.m_188500_() * Math.PI * 2;
                    double crackRadius = riftRadius * 0.8;
                    double crackX = player.m_20185_() + crackRadius * Math.cos(angle);
                    double crackZ = player.m_20189_() + crackRadius * Math.sin(angle);
                    
                    mc.f_91073_.m_7106_(
                        ParticleTypes.f_123808_,
                        crackX, player.m_20186_() + 0.1, crackZ,
                        0.0, 0.1, 0.0);
                }
                
                // Add occasional particles close to the player
                if (random.m_188503_(5) == 0) {
                    double angle = random.m_188500_() * Math.PI * 2;
                    double portalRadius = 0.5 + (random.m_188500_() * 0.5);
                    double portalX = player.m_20185_() + portalRadius * Math.cos(angle);
                    double portalZ = player.m_20189_() + portalRadius * Math.sin(angle);
                    
                    // These particles drift upward slightly
                    mc.f_91073_.m_7106_(
                        ParticleTypes.f_123745_,
                        portalX, player.m_20186_(), portalZ,
                        0.0, 0.05, 0.0);
                }
            }
        } else {
            // Reset when not charging
            justReachedFullCharge = false;
        }
    }
}
