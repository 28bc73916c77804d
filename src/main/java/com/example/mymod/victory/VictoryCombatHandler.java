package com.example.mymod.victory;

import com.example.mymod.GoldenRush.GoldenRushCombat;
import com.example.mymod.MyMod;
import com.example.mymod.YingJie.ascension.YingJieAscension;
import com.example.mymod.combat.PlayerAttackDamageService;
import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.kingarmor.legion.LegionRelations;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.VictoryVisualPacket;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class VictoryCombatHandler {
    private static final int NORMAL_ATTACK_COOLDOWN = 20;
    private static final int CHARGE_TICKS = 30;
    private static final int FOLLOW_UP_WAIT_TICKS = 10;
    private static final int FOLLOW_UP_CHARGE_TICKS = 10;
    private static final int SECOND_RECOVERY_TICKS = 26;
    private static final int SCAR_DURATION_TICKS = 100;
    private static final int LOSER_DURATION_TICKS = 100;
    private static final double SWEEP_RANGE = 6.0D;
    private static final double ULTIMATE_RANGE = 20.0D;
    private static final double FOLLOW_UP_RANGE = 14.0D;
    private static final double FOLLOW_UP_HALF_ANGLE_COS = Math.cos(Math.toRadians(85.0D));
    private static final double ARMOR_PENETRATION = 0.50D;
    private static final UUID SWING_KNOCKBACK_ID = UUID.fromString("b6d4e332-0f98-4a42-a5f0-43d45d0bd1f1");
    private static final UUID CAST_KNOCKBACK_ID = UUID.fromString("af5a04e7-7f0e-44ab-ae90-ae7d0f1e5c67");
    private static final UUID SCAR_ARMOR_ID = UUID.fromString("4b0d6ed3-3db2-4ce8-b0c6-0eb9d5d3f82c");
    private static final UUID SCAR_SLOW_ID = UUID.fromString("58d30db6-0d56-4e3b-a4b0-d9cb2f1bca16");
    private static final UUID LOSER_SLOW_ID = UUID.fromString("6f6e4f8f-7462-49a1-bae2-0ccf5e4aa126");
    private static final UUID TEMP_ARMOR_ID = UUID.fromString("e0a4ce64-e1a0-47ba-96b5-ff475befa4f7");
    private static final String LAST_ATTACKER_KEY = "fantasyweapons:victory_last_attacker";
    private static final String LAST_ATTACKER_EXPIRES_KEY = "fantasyweapons:victory_last_attacker_expires";
    private static final String LOSER_EXPIRES_KEY = "fantasyweapons:victory_loser_expires";

    private static final Map<UUID, Long> NEXT_ATTACK = new HashMap<>();
    private static final Map<UUID, Long> SWING_PROTECTION = new HashMap<>();
    private static final Map<UUID, UltimateCast> ACTIVE_CASTS = new HashMap<>();
    private static final Map<UUID, VictoryMark> MARKS = new HashMap<>();
    private static final Map<UUID, ResourceKeyHolder> LOSERS = new HashMap<>();
    private static final Map<Long, ScarArea> SCAR_AREAS = new HashMap<>();

    private VictoryCombatHandler() {
    }

    public static void requestAttack(ServerPlayer player) {
        if (!canUse(player) || ACTIVE_CASTS.containsKey(player.getUUID())) {
            return;
        }

        long now = player.serverLevel().getGameTime();
        if (NEXT_ATTACK.getOrDefault(player.getUUID(), Long.MIN_VALUE) > now) {
            return;
        }

        NEXT_ATTACK.put(player.getUUID(), now + NORMAL_ATTACK_COOLDOWN);

        ItemStack stack = player.getMainHandItem();
        boolean lowHpThisSwing = player.getHealth() >= player.getMaxHealth() - 0.001F
                || player.getAbsorptionAmount() > 0.0F;
        if (lowHpThisSwing) {
            beginSwingProtection(player, now + 8L);
        }
        player.swing(InteractionHand.MAIN_HAND, true);
        performSweep(player, stack);
    }

    public static void startUltimate(ServerPlayer player, ItemStack stack) {
        if (!canUse(player) || player.getMainHandItem() != stack || ACTIVE_CASTS.containsKey(player.getUUID())) {
            return;
        }
        if (!VictoryResourceHelper.consumeFull(stack)) {
            return;
        }

        player.getInventory().setChanged();
        player.inventoryMenu.broadcastChanges();

        Vec3 direction = horizontalDirection(player.getLookAngle());
        UltimateCast cast = new UltimateCast(
                player.getUUID(),
                player.serverLevel().dimension(),
                player.serverLevel().getGameTime(),
                direction,
                player.getX(),
                player.getY(),
                player.getZ(),
                player.serverLevel().getGameTime() * 31L ^ player.getUUID().getLeastSignificantBits(),
                player.getInventory().selected,
                player.isNoGravity()
        );
        ACTIVE_CASTS.put(player.getUUID(), cast);
        player.stopUsingItem();
        player.setNoGravity(true);
        holdCaster(player, cast);
        addModifier(player.getAttribute(Attributes.KNOCKBACK_RESISTANCE),
                new AttributeModifier(CAST_KNOCKBACK_ID, "Victory ultimate poise", 1.0D, AttributeModifier.Operation.ADDITION));
        sendVisual(player, (byte) 1, player.getX(), player.getY() + 1.0D, player.getZ(),
                direction, 1.0F, CHARGE_TICKS, cast.seed);
    }

    private static boolean canUse(ServerPlayer player) {
        return player.isAlive()
                && !player.isSpectator()
                && player.getMainHandItem().is(MyMod.VICTORY.get())
                && !player.isUsingItem();
    }

    private static void performSweep(ServerPlayer player, ItemStack stack) {
        ServerLevel level = player.serverLevel();
        Vec3 direction = horizontalDirection(player.getLookAngle());
        AABB area = player.getBoundingBox().inflate(SWEEP_RANGE, 2.0D, SWEEP_RANGE);
        List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class, area,
                target -> isValidTarget(player, target));
        boolean changed = false;
        int hitCount = 0;

        for (LivingEntity target : targets) {
            Vec3 offset = target.position().subtract(player.position());
            Vec3 horizontal = new Vec3(offset.x, 0.0D, offset.z);
            if (horizontal.lengthSqr() > SWEEP_RANGE * SWEEP_RANGE
                    || (horizontal.lengthSqr() > 0.0001D && horizontal.normalize().dot(direction) < 0.0D)) {
                continue;
            }

            VictoryMark mark = MARKS.get(target.getUUID());
            boolean markedForHeal = mark != null && mark.ownerId.equals(player.getUUID());
            target.invulnerableTime = 0;
            PlayerAttackDamageService.DamageBreakdown damage = PlayerAttackDamageService.calculateWeaponDamage(player, target, stack, 1.0F);
            markLastAttacker(target, player);
            boolean hurt = PlayerAttackDamageService.hurtWithResolvedBaseBonuses(
                    player,
                    target,
                    player.damageSources().playerAttack(player),
                    damage.total());
            if (!hurt) {
                clearLastAttacker(target, player);
                continue;
            }
            target.invulnerableTime = 0;
            GoldenRushCombat.alertTarget(player, target);
            pushAway(target, direction, 0.72D, 0.12D);
            if (markedForHeal) {
                player.heal(2.0F);
            }
            changed |= VictoryResourceHelper.addHit(stack, player);
            hitCount++;
        }

        if (VictoryItem.hasAttunement(player, 2)) {
            performHolyWave(player, stack, direction);
        }
        if (changed) {
            player.getInventory().setChanged();
            player.inventoryMenu.broadcastChanges();
        }
        sendVisual(player, (byte) 0, player.getX(),
                player.getY() + player.getBbHeight() * 0.58D, player.getZ(), direction, hitCount, 3,
                player.serverLevel().getGameTime());
    }

    private static void performHolyWave(ServerPlayer player, ItemStack stack, Vec3 direction) {
        ServerLevel level = player.serverLevel();
        Vec3 center = player.position().add(direction.scale(3.2D));
        AABB area = new AABB(center, center).inflate(2.0D, 1.5D, 2.0D);
        PlayerAttackDamageService.DamageBreakdown damage = null;

        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, area,
                candidate -> isValidTarget(player, candidate))) {
            Vec3 offset = target.position().subtract(player.position());
            Vec3 horizontal = new Vec3(offset.x, 0.0D, offset.z);
            if (horizontal.lengthSqr() < 0.0001D || horizontal.normalize().dot(direction) < 0.05D) {
                continue;
            }
            if (damage == null) {
                damage = PlayerAttackDamageService.calculateWeaponDamage(player, target, stack, 0.40F);
            }
            target.invulnerableTime = 0;
            markLastAttacker(target, player);
            boolean hurt = target.hurt(player.damageSources().magic(), damage.total());
            target.invulnerableTime = 0;
            if (hurt) {
                GoldenRushCombat.alertTarget(player, target);
            } else {
                clearLastAttacker(target, player);
            }
        }
    }

    private static void tickCasts(MinecraftServer server) {
        long now = server.overworld().getGameTime();
        var iterator = ACTIVE_CASTS.entrySet().iterator();
        while (iterator.hasNext()) {
            UltimateCast cast = iterator.next().getValue();
            ServerPlayer player = server.getPlayerList().getPlayer(cast.playerId);
            if (player == null || !player.isAlive() || player.isSpectator()
                    || player.serverLevel().dimension() != cast.dimension
                    || !player.getInventory().getItem(cast.hotbarSlot).is(MyMod.VICTORY.get())) {
                if (player != null) {
                    cleanupCast(player, cast, true);
                }
                iterator.remove();
                continue;
            }

            holdCaster(player, cast);
            cast.direction = castDirection(player);
            long phaseElapsed = now - cast.phaseStartedAt;
            if (cast.phase == UltimatePhase.FIRST_CHARGE && phaseElapsed >= CHARGE_TICKS) {
                cast.pendingFollowUp = resolveSlash(player, cast, false);
                cast.phase = UltimatePhase.POST_FIRST_WAIT;
                cast.phaseStartedAt = now;
            } else if (cast.phase == UltimatePhase.POST_FIRST_WAIT && phaseElapsed >= FOLLOW_UP_WAIT_TICKS) {
                if (cast.pendingFollowUp) {
                    cast.phase = UltimatePhase.FOLLOW_UP_CHARGE;
                    cast.phaseStartedAt = now;
                    sendVisual(player, (byte) 6, player.getX(),
                            player.getY() + 1.0D, player.getZ(), cast.direction, 1.0F,
                            FOLLOW_UP_CHARGE_TICKS, cast.seed + 2L);
                } else {
                    cleanupCast(player, cast, false);
                    iterator.remove();
                }
            } else if (cast.phase == UltimatePhase.FOLLOW_UP_CHARGE
                    && phaseElapsed >= FOLLOW_UP_CHARGE_TICKS) {
                resolveSlash(player, cast, true);
                cast.phase = UltimatePhase.SECOND_RECOVERY;
                cast.phaseStartedAt = now;
            } else if (cast.phase == UltimatePhase.SECOND_RECOVERY
                    && phaseElapsed >= SECOND_RECOVERY_TICKS) {
                cleanupCast(player, cast, false);
                iterator.remove();
            }
        }
    }

    private static boolean resolveSlash(ServerPlayer player, UltimateCast cast, boolean horizontalFollowUp) {
        ServerLevel level = player.serverLevel();
        Vec3 direction = cast.direction;
        Vec3 origin = player.position().add(0.0D, 0.15D, 0.0D);
        if (horizontalFollowUp) {
            player.swing(InteractionHand.MAIN_HAND, true);
        }
        int killCount = 0;
        if (!horizontalFollowUp && VictoryItem.hasAttunement(player, 6)) {
            applyLoserShockwave(player);
        }

        AABB area = ultimateBounds(player, direction, horizontalFollowUp);
        Set<UUID> struck = new HashSet<>();
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, area,
                candidate -> isValidTarget(player, candidate))) {
            if (!isInUltimateShape(origin, direction, target, horizontalFollowUp) || !struck.add(target.getUUID())) {
                continue;
            }
            boolean boss = isBossTarget(target);
            boolean enhanced = VictoryItem.hasAttunement(player, 6);
            float physicalMultiplier = 2.50F + (enhanced && boss ? 0.50F : 0.0F);
            float magicMultiplier = 1.0F + (enhanced && boss ? 0.50F : 0.0F);
            PlayerAttackDamageService.DamageBreakdown damage = PlayerAttackDamageService
                    .calculateWeaponDamage(player, target, player.getMainHandItem(), 1.0F);
            float basePhysical = damage.total() * physicalMultiplier;
            boolean physicalHit = applyNormalDamage(player, target, player.damageSources().playerAttack(player),
                    basePhysical, VictoryItem.hasAttunement(player, 4));
            boolean magicHit = false;
            if (target.isAlive()) {
                float magicDamage = damage.total() * magicMultiplier;
                if (enhanced) {
                    magicDamage += target.getHealth() * 0.10F;
                }
                magicHit = applyNormalDamage(player, target, player.damageSources().magic(), magicDamage,
                        VictoryItem.hasAttunement(player, 4));
            }
            boolean hitTarget = physicalHit || magicHit;
            if (hitTarget) {
                GoldenRushCombat.alertTarget(player, target);
                if (!target.isAlive()) {
                    killCount++;
                }
            }
        }

        int radiateArmor = VictoryItem.hasAttunement(player, 4) ? 8 : 5;
        long scarExpires = level.getGameTime() + SCAR_DURATION_TICKS;
        long scarId = cast.seed + (horizontalFollowUp ? 2002L : 2001L);
        SCAR_AREAS.put(scarId, new ScarArea(
                scarId,
                player.getUUID(),
                level.dimension(),
                origin,
                direction,
                horizontalFollowUp,
                scarExpires,
                radiateArmor));

        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, area,
                candidate -> isValidTarget(player, candidate))) {
            if (isInUltimateShape(origin, direction, target, horizontalFollowUp)) {
                applyScar(target, player, level.dimension(), scarExpires, radiateArmor);
            }
        }

        sendVisual(player, horizontalFollowUp ? (byte) 3 : (byte) 2,
                origin.x, origin.y, origin.z, direction, 1.0F, 12, cast.seed + (horizontalFollowUp ? 2L : 1L));
        sendVisual(player, (byte) 4, origin.x, origin.y, origin.z, direction,
                horizontalFollowUp ? 2.0F : 1.0F, SCAR_DURATION_TICKS, scarId);
        return !horizontalFollowUp && VictoryItem.hasAttunement(player, 6) && killCount >= 3;
    }

    private static void applyLoserShockwave(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        AABB area = player.getBoundingBox().inflate(8.0D);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, area,
                candidate -> isValidTarget(player, candidate))) {
            applyLoser(target, player.serverLevel().getGameTime() + LOSER_DURATION_TICKS);
            Vec3 away = target.position().subtract(player.position());
            if (away.lengthSqr() > 0.0001D) {
                away = new Vec3(away.x, 0.0D, away.z).normalize();
                pushAway(target, away, 0.35D, 0.05D);
            }
        }
    }

    private static boolean applyNormalDamage(ServerPlayer player, LivingEntity target, DamageSource source, float baseDamage,
            boolean armorPenetration) {
        if (baseDamage <= 0.0F || !target.isAlive()) {
            return false;
        }
        AttributeInstance armor = target.getAttribute(Attributes.ARMOR);
        boolean tempArmor = false;
        if (armorPenetration && armor != null) {
            armor.addTransientModifier(new AttributeModifier(TEMP_ARMOR_ID, "Victory armor penetration",
                    -ARMOR_PENETRATION, AttributeModifier.Operation.MULTIPLY_TOTAL));
            tempArmor = true;
        }

        target.invulnerableTime = 0;
        markLastAttacker(target, player);
        float adjusted = applyResistancePenetration(target, baseDamage, armorPenetration);
        boolean hurt = PlayerAttackDamageService.hurtWithResolvedBaseBonuses(player, target, source, adjusted);
        target.invulnerableTime = 0;
        if (tempArmor && armor != null) {
            armor.removeModifier(TEMP_ARMOR_ID);
        }
        return hurt;
    }

    // Scales the damage up so the target's Resistance effect counts as one level lower.
    private static float applyResistancePenetration(LivingEntity target, float damage, boolean armorPenetration) {
        if (!armorPenetration || !target.hasEffect(MobEffects.DAMAGE_RESISTANCE)) {
            return damage;
        }
        int amplifier = target.getEffect(MobEffects.DAMAGE_RESISTANCE).getAmplifier();
        double currentMultiplier = Math.max(0.05D, 1.0D - (amplifier + 1) * 0.20D);
        double reducedMultiplier = Math.max(0.05D, 1.0D - amplifier * 0.20D);
        return (float) (damage * reducedMultiplier / currentMultiplier);
    }

    private static void applyScar(LivingEntity target, ServerPlayer player, ResourceKey<Level> dimension,
            long expiresAt, int radiateArmor) {
        long now = player.serverLevel().getGameTime();
        VictoryMark previous = MARKS.get(target.getUUID());
        if (previous != null && previous.ownerId.equals(player.getUUID())
                && previous.dimension.equals(dimension) && previous.expiresAt > now) {
            return;
        }
        clearScar(target);
        AttributeInstance armor = target.getAttribute(Attributes.ARMOR);
        AttributeInstance speed = target.getAttribute(Attributes.MOVEMENT_SPEED);
        if (armor != null) {
            armor.addTransientModifier(new AttributeModifier(SCAR_ARMOR_ID, "Victory scar armor reduction",
                    -radiateArmor, AttributeModifier.Operation.ADDITION));
        }
        if (speed != null) {
            speed.addTransientModifier(new AttributeModifier(SCAR_SLOW_ID, "Victory scar slow", -0.50D,
                    AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
        MARKS.put(target.getUUID(), new VictoryMark(player.getUUID(), dimension, expiresAt));
    }

    private static void applyLoser(LivingEntity target, long expiresAt) {
        clearLoserModifier(target);
        AttributeInstance speed = target.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) {
            speed.addTransientModifier(new AttributeModifier(LOSER_SLOW_ID, "Victory loser slow", -0.50D,
                    AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
        target.getPersistentData().putLong(LOSER_EXPIRES_KEY, expiresAt);
        LOSERS.put(target.getUUID(), new ResourceKeyHolder(target.level().dimension()));
    }

    private static void tickStatuses(MinecraftServer server, long now) {
        var scarIterator = SCAR_AREAS.entrySet().iterator();
        while (scarIterator.hasNext()) {
            ScarArea area = scarIterator.next().getValue();
            if (now >= area.expiresAt) {
                scarIterator.remove();
                continue;
            }
            ServerLevel level = server.getLevel(area.dimension);
            ServerPlayer owner = server.getPlayerList().getPlayer(area.ownerId);
            if (level == null || owner == null || !owner.isAlive() || owner.serverLevel().dimension() != area.dimension) {
                scarIterator.remove();
                continue;
            }
            AABB bounds = scarBounds(area);
            for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, bounds,
                    candidate -> isValidTarget(owner, candidate))) {
                if (isInUltimateShape(area.origin, area.direction, target, area.fan)) {
                    applyScar(target, owner, area.dimension, area.expiresAt, area.armorReduction);
                }
            }
        }

        var markIterator = MARKS.entrySet().iterator();
        while (markIterator.hasNext()) {
            var entry = markIterator.next();
            VictoryMark mark = entry.getValue();
            if (now >= mark.expiresAt) {
                ServerLevel level = server.getLevel(mark.dimension);
                Entity entity = level == null ? null : level.getEntity(entry.getKey());
                if (entity instanceof LivingEntity living) {
                    clearScar(living);
                }
                markIterator.remove();
            }
        }

        var loserIterator = LOSERS.entrySet().iterator();
        while (loserIterator.hasNext()) {
            var entry = loserIterator.next();
            ServerLevel level = server.getLevel(entry.getValue().dimension);
            Entity entity = level == null ? null : level.getEntity(entry.getKey());
            if (!(entity instanceof LivingEntity living)
                    || living.getPersistentData().getLong(LOSER_EXPIRES_KEY) <= now) {
                if (entity instanceof LivingEntity expired) {
                    clearLoserModifier(expired);
                }
                loserIterator.remove();
            }
        }

        var swingIterator = SWING_PROTECTION.entrySet().iterator();
        while (swingIterator.hasNext()) {
            var entry = swingIterator.next();
            if (entry.getValue() <= now) {
                ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
                if (player != null) {
                    removeModifier(player.getAttribute(Attributes.KNOCKBACK_RESISTANCE), SWING_KNOCKBACK_ID);
                }
                swingIterator.remove();
            }
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = event.getServer();
        long now = server.overworld().getGameTime();
        tickCasts(server);
        tickStatuses(server, now);
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onLivingHurt(LivingHurtEvent event) {
        if (event.isCanceled() || event.getEntity().level().isClientSide) {
            return;
        }
        LivingEntity target = event.getEntity();
        UUID id = target.getUUID();
        if (target instanceof ServerPlayer && ACTIVE_CASTS.containsKey(id)) {
            event.setAmount(event.getAmount() * 0.10F);
        } else if (SWING_PROTECTION.containsKey(id)) {
            event.setAmount(event.getAmount() * 0.85F);
        }
        long loserExpires = target.getPersistentData().getLong(LOSER_EXPIRES_KEY);
        if (loserExpires > target.level().getGameTime()) {
            event.setAmount(event.getAmount() * 1.20F);
        }
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (!(event.getEntity().level() instanceof ServerLevel level)) {
            return;
        }
        LivingEntity dead = event.getEntity();
        CompoundTag data = dead.getPersistentData();
        if (dead instanceof ServerPlayer player) {
            cancelFor(player);
        }
        if (data.contains(LAST_ATTACKER_KEY)
                && data.getLong(LAST_ATTACKER_EXPIRES_KEY) >= level.getGameTime()) {
            ServerPlayer attacker = level.getServer().getPlayerList().getPlayer(data.getUUID(LAST_ATTACKER_KEY));
            if (attacker != null) {
                ItemStack stack = findVictoryStack(attacker);
                if (!stack.isEmpty()) {
                    VictoryResourceHelper.addKill(stack, attacker);
                    attacker.getInventory().setChanged();
                    attacker.inventoryMenu.broadcastChanges();
                }
            }
        }
        clearScar(dead);
        clearLoserModifier(dead);
        MARKS.remove(dead.getUUID());
        LOSERS.remove(dead.getUUID());
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            cancelFor(player);
        }
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            cancelFor(player);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttackEntity(AttackEntityEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && isUltimateActive(player)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBreakBlock(BlockEvent.BreakEvent event) {
        if (event.getPlayer() instanceof ServerPlayer player && isUltimateActive(player)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onUseItem(LivingEntityUseItemEvent.Start event) {
        if (event.getEntity() instanceof ServerPlayer player && isUltimateActive(player)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        cancelInteraction(event);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        cancelInteraction(event);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRightClickEntity(PlayerInteractEvent.EntityInteract event) {
        cancelInteraction(event);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (event.getEntity() instanceof ServerPlayer player && isUltimateActive(player)) {
            event.setCanceled(true);
            event.setUseBlock(Event.Result.DENY);
            event.setUseItem(Event.Result.DENY);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onTossItem(ItemTossEvent event) {
        if (event.getPlayer() instanceof ServerPlayer player && isUltimateActive(player)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onTravel(EntityTravelToDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && isUltimateActive(player)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        for (UltimateCast cast : List.copyOf(ACTIVE_CASTS.values())) {
            ServerPlayer player = event.getServer().getPlayerList().getPlayer(cast.playerId);
            if (player != null) {
                restoreCaster(player, cast);
            }
        }
        ACTIVE_CASTS.clear();
        NEXT_ATTACK.clear();
        SWING_PROTECTION.clear();
        MARKS.clear();
        LOSERS.clear();
        SCAR_AREAS.clear();
    }

    private static void cancelFor(ServerPlayer player) {
        UltimateCast cast = ACTIVE_CASTS.remove(player.getUUID());
        if (cast != null) {
            cleanupCast(player, cast, true);
        }
        NEXT_ATTACK.remove(player.getUUID());
        SWING_PROTECTION.remove(player.getUUID());
        removeModifier(player.getAttribute(Attributes.KNOCKBACK_RESISTANCE), SWING_KNOCKBACK_ID);
        SCAR_AREAS.values().removeIf(area -> area.ownerId.equals(player.getUUID()));
    }

    private static void cleanupCast(ServerPlayer player, UltimateCast cast, boolean canceled) {
        restoreCaster(player, cast);
        sendVisual(player, canceled ? (byte) 5 : (byte) 7,
                player.getX(), player.getY(), player.getZ(), castDirection(player), 0.0F, 1,
                player.serverLevel().getGameTime());
    }

    private static void restoreCaster(ServerPlayer player, UltimateCast cast) {
        removeModifier(player.getAttribute(Attributes.KNOCKBACK_RESISTANCE), CAST_KNOCKBACK_ID);
        player.setNoGravity(cast.baseNoGravity);
        player.setDeltaMovement(Vec3.ZERO);
        player.hurtMarked = true;
    }

    public static boolean isUltimateActive(Player player) {
        return player != null && ACTIVE_CASTS.containsKey(player.getUUID());
    }

    private static void holdCaster(ServerPlayer player, UltimateCast cast) {
        if (player.getInventory().selected != cast.hotbarSlot) {
            player.getInventory().selected = cast.hotbarSlot;
            player.inventoryMenu.broadcastChanges();
        }
        player.stopUsingItem();
        player.setNoGravity(true);
        player.setDeltaMovement(Vec3.ZERO);
        player.setPos(cast.x, cast.y, cast.z);
        player.fallDistance = 0.0F;
        player.hurtMarked = true;
    }

    private static void cancelInteraction(PlayerInteractEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && isUltimateActive(player)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    private static void beginSwingProtection(ServerPlayer player, long expiresAt) {
        SWING_PROTECTION.put(player.getUUID(), expiresAt);
        addModifier(player.getAttribute(Attributes.KNOCKBACK_RESISTANCE),
                new AttributeModifier(SWING_KNOCKBACK_ID, "Victory no retreat", 0.50D,
                        AttributeModifier.Operation.ADDITION));
    }

    private static void addModifier(AttributeInstance attribute, AttributeModifier modifier) {
        if (attribute == null) {
            return;
        }
        removeModifier(attribute, modifier.getId());
        attribute.addTransientModifier(modifier);
    }

    private static void removeModifier(AttributeInstance attribute, UUID id) {
        if (attribute != null && attribute.getModifier(id) != null) {
            attribute.removeModifier(id);
        }
    }

    private static void clearScar(LivingEntity target) {
        removeModifier(target.getAttribute(Attributes.ARMOR), SCAR_ARMOR_ID);
        removeModifier(target.getAttribute(Attributes.MOVEMENT_SPEED), SCAR_SLOW_ID);
    }

    private static void clearLoserModifier(LivingEntity target) {
        removeModifier(target.getAttribute(Attributes.MOVEMENT_SPEED), LOSER_SLOW_ID);
        target.getPersistentData().remove(LOSER_EXPIRES_KEY);
    }

    private static void markLastAttacker(LivingEntity target, ServerPlayer player) {
        CompoundTag data = target.getPersistentData();
        data.putUUID(LAST_ATTACKER_KEY, player.getUUID());
        data.putLong(LAST_ATTACKER_EXPIRES_KEY, player.serverLevel().getGameTime() + 600L);
    }

    private static void clearLastAttacker(LivingEntity target, ServerPlayer player) {
        CompoundTag data = target.getPersistentData();
        if (data.contains(LAST_ATTACKER_KEY) && data.getUUID(LAST_ATTACKER_KEY).equals(player.getUUID())) {
            data.remove(LAST_ATTACKER_KEY);
            data.remove(LAST_ATTACKER_EXPIRES_KEY);
        }
    }

    private static ItemStack findVictoryStack(Player player) {
        if (player.getMainHandItem().is(MyMod.VICTORY.get())) {
            return player.getMainHandItem();
        }
        if (player.getOffhandItem().is(MyMod.VICTORY.get())) {
            return player.getOffhandItem();
        }
        for (ItemStack stack : player.getInventory().items) {
            if (stack.is(MyMod.VICTORY.get())) {
                return stack;
            }
        }
        return ItemStack.EMPTY;
    }

    private static boolean isValidTarget(ServerPlayer player, LivingEntity target) {
        return target != player && target.isAlive() && target.isPickable()
                && GoldenRushCombat.isValidTarget(player, target)
                && !VictoryCombatRelations.isFriendly(player, target);
    }

    private static boolean isBossTarget(LivingEntity target) {
        return target instanceof NewKingBossEntity || YingJieAscension.isBoss(target);
    }

    private static boolean isOnScarLine(Vec3 origin, Vec3 direction, LivingEntity target) {
        Vec3 relative = target.position().subtract(origin);
        double distance = relative.dot(direction);
        if (distance < -0.50D || distance > ULTIMATE_RANGE) {
            return false;
        }
        Vec3 nearest = origin.add(direction.scale(Math.max(0.0D, distance)));
        return target.position().subtract(nearest).length() <= 2.50D;
    }

    private static AABB ultimateBounds(ServerPlayer player, Vec3 direction, boolean fan) {
        if (fan) {
            return player.getBoundingBox().inflate(FOLLOW_UP_RANGE, 4.0D, FOLLOW_UP_RANGE);
        }
        return player.getBoundingBox().expandTowards(direction.scale(ULTIMATE_RANGE)).inflate(1.80D, 2.20D, 1.80D);
    }

    private static AABB scarBounds(ScarArea area) {
        if (area.fan) {
            return new AABB(area.origin, area.origin).inflate(FOLLOW_UP_RANGE, 4.0D, FOLLOW_UP_RANGE);
        }
        return new AABB(area.origin, area.origin).expandTowards(area.direction.scale(ULTIMATE_RANGE))
                .inflate(1.80D, 2.20D, 1.80D);
    }

    private static boolean isInUltimateShape(Vec3 origin, Vec3 direction, LivingEntity target, boolean fan) {
        if (!fan) {
            return isOnScarLine(origin, direction, target);
        }
        Vec3 center = target.getBoundingBox().getCenter();
        Vec3 relative = center.subtract(origin);
        if (Math.abs(relative.y) > 4.0D) {
            return false;
        }
        Vec3 horizontal = new Vec3(relative.x, 0.0D, relative.z);
        double len = horizontal.length();
        if (len > FOLLOW_UP_RANGE + target.getBbWidth() * 0.5D) {
            return false;
        }
        if (len < 0.25D) {
            return true;
        }
        return horizontal.scale(1.0D / len).dot(direction) >= FOLLOW_UP_HALF_ANGLE_COS;
    }

    private static void pushAway(LivingEntity target, Vec3 direction, double horizontalStrength, double extraY) {
        target.push(direction.x * horizontalStrength, extraY, direction.z * horizontalStrength);
        target.hurtMarked = true;
    }

    private static Vec3 castDirection(Player player) {
        return horizontalDirection(player.getLookAngle());
    }

    private static Vec3 horizontalDirection(Vec3 direction) {
        Vec3 horizontal = new Vec3(direction.x, 0.0D, direction.z);
        return horizontal.lengthSqr() < 0.0001D ? new Vec3(0.0D, 0.0D, 1.0D) : horizontal.normalize();
    }

    private static void sendVisual(ServerPlayer player, byte type, double x, double y, double z, Vec3 direction,
            float scale, int duration, long seed) {
        ModMessages.sendToTrackingAndSelf(new VictoryVisualPacket(type, player.getId(), x, y, z,
                (float) direction.x, (float) direction.y, (float) direction.z, scale, duration, seed), player);
    }

    private enum UltimatePhase {
        FIRST_CHARGE,
        POST_FIRST_WAIT,
        FOLLOW_UP_CHARGE,
        SECOND_RECOVERY
    }

    private static final class UltimateCast {
        private final UUID playerId;
        private final ResourceKey<Level> dimension;
        private final double x;
        private final double y;
        private final double z;
        private final long seed;
        private final int hotbarSlot;
        private final boolean baseNoGravity;
        private UltimatePhase phase = UltimatePhase.FIRST_CHARGE;
        private long phaseStartedAt;
        private boolean pendingFollowUp;
        private Vec3 direction;

        private UltimateCast(UUID playerId, ResourceKey<Level> dimension, long now, Vec3 direction,
                double x, double y, double z, long seed, int hotbarSlot, boolean baseNoGravity) {
            this.playerId = playerId;
            this.dimension = dimension;
            this.direction = direction;
            this.x = x;
            this.y = y;
            this.z = z;
            this.seed = seed;
            this.hotbarSlot = hotbarSlot;
            this.baseNoGravity = baseNoGravity;
            this.phaseStartedAt = now;
        }
    }

    private record VictoryMark(UUID ownerId, ResourceKey<Level> dimension, long expiresAt) {
    }

    private record ResourceKeyHolder(ResourceKey<Level> dimension) {
    }

    private record ScarArea(long id, UUID ownerId, ResourceKey<Level> dimension, Vec3 origin, Vec3 direction,
            boolean fan, long expiresAt, int armorReduction) {
    }

    private static final class VictoryCombatRelations {
        private static boolean isFriendly(ServerPlayer player, LivingEntity target) {
            return LegionRelations.isOwnedLegionMember(player, target);
        }
    }
}
