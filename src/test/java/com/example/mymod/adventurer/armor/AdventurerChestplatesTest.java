/*
 * Checks three chestplates in sequence on one player: extra melee damage against a boss-class mob
 * next to a plain one, trading between health and food in both directions, and the survival of a
 * lethal hit followed by a cooldown. The skeleton spawned in the first step stays alive as the
 * attacker of the second and is removed only at the end.
 */
package com.example.mymod.adventurer.armor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.example.mymod.Game;
import com.example.mymod.MyMod;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** J26: chestplates: Giant Butcher (bonus vs giants and bosses), Inter (health and hunger trade), Unyielding (survives a lethal hit, 5 min cooldown). */
class AdventurerChestplatesTest {
    /**
     * Creates a mob of the given type at the given x, height 64 and z 3, and adds it to the level;
     * the caller removes it.
     */
    private static <T extends LivingEntity> T spawn(EntityType<T> type, ServerLevel level, double x) {
        T mob = type.m_20615_(level);
        mob.m_6034_(x, 64, 3);
        level.m_7967_(mob);
        return mob;
    }

    @Test
    void chestplatesDoTheirWork() {
        ServerPlayer player = Game.newPlayer("chestplates");
        player.m_6034_(22700, 64, 0);
        ServerLevel level = (ServerLevel) player.m_9236_();

        player.m_8061_(EquipmentSlot.CHEST, new ItemStack(MyMod.GIANT_BUTCHER_CHESTPLATE.get()));
        var warden = spawn(EntityType.f_217015_, level, 22700);
        var skeleton = spawn(EntityType.f_20524_, level, 22702);
        float wardenHealth = warden.m_21223_();
        warden.m_6469_(player.m_269291_().m_269075_(player), 4f);
        skeleton.m_6469_(player.m_269291_().m_269075_(player), 4f);
        assertEquals(4f * 1.5f + 2f, wardenHealth - warden.m_21223_(), 1e-4); // a boss: +50% and +2
        // The skeleton starts from 20 and loses only the plain 4, so the bonus is kept for the
        // boss.
        assertEquals(16f, skeleton.m_21223_(), 1e-4);
        warden.m_146870_();

        player.m_8061_(EquipmentSlot.CHEST, new ItemStack(MyMod.INTER_CHESTPLATE.get()));
        // Food is set to 10 and a tick is run before the hit, so the refund measured on the next
        // tick starts from a known value.
        player.m_36324_().m_38705_(10);
        Game.tick(1);
        player.m_6469_(player.m_269291_().m_269333_(skeleton), 10f);
        // For example, if the hit took 7 health, 7 / 2 truncates to 3 and food must read 13.
        float lost = 20f - player.m_21223_();
        Game.tick(1);
        assertEquals(10 + (int) (lost / 2f), player.m_36324_().m_38702_()); // 1 food back per 2 health lost
        // Health is read after the refund tick, so only the change caused by the next food drop is
        // measured.
        float health = player.m_21223_();
        player.m_36324_().m_38705_(6);
        Game.tick(1);
        assertEquals(health + 4f, player.m_21223_(), 1e-4); // 8 food lost: 4 health back

        player.m_8061_(EquipmentSlot.CHEST, new ItemStack(MyMod.UNYIELDING_CHESTPLATE.get()));
        player.m_21153_(20f);
        Game.tick(11);
        // 40 damage is twice the full 20 health, so without the chestplate the hit would kill.
        player.m_6469_(player.m_269291_().m_269264_(), 40f);
        assertEquals(20f, player.m_21223_(), 1e-4); // the lethal hit is cancelled
        MobEffectInstance absorption = player.m_21124_(MobEffects.f_19617_);
        assertNotNull(absorption);
        assertEquals(1, absorption.m_19564_());
        // 200 ticks is 10 s, far inside the five-minute cooldown, so the second identical hit is
        // not stopped.
        Game.tick(200);
        player.m_6469_(player.m_269291_().m_269264_(), 40f);
        assertEquals(0f, player.m_21223_(), 1e-4); // still cooling down: the next one kills
        skeleton.m_146870_();
    }
}
