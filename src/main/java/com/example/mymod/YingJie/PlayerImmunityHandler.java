/*
 * While the parry window is open for an ascended player who can use abilities, sets the
 * hurt-invulnerability counter to 14 ticks on each hit.
 */
package com.example.mymod.YingJie;

import com.example.mymod.YingJie.ascension.YingJieAscension;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class PlayerImmunityHandler {
    /**
     * Low priority lets most other hurt listeners run first, so this value is applied late.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void modifyPlayerHurtCooldown(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        if (!YingJieAscension.canUseAbilities(player)) {
            return;
        }

        if (!AdvancementHelper.hasAdvancement(player, "ascension_to_immortality")) {
            return;
        }
        CompoundTag data = player.getPersistentData();
        String gefaKey = "mymod:gefa_active_until";
        if (!data.m_128441_(gefaKey)) {
            return;
        }
        long immuneUntil = data.m_128454_(gefaKey);
        long currentTime = player.m_9236_().m_46467_();
        // Uses the same inclusive deadline as the parry handler, but leaves an expired key in
        // place instead of clearing it.
        if (currentTime > immuneUntil) {
            return;
        }
        // The counter is in ticks: 14 ticks is 0.7 seconds of hurt cooldown.
        player.f_19802_ = 14;
    }
}
