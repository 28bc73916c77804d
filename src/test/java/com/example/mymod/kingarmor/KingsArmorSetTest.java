/*
 * Checks the King's armour set against mobs spawned around the wearer: the crown's maximum health
 * and heal timer, the chestplate's armour modifier and damage-reduction layers, the leggings'
 * attack modifier, the boots' fall-reduction layers, and a movement-speed modifier put on nearby
 * hostile mobs. The first test then takes off the crown and checks that these bonuses are removed.
 * The second surrounds the king with 25 creepers to show each piece's layers stop at a cap.
 * Modifiers are looked up by the fixed UUIDs kept in this class.
 */
package com.example.mymod.kingarmor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Game;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import org.junit.jupiter.api.Test;

/** J60: King's armour set: crown health, conquest aura, chest/legs/boots scaling, full-set bonuses. */
class KingsArmorSetTest {
    /**
     * Fixed IDs under which the set's handlers add attribute modifiers; the assertions find the
     * modifiers by these IDs.
     */
    private static final UUID SPEED = UUID.fromString("e1f2a3b4-c5d6-4789-abcd-555555555555");
    private static final UUID CHEST_ARMOR = UUID.fromString("a1b2c3d4-e5f6-4789-abcd-111111111111");
    private static final UUID LEGS_ATTACK = UUID.fromString("c1d2e3f4-a5b6-4789-abcd-333333333333");

    @Test
    void fullSetConquersNearbyMobsAndScalesEachPiece() {
        ServerPlayer player = KingWorld.king("king_set", 3000);
        LivingEntity creeper = KingWorld.spawn(EntityType.f_20558_, 3005, 0);
        LivingEntity creeper2 = KingWorld.spawn(EntityType.f_20558_, 3000, 10);
        // Three mobs are spawned, and the values asserted below fit one layer per mob: 3 chest
        // layers, 3 × 0.5 = 1.5 attack, 3 × 5 = 15 fall reduction.
        LivingEntity bee = KingWorld.spawn(EntityType.f_20550_, 3003, 3);
        player.m_21153_(10.0F);
        // With the heal timer at 59, the heal comes due within the 21 ticks below: the timer then
        // reads 0 and health has risen from 10 to at least 11.
        player.getPersistentData().m_128405_("mymod:kings_heal_timer", 59);
        Game.tick(21);

        // 28 is the 20 base plus 8 from the crown, as the drop back to 20 once the crown is
        // removed shows.
        assertEquals(28.0D, player.m_21233_(), 1e-6);
        assertEquals(0, player.getPersistentData().m_128451_("mymod:kings_heal_timer"));
        assertTrue(player.m_21223_() >= 11.0F);
        assertEquals(1.5D, player.m_21051_(Attributes.f_22284_).m_22111_(CHEST_ARMOR).m_22218_(), 1e-6);
        assertEquals(3, player.getPersistentData().m_128451_("KingChestDR"));
        assertEquals(1.5D, player.m_21051_(Attributes.f_22281_).m_22111_(LEGS_ATTACK).m_22218_(), 1e-6);
        assertTrue(player.m_21023_(MobEffects.f_19606_));
        assertEquals(15, player.getPersistentData().m_128451_("KingBootsFallDR"));
        assertNotNull(creeper.m_21051_(Attributes.f_22279_).m_22111_(SPEED));
        // The bee gets no speed modifier, unlike the creeper.
        assertNull(bee.m_21051_(Attributes.f_22279_).m_22111_(SPEED));
        float beeHealth = bee.m_21223_();
        bee.m_6469_(bee.m_269291_().m_269264_(), 4.0F);
        // Of the 4.0 hit only 2.6 must land on the bee, a 35% cut.
        assertEquals(beeHealth - 2.6F, bee.m_21223_(), 1e-4);

        // Emptying the head slot breaks the full set; after the next 20 ticks every bonus must be
        // gone and the heal timer key deleted.
        player.m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
        Game.tick(20);
        assertEquals(20.0D, player.m_21233_(), 1e-6);
        assertNull(creeper.m_21051_(Attributes.f_22279_).m_22111_(SPEED));
        assertNull(player.m_21051_(Attributes.f_22284_).m_22111_(CHEST_ARMOR));
        assertFalse(player.getPersistentData().m_128441_("mymod:kings_heal_timer"));
        creeper.m_146870_();
        creeper2.m_146870_();
        bee.m_146870_();
    }

    @Test
    void conquestLayersAreCappedPerPieceAndScaleTheDefences() {
        ServerPlayer player = KingWorld.king("king_caps", 3200);
        List<LivingEntity> horde = new ArrayList<>();
        for (int i = 0; i < 25; i++) horde.add(KingWorld.spawn(EntityType.f_20558_, 3190 + i, 12));
        float[] seen = new float[1];
        // Lowest priority means seen records the amount after every other listener has changed it;
        // false means cancelled events are not received.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, LivingHurtEvent.class, e -> {
            if (e.getEntity() == player) seen[0] = e.getAmount();
        });
        Game.tick(20);
        // With 25 mobs the chest shows 25, while 25 × 0.5 = 12.5 attack stops at 10.0 and 25 × 5 =
        // 125 fall reduction stops at 100: these are the caps.
        assertEquals(25, player.getPersistentData().m_128451_("KingChestDR"));
        assertEquals(10.0D, player.m_21051_(Attributes.f_22281_).m_22111_(LEGS_ATTACK).m_22218_(), 1e-6);
        assertEquals(100, player.getPersistentData().m_128451_("KingBootsFallDR"));
        float health = player.m_21223_();
        // A 20-block fall with 100 fall-reduction layers must report no damage and leave health
        // unchanged.
        assertFalse(player.m_142535_(20.0F, 1.0F, player.m_269291_().m_268989_()));
        assertEquals(health, player.m_21223_());
        player.m_6469_(player.m_269291_().m_269264_(), 10.0F);
        // The 10.0 hit arrives as 6.5 at the last listener, a 35% cut with 25 chest layers.
        assertEquals(6.5F, seen[0], 1e-4);
        horde.forEach(LivingEntity::m_146870_);
        KingGuardTracker.ownedGuards(player.m_20148_()).forEach(Skeleton::m_146870_);
    }
}
