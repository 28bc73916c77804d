/*
 * Runs at highest priority, before normal-priority hurt listeners, and only for players hit by a
 * ThunderTridentEntity whose persistent data has "Enhanced" set, with damage in the checked tag.
 * Such hits are cut to 5%, and if GodformHandler.isGodified is true for the player the event is
 * canceled outright and a 20-tick value is written to the player's persistent data.
 */
package com.example.mymod.EffectHandler;

import com.example.mymod.Divine.GodformHandler;
import com.example.mymod.trident.ThunderTridentEntity;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class EnhancedExplosionDamageHandler {
    /**
     * Public key for the blast immunity timer in the player's persistent data; this class only
     * writes it.
     */
    public static final String BLAST_IMMUNITY_TIMER_KEY = "mymod:blast_immunity_timer";

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (event.getSource().m_269533_(DamageTypeTags.f_268415_) && event.getEntity() instanceof Player) {
            Entity source = event.getSource().m_7640_();
            if (source instanceof ThunderTridentEntity trident) {
                // 减少增强雷矛爆炸伤害
                if (trident.getPersistentData().m_128471_("Enhanced")) {
                    // 20 damage becomes 1.0; when the player is also godified the cancel below
                    // makes this reduced amount moot.
                    event.setAmount(event.getAmount() * 0.05f);
                }
                // 神化状态免疫对应爆炸伤害，并设置20刻的爆炸免疫计时
                if (trident.getPersistentData().m_128471_("Enhanced") && GodformHandler.isGodified(player)) {
                    event.setCanceled(true);
                    // The value is set, not added, so each canceled hit resets the timer to 20
                    // rather than extending it.
                    player.getPersistentData().m_128405_(BLAST_IMMUNITY_TIMER_KEY, 20);
                }
            }
        }
    }

}
