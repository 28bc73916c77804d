/*
 * Checks the passives and ultimates of commander-rank legions summoned for a king. The commander
 * helper summons one commander of a given type and picks the owner's leader whose LegionType tag
 * matches, so several commanders can be told apart. The first test lets a creeper set off huguan's
 * Blink Assault and compares the damage huguan takes during it with the same hit after it ends. It
 * then drops the king to 30% health to set off Yueshen's Moon Ward. The second test expects the
 * jinjun commander to ride out with Meteor Fall or Iron Cavalry against three creepers and to
 * dismount once the ultimate ends.
 */
package com.example.mymod.kingarmor.legion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Game;
import com.example.mymod.MyMod;
import com.example.mymod.kingarmor.KingGuardTracker;
import com.example.mymod.kingarmor.KingWorld;
import com.example.mymod.kingarmor.boss.IronCavalryHandler;
import com.example.mymod.kingarmor.legion.ability.HuguanBlinkAssaultHandler;
import com.example.mymod.kingarmor.legion.ability.MeteorFallHandler;
import com.example.mymod.kingarmor.legion.ability.YueshenMoonWardHandler;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import org.junit.jupiter.api.Test;

/** J66: legion passives and commander ultimates (Blink Assault with ultimate defense, Moon Ward, Yueshen recovery, Meteor Fall / Iron Cavalry). */
class LegionUltimateTest {
    /**
     * Filtering by the LegionType tag matters because the king owns several leaders at once; a
     * type with no match throws.
     */
    static Skeleton commander(ServerPlayer owner, String type) {
        Game.LOADER.commands.m_230957_(CommandSourceStack.forPlayer(owner, 2), "fantasyweapons legion summon " + type + " commander");
        return KingGuardTracker.ownedLeaders(owner.m_20148_()).stream()
                .filter(l -> type.equals(l.getPersistentData().m_128461_("LegionType"))).findFirst().orElseThrow();
    }

    @Test
    void kingsCommandersCastTheirUltimates() {
        ServerPlayer king = KingWorld.king("legion_ult", 8000);
        Skeleton huguan = commander(king, "huguan");
        Skeleton yueshen = commander(king, "yueshen");
        Mob creeper = KingWorld.spawn(EntityType.f_20558_, 8010, 4);
        // Within 21 ticks the commanders must have reacted to the creeper, and the Yueshen effect
        // must have reached the king.
        Game.tick(21);
        assertTrue(HuguanBlinkAssaultHandler.isActive(huguan));
        assertNotNull(king.m_21124_(MyMod.YUESHEN_JI_SI_EFFECT.get()));
        float[] dealt = new float[1];
        // A LOWEST-priority listener sees the amount after other handlers have changed it and
        // records the last hurt amount the huguan commander takes.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, LivingHurtEvent.class, e -> {
            if (e.getEntity() == huguan) dealt[0] = e.getAmount();
        });
        huguan.m_6469_(huguan.m_269291_().m_269264_(), 10.0F);
        float duringUltimate = dealt[0];
        // Ticks one at a time, up to 300 ticks, until Blink Assault ends, and then repeats the
        // same 10-point generic hit.
        for (int i = 0; i < 300 && HuguanBlinkAssaultHandler.isActive(huguan); i++) Game.tick(1);
        assertFalse(HuguanBlinkAssaultHandler.isActive(huguan));
        huguan.f_19802_ = 0;
        huguan.m_6469_(huguan.m_269291_().m_269264_(), 10.0F);
        // The hit during the ultimate must be 70% of the later one; if the later hit lands at 10,
        // the earlier one landed at 7.
        assertEquals(0.7F * dealt[0], duringUltimate, 1e-4F);

        assertFalse(YueshenMoonWardHandler.isActive(yueshen));
        // Dropping the king to 30% of max health must start Moon Ward within 20 ticks and give him
        // the checked effect at amplifier 1.
        king.m_21153_(king.m_21233_() * 0.3F);
        Game.tick(20);
        assertTrue(YueshenMoonWardHandler.isActive(yueshen));
        assertEquals(1, king.m_21124_(MobEffects.f_19606_).m_19564_());
        creeper.m_146870_();
        Game.LOADER.commands.m_230957_(CommandSourceStack.forPlayer(king, 2), "fantasyweapons legion clear");
    }

    @Test
    void jinjunCommanderRidesOutAgainstAPack() {
        ServerPlayer king = KingWorld.king("legion_meteor", 8200);
        Skeleton jinjun = commander(king, "jinjun");
        List<Mob> pack = List.of(KingWorld.spawn(EntityType.f_20558_, 8210, 6), KingWorld.spawn(EntityType.f_20558_, 8211, 7),
                KingWorld.spawn(EntityType.f_20558_, 8210, 8));
        Game.tick(21);
        assertTrue(MeteorFallHandler.isActive(jinjun) || IronCavalryHandler.isActive(jinjun));
        assertTrue(jinjun.m_20159_());
        // Waits up to 600 ticks for whichever ultimate started to finish, after which the
        // commander must no longer be riding.
        for (int i = 0; i < 600 && (MeteorFallHandler.isActive(jinjun) || IronCavalryHandler.isActive(jinjun)); i++) Game.tick(1);
        assertFalse(jinjun.m_20159_());
        pack.forEach(Mob::m_146870_);
        Game.LOADER.commands.m_230957_(CommandSourceStack.forPlayer(king, 2), "fantasyweapons legion clear");
    }
}
