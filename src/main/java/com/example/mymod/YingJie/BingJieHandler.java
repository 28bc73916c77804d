/*
 * Runs an area effect for a player, driven by persistent-data keys that hold an end tick, a centre
 * point and a consumed-layer count. The server tick pass walks every online player with an active
 * end key. Inside a box around the stored centre it damages other living entities every 10 ticks,
 * turns back foreign projectiles on every tick, and supports the owner. Once the end tick is
 * reached it drops the keys and notifies nearby clients. Two damage listeners reuse the same box
 * through isPlayerInBingJieArea: they cut damage at four or more layers and block lethal damage at
 * five or more.
 */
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

    /**
     * Fixed id for the modifier put on attackers. Because the modifier is removed by this id
     * before it is added, each attacker carries at most one copy.
     */
    private static final UUID BING_JIE_ARMOR_REDUCTION_ID = UUID.fromString("bf151594-0f1d-458d-8681-c59bb41d4353");

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase is handled, so the zone logic runs once per server tick.
        if (event.phase != TickEvent.Phase.END) return;
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            CompoundTag data = player.getPersistentData();
            String bingJieKey = "mymod:bing_jie_active_until";
            // When abilities are unavailable the player is skipped before the expiry check. The
            // keys therefore stay stored, and the zone carries on if abilities return before the
            // end tick.
            if (!data.m_128441_(bingJieKey) || !YingJieAscension.canUseAbilities(player)) continue;
            long endTime = data.m_128454_(bingJieKey);
            long currentTime = player.m_9236_().m_46467_();
            double centerX = data.m_128459_("mymod:bing_jie_center_x");
            double centerY = data.m_128459_("mymod:bing_jie_center_y");
            double centerZ = data.m_128459_("mymod:bing_jie_center_z");
            // On expiry every zone key is removed, including the layer count, so
            // isPlayerInBingJieArea and both damage listeners stop applying at once. The packet
            // goes to clients within 64 blocks of the centre.
            if (currentTime >= endTime) {
                data.m_128473_(bingJieKey);
                data.m_128473_("mymod:bing_jie_center_x");
                data.m_128473_("mymod:bing_jie_center_y");
                data.m_128473_("mymod:bing_jie_center_z");
                data.m_128473_("mymod:bing_jie_dao_consumed");

                ModMessages.sendToAllAround(
                    new BingJieEffectPacket(player.m_20148_(), new Vec3(centerX, centerY, centerZ), 0, false, 0L),
                    player.m_9236_().m_46472_(),
                    centerX, centerY, centerZ,
                    64 // Packet radius
                );
                continue;
            }
            // A missing layer count gives 0, which makes the periodic damage 0 and turns off the
            // 4-layer and 5-layer branches.
            int consumedLayers = data.m_128451_("mymod:bing_jie_dao_consumed");
            int radius = 10;
            // The box reaches 10 blocks out horizontally but only 2 below and 4 above the centre.
            // For centre (0, 64, 0) it covers x and z from -10 to 10 and y from 62 to 68.
            // isPlayerInBingJieArea builds the same box and must be kept in step.
            AABB area = new AABB(centerX - radius, centerY - 2, centerZ - radius, centerX + radius, centerY + 4, centerZ + radius);
            // Pulses follow world time, not the zone start, so they land on ticks divisible by 10.
            // The owner and the owner's own legion members are excluded from targets.
            if ( currentTime % 10 == 0) {
                List<LivingEntity> targets = player.m_9236_().m_6443_(LivingEntity.class, area, e -> e != player && e.m_6084_() && !LegionRelations.isOwnedLegionMember(player, e));
                // Damage is 1 per consumed layer times the Yuhua multiplier. For example, 3 layers
                // with a multiplier of 1.5 deal 4.5 to each target per pulse.
                float baseDamage = 1.0F * consumedLayers;
                baseDamage *= YingJieHelper.getYuhuaDamageMultiplier(player);
                for (LivingEntity target : targets) {
                    // Each target gets a fresh source that names the owner as the causing entity.
                    DamageSource bingJieSource = new DamageSource(player.m_9236_().m_9598_().m_175515_(Registries.f_268580_).m_246971_(ModDamageSources.BING_JIE), player);
                    target.m_6469_(bingJieSource, baseDamage);
                    target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 30, 1));
                }
            }

            // Projectiles with no owner are caught too; only the owner's own shots and those
            // allied under EmberThroneTeamRules are spared. The result is copied into an ArrayList
            // so tridents can be appended below.
            List<Projectile> projectiles = new ArrayList<>(
                player.m_9236_().m_6443_(Projectile.class, area,
                    p -> (p.m_19749_() == null || !p.m_19749_().m_20148_().equals(player.m_20148_()))
                        && !EmberThroneTeamRules.areAllied(player, p)));
            if (player.m_9236_() instanceof ServerLevel serverLevel) {
                // Tridents returned by GrandJudgmentManager.releaseInside pass the same owner and
                // alliance filter. The contains check matters: a trident listed twice would be
                // scaled twice by -1.6 and end up moving forward at 2.56 times its speed.
                for (ThunderTridentEntity trident : GrandJudgmentManager.releaseInside(serverLevel, area)) {
                    if (trident.m_19749_() != null && trident.m_19749_().m_20148_().equals(player.m_20148_())) continue;
                    if (EmberThroneTeamRules.areAllied(player, trident)) continue;
                    if (!projectiles.contains(trident)) projectiles.add(trident);
                }
            }
            for (Projectile proj : projectiles) {
                if (proj instanceof ThunderTridentEntity thunderTrident) {
                    thunderTrident.dispelGrandProjection();
                }
                // The vector read from the projectile is scaled by -1.6 and written back, so (0.5,
                // 0, 0) becomes (-0.8, 0, 0). This repeats on every tick the projectile stays
                // inside the box.
                proj.m_20256_(proj.m_20184_().m_82490_(-1.6));
            }
            // At five or more layers, 1.0F is applied to the owner every 20 ticks of world time
            // while the owner touches the box.
            if (consumedLayers >= 5 && player.m_20191_().m_82381_(area)) {
                if (currentTime % 20 == 0) {
                    player.m_5634_(1.0F);
                }
            }
            // Inside the box the owner loses the effect that pulses put on targets. The owner also
            // gets a 10-tick ambient effect without particles; it is renewed each tick, so it
            // lapses about half a second after leaving.
            if (player.m_20191_().m_82381_(area)) {
                player.m_21195_(MobEffects.f_19597_);
                player.m_7292_(new MobEffectInstance(MobEffects.f_19607_, 10, 0, true, false));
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
        // Damage of the CELESTIAL_JUDGMENT type is never reduced.
        if (event.getSource().m_276093_(ModDamageSources.CELESTIAL_JUDGMENT)) {
            return;
        }
        CompoundTag data = player.getPersistentData();
        int consumedLayers = data.m_128451_("mymod:bing_jie_dao_consumed");
        // isPlayerInBingJieArea returns false when no zone is active, so a leftover layer count
        // has no effect.
        if (!isPlayerInBingJieArea(player)) {
            return;
        }
        if (consumedLayers >= 4) {
            // Four or more layers cut the hurt amount by 20%, so 10 becomes 8.
            event.setAmount(event.getAmount() * 0.8F);
            Entity attacker = event.getSource().m_7639_();
            if (attacker instanceof LivingEntity) {
                LivingEntity livingAttacker = (LivingEntity) attacker;
                AttributeModifier armorReduction = new AttributeModifier(BING_JIE_ARMOR_REDUCTION_ID, "BingJie Armor Reduction", -5.0, AttributeModifier.Operation.ADDITION);
                // Removing by the fixed id before adding keeps repeated hits at a single -5.0
                // ADDITION modifier instead of stacking.
                livingAttacker.m_21051_(Attributes.f_22284_).m_22120_(BING_JIE_ARMOR_REDUCTION_ID);
                livingAttacker.m_21051_(Attributes.f_22284_).m_22118_(armorReduction);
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
        // TRIBULATION_LIGHTNING is let through so FeishengJieHandler's strikes are not blocked
        // here. HIGHEST priority puts this check ahead of other damage listeners.
        if (event.getSource().m_276093_(ModDamageSources.TRIBULATION_LIGHTNING)) {
            return;
        }
        CompoundTag data = player.getPersistentData();
        if (!data.m_128441_("mymod:bing_jie_active_until")) return;
        if (!isPlayerInBingJieArea(player)) return;
        int consumedLayers = data.m_128451_("mymod:bing_jie_dao_consumed");
        if (consumedLayers >= 5) {
            float finalDamage = event.getAmount();
            // Only damage that would bring health to 0 or below is cancelled, and health is then
            // set to 1. With 6 health, 6 damage is blocked, while 5.9 goes through and leaves 0.1.
            if (player.m_21223_() - finalDamage <= 0.0F) {
                event.setCanceled(true);
                player.m_21153_(1.0F);
                player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12513_, SoundSource.PLAYERS, 1.0F, 1.5F);
            }
        }
    }

    /**
     * Rebuilds the zone box from the stored centre. It must match the box built in onServerTick.
     */
    private static boolean isPlayerInBingJieArea(Player player) {
        CompoundTag data = player.getPersistentData();
        if (!data.m_128441_("mymod:bing_jie_active_until")) return false;
        double centerX = data.m_128459_("mymod:bing_jie_center_x");
        double centerY = data.m_128459_("mymod:bing_jie_center_y");
        double centerZ = data.m_128459_("mymod:bing_jie_center_z");
        int radius = 10;
        AABB area = new AABB(centerX - radius, centerY - 2, centerZ - radius, centerX + radius, centerY + 4, centerZ + radius);
        return player.m_20191_().m_82381_(area);
    }
}
