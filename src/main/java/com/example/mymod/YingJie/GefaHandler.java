/*
 * Runs a timed parry window for players who can use YingJie abilities. The window is kept as a
 * game-tick deadline under a persistent-data key that this code reads but does not set. Each
 * server tick, the tick handler drops the window when abilities are lost, keeps a full
 * knockback-resistance modifier in step with it, and expires the MengZhao flag with a client sync.
 * While the window is open, the damage handler cancels hits and grants one random reward per
 * window. It also closes the window after the first parried hit unless the player holds the
 * immortality advancement.
 */
package com.example.mymod.YingJie;

import com.example.mymod.MyMod;
import com.example.mymod.YingJie.ascension.YingJieAscension;
import com.example.mymod.YingJie.ascension.YingJieAscensionManager;
import com.example.mymod.kingarmor.legion.LegionRelations;
import com.example.mymod.networking.GefaFeedbackPacket;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.SyncMengZhaoStatePacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class GefaHandler {

    /**
     * A fixed UUID lets the tick handler find and remove the same modifier it added, so the bonus
     * never stacks across ticks.
     */
    private static final UUID GEFA_KNOCKBACK_RESISTANCE_UUID = UUID.fromString("a81b6b4a-2b3a-4b1e-9b0a-9b8a9b7a8b6b");
    /**
     * Adds 1.0 to knockback resistance, which the attribute treats as full immunity while the
     * window is open.
     */
    private static final AttributeModifier GEFA_KNOCKBACK_RESISTANCE_MODIFIER = new AttributeModifier(
            GEFA_KNOCKBACK_RESISTANCE_UUID,
            "Gefa Knockback Immunity",
            1.0,
            AttributeModifier.Operation.ADDITION
    );
    public static final String DOUBLE_JUMP_KEY = "mymod:can_double_jump";

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase on the server side gets past this check, so the client never changes
        // the persistent data or attributes here.
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().m_5776_()) return;

        Player player = event.player;
        CompoundTag data = player.getPersistentData();
        String gefaKey = "mymod:gefa_active_until";

        // Losing ability access wipes both the window and its reward flag, so regaining access
        // later does not revive an old window.
        if (player instanceof ServerPlayer serverPlayer) {
            boolean canUseAbilities = YingJieAscension.canUseAbilities(serverPlayer);
            if (!canUseAbilities) {
                data.m_128473_(gefaKey);
                data.m_128473_("mymod:gefa_reward_claimed");
            }
        }

        AttributeInstance knockbackAttribute = player.m_21051_(Attributes.f_22278_);
        // A player without a knockback attribute also skips the MengZhao expiry below, because
        // this returns from the whole method.
        if (knockbackAttribute == null) return;

        // The window is inclusive: with a deadline of 1000, the modifier stays on at tick 1000 and
        // comes off at 1001. This matches the damage handler's strict greater-than expiry.
        boolean hasGefa = data.m_128441_(gefaKey) && player.m_9236_().m_46467_() <= data.m_128454_(gefaKey);
        boolean hasModifier = knockbackAttribute.m_22111_(GEFA_KNOCKBACK_RESISTANCE_UUID) != null;

        // The modifier is added or removed only on a mismatch, so it is present exactly while the
        // window is open and is not re-added every tick.
        if (hasGefa && !hasModifier) {
            knockbackAttribute.m_22118_(GEFA_KNOCKBACK_RESISTANCE_MODIFIER);
        } else if (!hasGefa && hasModifier) {
            knockbackAttribute.m_22120_(GEFA_KNOCKBACK_RESISTANCE_UUID);
        }

        if (player instanceof ServerPlayer serverPlayer) {
            String mengZhaoKey = "mymod:meng_zhao_active";
            if (data.m_128441_(mengZhaoKey)) {
                // The MengZhao flag stores its end tick. Once game time reaches that tick, the
                // flag is removed and the client is told the state is off.
                if (serverPlayer.m_9236_().m_46467_() >= data.m_128454_(mengZhaoKey)) {
                    data.m_128473_(mengZhaoKey);
                    ModMessages.sendToPlayer(new SyncMengZhaoStatePacket(false), serverPlayer);
                }
            }
        }
    }

    /**
     * Shared by the parry sound roll and every reward roll.
     */
    private static final Random random = new Random();

    /**
     * Runs at highest priority so the hit is cancelled before later listeners handle it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerDamaged(LivingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        // Daluo invulnerability cancels all damage first, regardless of abilities or the parry
        // window.
        if (YingJieAscensionManager.isDaluoInvulnerable(player)) {
            event.setCanceled(true);
            return;
        }

        if (!YingJieAscension.canUseAbilities(player)) {
            return;
        }

        CompoundTag data = player.getPersistentData();
        String gefaKey = "mymod:gefa_active_until";

        // With no window key there is no parry. An expired key is cleared here together with its
        // reward flag, and the hit goes through.
        if (!data.m_128441_(gefaKey)) return;
        long immuneUntil = data.m_128454_(gefaKey);
        long currentTime = player.m_9236_().m_46467_();
        if (currentTime > immuneUntil) {
            data.m_128473_(gefaKey);
            data.m_128473_("mymod:gefa_reward_claimed");
            return;
        }

        // The amount is read before cancelling so the reward logic sees what would have landed.
        // Because the hit is cancelled, later health checks use the pre-hit value.
        float originalDamage = event.getAmount();
        event.setCanceled(true);
        YingJieAscensionManager.markSpiritFlower(player);

        // The reward flag limits rewards to one per window. Later parried hits in the same window
        // only cancel damage and play effects.
        boolean rewardClaimed = data.m_128471_("mymod:gefa_reward_claimed");
        if (!rewardClaimed) {
            triggerRandomGefaReward(player, originalDamage);
            data.m_128379_("mymod:gefa_reward_claimed", true);
        }

        // Without the immortality advancement, the window closes after this first parried hit.
        // With it, the window lasts until its deadline.
        if (!AdvancementHelper.hasAdvancement(player, "ascension_to_immortality")) {
            data.m_128473_(gefaKey);
            data.m_128473_("mymod:gefa_reward_claimed");
        }

        playParryEffects(player);
    }

    private static void playParryEffects(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        // One parry in five plays a vanilla sound at high pitch and lower volume; the rest use the
        // mod's own parry sound.
        int soundChoice = random.nextInt(5);
        if (soundChoice == 0) {
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), SoundEvents.f_11668_, SoundSource.PLAYERS, 0.5f, 2.0f);
        } else {
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), MyMod.PARRY_SOUND.get(), SoundSource.PLAYERS, 0.7f, 1.0f);
        }
        // Spawns a single particle at half the player's height, with zero spread and zero speed.
        level.m_8767_(ParticleTypes.f_123766_, player.m_20185_(), player.m_20227_(0.5), player.m_20189_(), 1, 0.0, 0.0, 0.0, 0.0);
    }

    private static void triggerRandomGefaReward(ServerPlayer player, float blockedDamage) {
        // Hits under 1 damage give no reward and send no feedback packet, yet the caller still
        // sets the reward flag, so the window's reward is used up.
        if (blockedDamage < 1) return;

        // Health here is the value before the cancelled hit. Example: 8 of 20 health and 10 damage
        // is lethal at 40% health, so the heal is forced. At 15 of 20 health, a 20-damage hit is
        // lethal but at 75%, so it falls through to the random pool.
        boolean isLethal = player.m_21223_() - blockedDamage <= 0;
        float healthPercentage = player.m_21223_() / player.m_21233_();
        int rewardType = -1;
        if (isLethal && healthPercentage < 0.5f) {
            executeLiangJie(player);
            rewardType = 2;
        } else {
            // A mutable copy allows removal. At full health the heal option is dropped because it
            // would restore nothing, leaving three equally likely choices.
            List<Integer> rewardPool = new ArrayList<>(List.of(0, 1, 2, 3));
            if (healthPercentage >= 1.0f) {
                rewardPool.removeIf(type -> type == 2);
            }
            if (!rewardPool.isEmpty()) {
                int choice = rewardPool.get(random.nextInt(rewardPool.size()));
                rewardType = choice;
                switch (choice) {
                    case 0 -> executeLunZhuan(player);
                    case 1 -> executeWuShuang(player);
                    case 2 -> executeLiangJie(player);
                    case 3 -> executeMengZhao(player);
                }
            }
        }

        // The packet carries the blocked amount and the reward index, 0 to 3, for the client's
        // feedback.
        if (rewardType != -1) {
            ModMessages.sendToPlayer(new GefaFeedbackPacket(blockedDamage, rewardType), player);
        }
    }

    private static void executeLunZhuan(ServerPlayer player) {
        // Adds one or two layers with equal odds. If neither hand holds a YingJie, nothing is
        // added, but the reward still counts as given.
        int amount = random.nextInt(2) + 1;
        ItemStack yingJieStack = findYingJie(player);
        if (yingJieStack != null) {
            YingJieHelper.addDaoBodyLayers(yingJieStack, amount, player);
        }
    }

    private static void executeWuShuang(ServerPlayer player) {
        // The box grows 2 blocks on every side of the player's hitbox. Players, dead entities and
        // the player's own legion members are left out.
        AABB area = player.m_20191_().m_82400_(2.0);
        List<LivingEntity> targets = player.m_9236_().m_6443_(LivingEntity.class, area,
                e -> e != player && e.m_6084_() && !(e instanceof Player) &&
                        !LegionRelations.isOwnedLegionMember(player, e));
        for (LivingEntity target : targets) {
            // Each target takes 3 damage, credited as a player attack, and is pushed away from the
            // player with strength 0.5.
            target.m_6469_(player.m_269291_().m_269075_(player), 3.0f);
            target.m_147240_(0.5, player.m_20185_() - target.m_20185_(), player.m_20189_() - target.m_20189_());
        }
        // The effect lasts 100 ticks at amplifier 0, which is five seconds at level I.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19617_, 100, 0));
    }

    private static void executeLiangJie(ServerPlayer player) {
        float missingHealth = player.m_21233_() - player.m_21223_();
        // Restores 42% of missing health: at 6 of 20 health, 14 is missing and 5.88 is healed.
        float healAmount = missingHealth * 0.42f;
        player.m_5634_(healAmount);
    }

    private static void executeMengZhao(ServerPlayer player) {
        // The flag ends 600 game ticks (30 seconds) from now. The tick handler clears it and syncs
        // false once that tick is reached.
        long validUntil = player.m_9236_().m_46467_() + 600;
        player.getPersistentData().m_128356_("mymod:meng_zhao_active", validUntil);
        ModMessages.sendToPlayer(new SyncMengZhaoStatePacket(true), player);
    }

    private static ItemStack findYingJie(Player player) {
        // The main hand is checked first, so a YingJie there wins over one in the off hand.
        if (player.m_21205_().m_41720_() instanceof YingJie) {
            return player.m_21205_();
        }
        if (player.m_21206_().m_41720_() instanceof YingJie) {
            return player.m_21206_();
        }
        return null;
    }
}
