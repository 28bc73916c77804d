package com.example.mymod.YingJie;

import com.example.mymod.ModDamageSources;
import com.example.mymod.YingJie.ascension.YingJieAscension;
import com.example.mymod.kingarmor.boss.EmberThroneTeamRules;
import com.example.mymod.kingarmor.legion.LegionRelations;
import com.example.mymod.networking.BingJieEffectPacket;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.trident.GrandJudgmentManager;
import com.example.mymod.trident.ThunderTridentEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class BingJieHandler {

    private static final UUID BING_JIE_ARMOR_REDUCTION_ID = UUID.fromString("bf151594-0f1d-458d-8681-c59bb41d4353");

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
            CompoundTag data = player.getPersistentData();
            String bingJieKey = "mymod:bing_jie_active_until";
            if (!data.contains(bingJieKey) || !YingJieAscension.canUseAbilities(player)) continue;
            long endTime = data.getLong(bingJieKey);
            long currentTime = player.level().getGameTime();
            double centerX = data.getDouble("mymod:bing_jie_center_x");
            double centerY = data.getDouble("mymod:bing_jie_center_y");
            double centerZ = data.getDouble("mymod:bing_jie_center_z");
            if (currentTime >= endTime) {
                data.remove(bingJieKey);
                data.remove("mymod:bing_jie_center_x");
                data.remove("mymod:bing_jie_center_y");
                data.remove("mymod:bing_jie_center_z");
                data.remove("mymod:bing_jie_dao_consumed");

                ModMessages.sendToAllAround(
                    new BingJieEffectPacket(player.getUUID(), new Vec3(centerX, centerY, centerZ), 0, false, 0L),
                    player.level().dimension(),
                    centerX, centerY, centerZ,
                    64 // Packet radius
                );
                continue;
            }
            int consumedLayers = data.getInt("mymod:bing_jie_dao_consumed");
            int radius = 10;
            AABB area = new AABB(centerX - radius, centerY - 2, centerZ - radius, centerX + radius, centerY + 4, centerZ + radius);
            if ( currentTime % 10 == 0) {
                List<LivingEntity> targets = player.level().getEntitiesOfClass(LivingEntity.class, area, e -> e != player && e.isAlive() && !LegionRelations.isOwnedLegionMember(player, e));
                float baseDamage = 1.0F * consumedLayers;
                baseDamage *= YingJieHelper.getYuhuaDamageMultiplier(player);
                for (LivingEntity target : targets) {
                    DamageSource bingJieSource = new DamageSource(player.level().registryAccess().registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(ModDamageSources.BING_JIE), player);
                    target.hurt(bingJieSource, baseDamage);
                    target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30, 1));
                }
            }

            List<Projectile> projectiles = new ArrayList<>(
                player.level().getEntitiesOfClass(Projectile.class, area,
                    p -> (p.getOwner() == null || !p.getOwner().getUUID().equals(player.getUUID()))
                        && !EmberThroneTeamRules.areAllied(player, p)));
            if (player.level() instanceof ServerLevel serverLevel) {
                for (ThunderTridentEntity trident : GrandJudgmentManager.releaseInside(serverLevel, area)) {
                    if (trident.getOwner() != null && trident.getOwner().getUUID().equals(player.getUUID())) continue;
                    if (EmberThroneTeamRules.areAllied(player, trident)) continue;
                    if (!projectiles.contains(trident)) projectiles.add(trident);
                }
            }
            for (Projectile proj : projectiles) {
                if (proj instanceof ThunderTridentEntity thunderTrident) {
                    thunderTrident.dispelGrandProjection();
                }
                proj.setDeltaMovement(proj.getDeltaMovement().scale(-1.6));
            }
            if (consumedLayers >= 5 && player.getBoundingBox().intersects(area)) {
                if (currentTime % 20 == 0) {
                    player.heal(1.0F);
                }
            }
            if (player.getBoundingBox().intersects(area)) {
                player.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
                player.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 10, 0, true, false));
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onPlayerHurtInBingJie(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (!YingJieAscension.canUseAbilities(player)) {
            return;
        }
        if (event.getSource().is(ModDamageSources.CELESTIAL_JUDGMENT)) {
            return;
        }
        CompoundTag data = player.getPersistentData();
        int consumedLayers = data.getInt("mymod:bing_jie_dao_consumed");
        if (!isPlayerInBingJieArea(player)) {
            return;
        }
        if (consumedLayers >= 4) {
            event.setAmount(event.getAmount() * 0.8F);
            Entity attacker = event.getSource().getEntity();
            if (attacker instanceof LivingEntity) {
                LivingEntity livingAttacker = (LivingEntity) attacker;
                AttributeModifier armorReduction = new AttributeModifier(BING_JIE_ARMOR_REDUCTION_ID, "BingJie Armor Reduction", -5.0, AttributeModifier.Operation.ADDITION);
                livingAttacker.getAttribute(Attributes.ARMOR).removeModifier(BING_JIE_ARMOR_REDUCTION_ID);
                livingAttacker.getAttribute(Attributes.ARMOR).addTransientModifier(armorReduction);
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerTakingFatalDamageInBingJie(LivingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (!YingJieAscension.canUseAbilities(player)) {
            return;
        }
        if (event.getSource().is(ModDamageSources.TRIBULATION_LIGHTNING)) {
            return;
        }
        CompoundTag data = player.getPersistentData();
        if (!data.contains("mymod:bing_jie_active_until")) return;
        if (!isPlayerInBingJieArea(player)) return;
        int consumedLayers = data.getInt("mymod:bing_jie_dao_consumed");
        if (consumedLayers >= 5) {
            float finalDamage = event.getAmount();
            if (player.getHealth() - finalDamage <= 0.0F) {
                event.setCanceled(true);
                player.setHealth(1.0F);
                player.level().playSound(null, player.blockPosition(), SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 1.0F, 1.5F);
            }
        }
    }

    private static boolean isPlayerInBingJieArea(Player player) {
        CompoundTag data = player.getPersistentData();
        if (!data.contains("mymod:bing_jie_active_until")) return false;
        double centerX = data.getDouble("mymod:bing_jie_center_x");
        double centerY = data.getDouble("mymod:bing_jie_center_y");
        double centerZ = data.getDouble("mymod:bing_jie_center_z");
        int radius = 10;
        AABB area = new AABB(centerX - radius, centerY - 2, centerZ - radius, centerX + radius, centerY + 4, centerZ + radius);
        return player.getBoundingBox().intersects(area);
    }
}
