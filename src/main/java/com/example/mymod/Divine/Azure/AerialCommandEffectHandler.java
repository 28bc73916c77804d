/*
 * Keeps a server-side ability flag, an armor penalty and a damage cut in step with whether a
 * player wears the Azure command chestplate. Each end-of-tick pass reads the chest slot. It then
 * either sets f_35936_ and records the UUID in FLIGHT_GRANTED, or, once the chestplate is gone,
 * clears both flags for players the set holds, and finally adds or removes the armor modifier.
 * reconcileFlight does the grant at once outside the tick, and logout, clone and server stop drop
 * entries from the set.
 */
package com.example.mymod.Divine.Azure;

import com.example.mymod.Divine.GodformHandler;
import com.example.mymod.ModDamageSources;
import com.example.mymod.MyMod;
import com.example.mymod.YingJie.ascension.YingJieAscensionManager;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class AerialCommandEffectHandler {

    /**
     * A fixed UUID lets later ticks find and remove the very modifier added earlier, rather than
     * stacking copies.
     */
    private static final UUID ARMOR_REDUCTION_MODIFIER_UUID = UUID.fromString("d6d9e2fa-4cbd-4c09-a79e-3b2a38c3d1d7");

    // 已获得飞行能力并应由本处理器追踪的玩家。
    private static final Set<UUID> FLIGHT_GRANTED = ConcurrentHashMap.newKeySet();

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Player player = event.player;
        // Returns when the level's m_5776_ check is true, so flags and modifiers change on one
        // side only.
        if (player.m_20193_().m_5776_()) return;

        // 服务端玩家通过 gameMode 获取游戏模式；否则通过 m_150110_().f_35937_ 判断创造模式。
        GameType mode;
        if (player instanceof ServerPlayer sp) {
            mode = sp.f_8941_.m_9290_();
        } else {
            mode = player.m_150110_().f_35937_ ? GameType.CREATIVE : GameType.SURVIVAL;
        }
        // Creative and spectator players are skipped before any grant, revoke or modifier change,
        // so a tracked player keeps their set entry until a later tick in another mode decides it.
        if (mode == GameType.SPECTATOR || mode == GameType.CREATIVE) return;

        // 检查胸甲槽是否穿戴 Azure 胸甲。
        boolean currentlyWearing = false;
        ItemStack chest = player.m_150109_().m_36052_(2);
        if (!chest.m_41619_() && chest.m_41720_() == MyMod.AZURE_COMMAND_CHESTPLATE.get()) {
            currentlyWearing = true;
        }

        if (currentlyWearing) {
            // 实时装备：确保飞行能力。幂等操作：只写入一次。
            FLIGHT_GRANTED.add(player.m_20148_());
            // The set entry marks that this handler made the grant. The flag is written and
            // m_6885_ called only when it is off, so the sync happens once per change rather than
            // every tick.
            if (!player.m_150110_().f_35936_) {
                player.m_150110_().f_35936_ = true;
                player.m_6885_();
            }
        } else if (FLIGHT_GRANTED.contains(player.m_20148_())) {
            // 刚刚移除：撤销飞行能力，除非 YingJie 的提权仍然有效。
            if (!YingJieAscensionManager.isYingJieFlightActive(player)) {
                FLIGHT_GRANTED.remove(player.m_20148_());
                player.m_150110_().f_35936_ = false;
                player.m_150110_().f_35935_ = false;
                player.m_6885_();
            }
        }

        // 获神后，飞行护甲减益不应用到属性上。
        boolean isGodified = GodformHandler.isGodified(player);
        // Runs after the revoke step, so on the tick the chestplate comes off f_35935_ is already
        // false and the penalty goes at once. Landing or becoming godified also falls to the
        // removal branch.
        if (currentlyWearing && player.m_150110_().f_35935_ && !isGodified) {
            if (player.m_21051_(Attributes.f_22284_) != null && player.m_21051_(Attributes.f_22284_).m_22111_(ARMOR_REDUCTION_MODIFIER_UUID) == null) {
                // ADDITION of -8.0 subtracts a flat 8 from the armor value, e.g. 14 armor becomes
                // 6 while the modifier is present.
                AttributeModifier modifier = new AttributeModifier(ARMOR_REDUCTION_MODIFIER_UUID, "Flying Armor Reduction", -8.0, AttributeModifier.Operation.ADDITION);
                player.m_21051_(Attributes.f_22284_).m_22118_(modifier);
            }
        } else {
            if (player.m_21051_(Attributes.f_22284_) != null && player.m_21051_(Attributes.f_22284_).m_22111_(ARMOR_REDUCTION_MODIFIER_UUID) != null) {
                player.m_21051_(Attributes.f_22284_).m_22120_(ARMOR_REDUCTION_MODIFIER_UUID);
            }
        }
    }

    /**
     * 立即根据当前胸甲授予飞行能力，而不是等待下一个服务端 tick。
     * 忽略创造/旁观模式，与上方相同的模式守卫。
     */
    public static void reconcileFlight(ServerPlayer player) {
        // Only grants: unlike the tick it never revokes or touches the armor modifier, and it
        // calls m_6885_ even when the flag was already set.
        GameType mode = player.f_8941_.m_9290_();
        if (mode == GameType.CREATIVE || mode == GameType.SPECTATOR) return;
        boolean wearing = player.m_6844_(EquipmentSlot.CHEST).m_150930_(MyMod.AZURE_COMMAND_CHESTPLATE.get());
        if (wearing) {
            FLIGHT_GRANTED.add(player.m_20148_());
            player.m_150110_().f_35936_ = true;
            player.m_6885_();
        }
    }

    @SubscribeEvent public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        FLIGHT_GRANTED.remove(event.getEntity().m_20148_());
    }
    @SubscribeEvent public static void onClone(PlayerEvent.Clone event) { FLIGHT_GRANTED.remove(event.getEntity().m_20148_()); }
    @SubscribeEvent public static void onServerStopped(ServerStoppedEvent event) { FLIGHT_GRANTED.clear(); }

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        if (event.getEntity() instanceof Player player) {
            // 天罚伤害不享受减免
            if (event.getSource().m_276093_(ModDamageSources.CELESTIAL_JUDGMENT)) {
                return;
            }

            ItemStack chest = player.m_150109_().m_36052_(2);
            if (chest.m_41619_() || chest.m_41720_() != MyMod.AZURE_COMMAND_CHESTPLATE.get()) return;
            // 未飞行时 10% 减伤
            if (!player.m_150110_().f_35935_) {
                // Any source other than celestial judgment is cut by a tenth while the chestplate
                // is worn and f_35935_ is false, e.g. 20 damage becomes 18.
                event.setAmount(event.getAmount() * 0.9f);
            }
        }
    }
}
