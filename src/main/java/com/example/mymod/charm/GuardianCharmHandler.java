/*
 * Grants a player a persisted "GuardianStatus" flag and, while it is set, reacts to Forge events.
 * Attribute modifiers are reapplied on login and respawn, and a periodic tick check runs. One
 * effect is denied, and monsters that hurt the player are punished, with a stronger burst on every
 * fifth hit. Damage that would reach the player's combined m_21223_ and m_6103_ values is
 * cancelled in exchange for effects, a teleport attempt, a charm cooldown and clearing the flag.
 * The flag lives in persistent data, while hit counts sit in a static in-memory map keyed by UUID
 * and are dropped on logout, deactivation or clearRuntimeData.
 */
package com.example.mymod.charm;

import com.example.mymod.ModDamageSources;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GuardianCharmHandler {
    /**
     * Fixed ids let updateModifier find and replace this handler's own modifiers on every call
     * instead of stacking new ones.
     */
    private static final UUID MOVEMENT_SPEED_ID = UUID.fromString("1ab0e38d-36b4-4e79-a3ac-638ca2682038");
    private static final UUID ATTACK_SPEED_ID = UUID.fromString("79032db5-28ed-4921-bd75-f7cc0b04554b");
    private static final UUID ARMOR_ID = UUID.fromString("f576d6eb-a9b7-4940-ace4-d3e7a2a04347");
    /**
     * Per-player count of qualifying monster hits since the last burst; it is held only in memory,
     * so counts start from zero again after a restart.
     */
    private static final Map<UUID, Integer> SUPPRESSION_COUNTS = new HashMap<>();

    private GuardianCharmHandler() {
    }

    /**
     * Sets the persisted flag first so that later onLogin and onRespawn calls see it and reapply
     * the modifiers.
     */
    public static void activate(Player player) {
        player.getPersistentData().m_128379_("GuardianStatus", true);
        updateModifiers(player, true);
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Reconciles modifiers with the stored flag: they are added when it is set and stripped
        // when it is not.
        updateModifiers(event.getEntity(), isActive(event.getEntity()));
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        updateModifiers(event.getEntity(), isActive(event.getEntity()));
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only the runtime count is dropped here; the persisted flag survives logout.
        SUPPRESSION_COUNTS.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Handles only the END phase, once per tick, and skips levels whose f_46443_ field is
        // true.
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().f_46443_) {
            return;
        }

        Player player = event.player;
        // The modulo test passes only on multiples of 200 of the level's m_46467_ value, e.g. 400
        // passes and 401 does not.
        if (!isActive(player) || player.m_9236_().m_46467_() % 200L != 0L) {
            return;
        }

        // m_5634_ is called with 1.0 only while m_21223_ is below m_21233_.
        if (player.m_21223_() < player.m_21233_()) {
            player.m_5634_(1.0F);
        }
        if (player.m_36324_().m_38721_()) {
            player.m_36324_().m_38707_(1, 1.0F);
        }
    }

    /**
     * HIGH priority lets the DENY result be set before normal-priority listeners see the event.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onEffectApplicable(MobEffectEvent.Applicable event) {
        // Effect types are compared by identity with MobEffects.f_19597_, so every other effect
        // passes through untouched.
        if (event.getEntity() instanceof Player player
                && isActive(player)
                && event.getEffectInstance().m_19544_() == MobEffects.f_19597_) {
            event.setResult(Event.Result.DENY);
        }
    }

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof Player player) || !isActive(player)) {
            return;
        }

        // Sources whose m_7639_ is not a Monster leave the count unchanged.
        if (!(event.getSource().m_7639_() instanceof Monster monster)) {
            return;
        }

        // Every qualifying hit gives the attacker two 200-tick effects, the second at amplifier 1.
        monster.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 200, 0));
        monster.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 200, 1));

        // Counts run 1 to 4 across hits; the fifth reaches 5, fires the burst and is stored as 0.
        int count = SUPPRESSION_COUNTS.getOrDefault(player.m_20148_(), 0) + 1;
        if (count >= 5) {
            monster.m_6469_(player.m_9236_().m_269111_().m_269425_(), 5.0F);
            // Nearby monsters within 3 of the attacker receive a weaker copy of the punishment.
            applyAreaEffect(monster, 3);
            player.m_36324_().m_38707_(4, 1.0F);
            player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12275_,
                    SoundSource.PLAYERS, 1.0F, 1.0F);
            // Unless the source passes the m_276093_ check against CELESTIAL_JUDGMENT, the
            // incoming amount is halved, e.g. 8.0 becomes 4.0.
            if (!event.getSource().m_276093_(ModDamageSources.CELESTIAL_JUDGMENT)) {
                event.setAmount(event.getAmount() / 2.0F);
            }
            count = 0;
        }

        // Written after the possible reset, so a burst leaves 0 in the map.
        SUPPRESSION_COUNTS.put(player.m_20148_(), count);
    }

    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent event) {
        if (!(event.getEntity() instanceof Player player) || !isActive(player)) {
            return;
        }

        // The hit is intercepted only when its amount reaches the sum, e.g. 10 + 4 = 14: an amount
        // of 14 triggers and 13.9 does not; it is also skipped when m_21224_ is true.
        float effectiveHealth = player.m_21223_() + player.m_6103_();
        if (event.getAmount() < effectiveHealth || player.m_21224_()) {
            return;
        }

        // Cancelling removes the damage entirely; the steps after it pay for that.
        event.setCanceled(true);
        applyResurrectionEffects(player);
        randomTeleport(player);

        // With no charm found, no cooldown is written, but deactivation still happens.
        ItemStack charm = findGuardianCharm(player);
        if (!charm.m_41619_()) {
            CompoundTag charmData = charm.m_41784_();
            // The key is built per level from m_135782_ plus "_Cooldown", and stores an end value,
            // e.g. 1,000 + 20,000 = 21,000.
            String worldKey = player.m_9236_().m_46472_().m_135782_() + "_Cooldown";
            charmData.m_128356_(worldKey, player.m_9236_().m_46467_() + 20_000L);
        }

        deactivate(player);
    }

    /**
     * Public hook that clears the count without touching the persisted flag.
     */
    public static void clearRuntimeData(UUID playerId) {
        SUPPRESSION_COUNTS.remove(playerId);
    }

    private static boolean isActive(Player player) {
        return player.getPersistentData().m_128471_("GuardianStatus");
    }

    /**
     * Removes the flag key, then the modifiers, then the count, so a later isActive check returns
     * false.
     */
    private static void deactivate(Player player) {
        player.getPersistentData().m_128473_("GuardianStatus");
        updateModifiers(player, false);
        SUPPRESSION_COUNTS.remove(player.m_20148_());
    }

    private static void applyAreaEffect(LivingEntity center, int radius) {
        List<LivingEntity> entities = center.m_9236_().m_45976_(LivingEntity.class,
                center.m_20191_().m_82400_(radius));
        for (LivingEntity entity : entities) {
            // Skips the centre itself, which onLivingHurt already handled, as well as non-monsters
            // and entities whose m_6084_ is false.
            if (entity == center || !(entity instanceof Monster) || !entity.m_6084_()) {
                continue;
            }
            entity.m_6469_(center.m_9236_().m_269111_().m_269425_(), 3.0F);
            entity.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 200, 0));
            entity.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 200, 1));
        }
    }

    /**
     * f_35974_ is searched before f_35976_ and the first match wins; ItemStack.f_41583_ comes back
     * when nothing matches, which callers detect with m_41619_.
     */
    private static ItemStack findGuardianCharm(Player player) {
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (stack.m_41720_() instanceof GuardianCharm) {
                return stack;
            }
        }
        for (ItemStack stack : player.m_150109_().f_35976_) {
            if (stack.m_41720_() instanceof GuardianCharm) {
                return stack;
            }
        }
        return ItemStack.f_41583_;
    }

    private static void applyResurrectionEffects(Player player) {
        player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 100, 3));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19617_, 800, 4));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 100, 4));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19607_, 400, 0));
    }

    private static void randomTeleport(Player player) {
        Level level = player.m_9236_();
        RandomSource random = player.m_217043_();
        double originalX = player.m_20185_();
        double originalY = player.m_20186_();
        double originalZ = player.m_20189_();

        // Up to 16 attempts; x and z shift by (m_188500_() - 0.5) * 128, e.g. 0.75 gives +32, and
        // if no attempt passes, the player is not moved.
        for (int i = 0; i < 16; i++) {
            double x = originalX + (random.m_188500_() - 0.5D) * 128.0D;
            double y = originalY + random.m_188503_(16) - 8.0D;
            double z = originalZ + (random.m_188500_() - 0.5D) * 128.0D;
            BlockPos pos = BlockPos.m_274561_(x, y, z);
            BlockPos below = pos.m_7495_();

            // The player's box, shifted by the same offset, must pass m_45756_; both blocks must
            // pass the fluid check and the lower one must pass m_60804_.
            if (level.m_45756_(player, player.m_20191_()
                            .m_82386_(x - originalX, y - originalY, z - originalZ))
                    && level.m_8055_(pos).m_60819_().m_76178_()
                    && level.m_8055_(below).m_60819_().m_76178_()
                    && level.m_8055_(below).m_60804_(level, below)) {
                player.m_6021_(x, y, z);
                level.m_6263_(null, x, y, z, SoundEvents.f_11852_,
                        SoundSource.PLAYERS, 1.0F, 1.0F);
                return;
            }
        }
    }

    /**
     * MULTIPLY_TOTAL with 0.10 scales the final value by 1.10, e.g. 0.1 becomes 0.11; the armor
     * modifier adds a flat 2.0.
     */
    private static void updateModifiers(Player player, boolean enabled) {
        updateModifier(player.m_21051_(Attributes.f_22279_), MOVEMENT_SPEED_ID,
                "Guardian movement speed", 0.10D, enabled, AttributeModifier.Operation.MULTIPLY_TOTAL);
        updateModifier(player.m_21051_(Attributes.f_22283_), ATTACK_SPEED_ID,
                "Guardian attack speed", 0.10D, enabled, AttributeModifier.Operation.MULTIPLY_TOTAL);
        updateModifier(player.m_21051_(Attributes.f_22284_), ARMOR_ID,
                "Guardian armor", 2.0D, enabled, AttributeModifier.Operation.ADDITION);
    }

    private static void updateModifier(AttributeInstance attribute, UUID id, String name,
                                       double amount, boolean enabled, AttributeModifier.Operation operation) {
        if (attribute == null) {
            return;
        }

        // Iterates over a copy so removals do not disturb the loop; it drops modifiers under other
        // ids that share this name, or match the attribute's own m_22087_ name with the same
        // amount and operation.
        for (AttributeModifier modifier : new ArrayList<>(attribute.m_22122_())) {
            boolean isLegacyGuardianModifier = modifier.m_22214_().equals(attribute.m_22099_().m_22087_())
                    && Double.compare(modifier.m_22218_(), amount) == 0
                    && modifier.m_22217_() == operation;
            if (!modifier.m_22209_().equals(id) && (modifier.m_22214_().equals(name) || isLegacyGuardianModifier)) {
                attribute.m_22130_(modifier);
            }
        }

        // m_22120_ is given the fixed id on every call, so the add below runs only after that id
        // has been cleared.
        attribute.m_22120_(id);
        if (enabled) {
            attribute.m_22118_(new AttributeModifier(id, name, amount, operation));
        }
    }
}
