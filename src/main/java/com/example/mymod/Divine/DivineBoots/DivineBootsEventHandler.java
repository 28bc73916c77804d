/*
 * Forge event handlers that give a player wearing DivineBoots in the feet slot a set of passive
 * effects. They cancel upward jump velocity, remove fall damage while soothing nearby animals
 * after long falls, and heal, feed and repair gear on a tick schedule. They also turn nearby
 * listed creatures against monsters that hurt the wearer, and stop some mob types from targeting
 * the wearer. When a hit would be lethal and enough qualifying blocks are nearby, they convert
 * those blocks and cancel the damage. The handlers keep no fields; each one re-reads the boots
 * slot on every event, so taking the boots off stops every effect at once.
 */
package com.example.mymod.Divine.DivineBoots;

import com.example.mymod.Divine.GodformHandler;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Bee;
import net.minecraft.world.entity.animal.Cat;
import net.minecraft.world.entity.animal.Dolphin;
import net.minecraft.world.entity.animal.Fox;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.animal.Ocelot;
import net.minecraft.world.entity.animal.Panda;
import net.minecraft.world.entity.animal.PolarBear;
import net.minecraft.world.entity.animal.Pufferfish;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.animal.axolotl.Axolotl;
import net.minecraft.world.entity.animal.goat.Goat;
import net.minecraft.world.entity.animal.horse.Llama;
import net.minecraft.world.entity.animal.horse.TraderLlama;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class DivineBootsEventHandler {

    @SubscribeEvent
    public static void onLivingJump(LivingEvent.LivingJumpEvent event) {
        Entity entity = event.getEntity();
        // Non-player entities jump normally; the handler only ever changes a player's velocity.
        if (!(entity instanceof Player player)) return;

        // 飞行或鞘翅滑翔时不重置向上动量
        if (player.m_150110_().f_35935_ || player.m_21255_()) return;

        ItemStack boots = player.m_6844_(EquipmentSlot.FEET);
        // Checks the item type only, so any stack of DivineBoots counts regardless of damage or
        // count.
        if (!(boots.m_41720_() instanceof DivineBoots)) return;

        // 处于神化形态时不处理跳跃重置
        if (GodformHandler.isGodified(player)) return;

        // 取消向上动量（不影响水平方向）
        player.m_20334_(player.m_20184_().f_82479_, 0.0, player.m_20184_().f_82481_);
    }

    @SubscribeEvent
    public static void onPlayerFall(LivingFallEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;

        ItemStack boots = player.m_6844_(EquipmentSlot.FEET);
        if (!(boots.m_41720_() instanceof DivineBoots)) return;

        // 全局免疫所有摔落伤害
        float originalDistance = event.getDistance();
        // The distance is saved before it is zeroed because the soothing check below still needs
        // the real fall height; zeroing it in the event is what removes the damage.
        event.setDistance(0.0F);

        // 摔落高度超过 10 时给予周围动物落地安抚效果
        if (originalDistance > 10.0F) {
            Level level = player.m_9236_();
            BlockPos playerPos = player.m_20183_();

            // 大范围安抚（距离 8）
            level.m_5594_(null, playerPos, SoundEvents.f_11913_, SoundSource.PLAYERS, 0.7F, 0.5F);

            // Particles are sent only from the server side; the sound call above runs on both
            // sides.
            if (level instanceof ServerLevel serverLevel) {
                serverLevel.m_8767_(ParticleTypes.f_123813_, player.m_20185_(), player.m_20186_(), player.m_20189_(), 5, 1.0, 0.0, 1.0, 0.0);
                serverLevel.m_8767_(ParticleTypes.f_123750_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 10, 0.5, 0.5, 0.5, 0.1);
            }

            // Grows the player's bounding box by 8 blocks in every direction, so the box is the
            // player's own size plus 16 blocks on each axis.
            AABB area = player.m_20191_().m_82400_(8.0);
            List<Animal> nearbyAnimals = level.m_45976_(Animal.class, area);
            for (Animal animal : nearbyAnimals) {
                // 疗愈并安抚
                animal.m_5634_(5.0F);
                animal.m_21195_(MobEffects.f_19617_);
                // Removing the effect first means the new 200-tick, level-0 instance replaces any
                // running one. At 20 ticks per second that gives a fresh 10 seconds each time.
                animal.m_7292_(new MobEffectInstance(MobEffects.f_19617_, 200, 0));
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // PlayerTickEvent fires in both START and END phases, so without this check the heal could
        // run twice in the same tick.
        if (event.phase != TickEvent.Phase.END) return;
        Player player = event.player;
        if (!(player.m_20193_() instanceof ServerLevel)) return;
        ItemStack boots = player.m_6844_(EquipmentSlot.FEET);
        
        if (boots.m_41720_() instanceof DivineBoots) {
            // 每 50 ticks (2.5秒) 进行一次自然回血和轻微饥饿补给
            if (player.m_20096_() && (player.f_19797_ % 50 == 0)) {
                // Restores 1 health point, which is half a heart, each round.
                player.m_5634_(1.0F);
                player.m_36324_().m_38707_(1, 0.1F);
            }
        }
    }
    @SubscribeEvent
    public static void onPlayerAttacked(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;

        ItemStack boots = player.m_6844_(EquipmentSlot.FEET);
        if (!(boots.m_41720_() instanceof DivineBoots)) return;
        Entity attacker = event.getSource().m_7639_();
        // The entity behind the damage source must be a Monster. Damage without an entity, such as
        // falling, and hits from players or other non-Monster mobs call no allies.
        if (!(attacker instanceof Monster monster)) return;

        Level level = player.m_9236_();
        // The 16-block growth gives a search box 32 blocks wider than the player on each axis.
        AABB area = player.m_20191_().m_82400_(16.0);

        // 收集可协助的生物
        List<LivingEntity> potentialAllies = new ArrayList<>();
        // Wolves are collected only when they fail the m_21824_ check, so some wolves in range are
        // left out.
        potentialAllies.addAll(level.m_6443_(Wolf.class, area, wolf -> !wolf.m_21824_()));
        potentialAllies.addAll(level.m_45976_(PolarBear.class, area));
        potentialAllies.addAll(level.m_45976_(IronGolem.class, area));
        potentialAllies.addAll(level.m_45976_(Goat.class, area));
        potentialAllies.addAll(level.m_45976_(Cat.class, area));
        potentialAllies.addAll(level.m_45976_(Fox.class, area));
        potentialAllies.addAll(level.m_45976_(Ocelot.class, area));
        potentialAllies.addAll(level.m_45976_(Dolphin.class, area));
        potentialAllies.addAll(level.m_45976_(Axolotl.class, area));
        potentialAllies.addAll(level.m_45976_(Pufferfish.class, area));
        potentialAllies.addAll(level.m_45976_(Panda.class, area));
        // 蜜蜂排除处于愤怒状态的
        potentialAllies.addAll(level.m_6443_(Bee.class, area, bee -> bee.m_6784_() <= 0));

        if (potentialAllies.isEmpty()) return;

        // 所有候选生物都将攻击者设为目标
        for (LivingEntity ally : potentialAllies) {
            // Only candidates that are Mob instances are given the attacker as their target; any
            // other LivingEntity in the list is skipped.
            if (ally instanceof Mob mobAlly) mobAlly.m_6710_(monster);
        }
    }

    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent event) {
        Entity entity = event.getEntity();
        if (!(entity instanceof Player player)) return;

        ItemStack boots = player.m_6844_(EquipmentSlot.FEET);
        if (!(boots.m_41720_() instanceof DivineBoots)) return;

        float damage = event.getAmount();
        // The rescue triggers when the hit would bring health to zero or below. For example, 4
        // health taking 4 damage gives 0 and triggers, while 4 health taking 3 damage does not.
        if (player.m_21223_() - damage <= 0.0F) {
            Level level = player.m_20193_();
            BlockPos playerPos = player.m_20183_();
            int naturalCount = 0;

            // Scans a 9×9×9 cube (729 positions) centred on the player's block and counts the
            // blocks that isNaturalBlock accepts.
            for (BlockPos pos : BlockPos.m_121940_(playerPos.m_7918_(-4, -4, -4), playerPos.m_7918_(4, 4, 4))) {
                BlockState state = level.m_8055_(pos);
                if (isNaturalBlock(state)) naturalCount++;
            }

            if (naturalCount >= 6) {
                // The conversion covers a larger 13×13×13 cube (2197 positions) than the counting
                // scan. A lethal hit therefore needs at least 6 qualifying blocks within 4 blocks,
                // but it then converts every qualifying block within 6.
                for (BlockPos pos : BlockPos.m_121940_(playerPos.m_7918_(-6, -6, -6), playerPos.m_7918_(6, 6, 6))) {
                    BlockState state = level.m_8055_(pos);
                    if (isNaturalBlock(state)) {
                        // Flag 3 combines the block-update and send-to-clients flags, so
                        // neighbours react and players see the change.
                        level.m_7731_(pos, Blocks.f_50062_.m_49966_(), 3);
                    }
                }
                // The damage is cancelled only when the conversion ran; with fewer than 6
                // qualifying blocks the lethal hit goes through unchanged.
                event.setAmount(0.0F);
            }
        }
    }

    private static boolean isNaturalBlock(BlockState state) {
        Block block = state.m_60734_();
        // Three block types are rejected before the whitelist check; every other block qualifies
        // only if it is one of the ten listed below.
        if (block == Blocks.f_50016_ || block == Blocks.f_49990_ || block == Blocks.f_49991_) return false;
        return block == Blocks.f_50069_ || block == Blocks.f_50122_ || block == Blocks.f_50228_ || block == Blocks.f_50334_ ||
               block == Blocks.f_50440_ || block == Blocks.f_50493_ || block == Blocks.f_50546_ ||
               block == Blocks.f_50599_ || block == Blocks.f_49994_ || block == Blocks.f_50129_;
    }

    @SubscribeEvent
    public static void onLivingChangeTarget(LivingChangeTargetEvent event) {
        // Only retargets aimed at a player wearing the boots are affected; mobs can still target
        // anyone else.
        if (!(event.getNewTarget() instanceof Player player)) return;
        if (!(player.m_6844_(EquipmentSlot.FEET).m_41720_() instanceof DivineBoots)) return;

        Entity entity = event.getEntity();
        if (entity instanceof Bee || entity instanceof Dolphin ||
            entity instanceof Fox || entity instanceof IronGolem ||
            entity instanceof Llama || entity instanceof TraderLlama ||
            entity instanceof Panda || entity instanceof Goat ||
            entity instanceof Pufferfish || entity instanceof PolarBear ||
            entity instanceof Wolf) {
            // Clearing the new target drops the mob's aggression toward the wearer. This list
            // differs from the ally list, for example it includes llamas and leaves out cats,
            // ocelots and axolotls.
            event.setNewTarget(null);
        }
    }

    @SubscribeEvent
    public static void onPlayerDurabilityRepair(TickEvent.PlayerTickEvent event) {
        // This handler listens to the same tick event as onPlayerTick but has no phase check.
        Player player = event.player;
        
        // 仅在服务器端执行
        if (!(player.m_20193_() instanceof ServerLevel)) return;

        // 仅在地面上修复
        if (!player.m_20096_()) return;

        // 需装备鞋子（触发条件）
        ItemStack boots = player.m_6844_(EquipmentSlot.FEET);
        if (!(boots.m_41720_() instanceof DivineBoots)) return;

        // 每 400 ticks（20 秒）修复一次
        if ((player.f_19797_ % 400) != 0) return;

        // All four armour slots are repaired, including the feet slot that holds the boots
        // themselves.
        EquipmentSlot[] slots = new EquipmentSlot[]{
            EquipmentSlot.HEAD,
            EquipmentSlot.CHEST,
            EquipmentSlot.LEGS,
            EquipmentSlot.FEET
        };

        for (EquipmentSlot slot : slots) {
            ItemStack stack = player.m_6844_(slot);
            if (stack.m_41763_() && stack.m_41773_() > 0) {
                int maxDamage = stack.m_41776_();
                // 每次修复 0.5% 最大耐久
                int repairAmount = (int) Math.ceil(maxDamage * 0.005);
                if (repairAmount < 1) repairAmount = 1;
                int currentDamage = stack.m_41773_();
                int newDamage = currentDamage - repairAmount;
                // Clamps at zero so that a nearly full item is not pushed past full. For example,
                // damage 3 minus repair 8 gives -5, which becomes 0.
                if (newDamage < 0) newDamage = 0;
                stack.m_41721_(newDamage);
            }
        }

        // 主手
        ItemStack mainHand = player.m_21205_();
        // The main-hand item uses the same formula as the armour loop; the offhand is not
        // repaired.
        if (mainHand.m_41763_() && mainHand.m_41773_() > 0) {
            int maxDamage = mainHand.m_41776_();
            int repairAmount = (int) Math.ceil(maxDamage * 0.005);
            if (repairAmount < 1) repairAmount = 1;
            int currentDamage = mainHand.m_41773_();
            int newDamage = currentDamage - repairAmount;
            if (newDamage < 0) newDamage = 0;
            mainHand.m_41721_(newDamage);
        }
    }

}
