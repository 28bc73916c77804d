/*
 * Adds rare bonus item drops to hostile mobs' loot when a player gets credit for the kill, either
 * directly or through GuardKillTracker. onLivingDrops first finds the responsible player and
 * returns early if there is none. For Monster victims it then runs a fixed series of independent
 * rolls, each drawing a fresh value from the mob's m_217043_() source and comparing it to a rate.
 * Each roll that succeeds builds an ItemEntity through createItemEntity and appends it to the
 * event's drop list, so one kill can yield several items or none.
 */
package com.example.mymod;

import com.example.mymod.kingarmor.GuardKillTracker;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Drowned;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class WeakGearDropsHandler {
    /**
     * Shared threshold for the 21 rare-tier checks; a roll succeeds only when the drawn value is
     * strictly below it. At the stated 0.1% rate, the 21 checks average 21 × 0.001 = 0.021 rare
     * items per qualifying kill.
     */
    private static final float DROP_CHANCE = 0.001f; // 0.1% chance for all rare weapons
    /**
     * Read only by the 14 legendary-tier checks; the drowned and zombie extras use literals, so
     * changing this leaves them as they are.
     */
    private static final float LEGENDARY_DROP_CHANCE = 0.0001f; // 0.01% chance for legendary weapons
    /**
     * Same value as LEGENDARY_DROP_CHANCE; the two tiers differ only in which checks read them, so
     * each can be tuned on its own.
     */
    private static final float MYTHIC_DROP_CHANCE = 0.0001f; // 0.01% chance for mythic weapons

    @SubscribeEvent
    public static void onLivingDrops(LivingDropsEvent event) {
        // The killer comes from the damage source of the death, while getEntity gives the dying
        // mob; a null or non-player killer sends control to the guard lookup instead.
        Entity killer = event.getSource().m_7639_();
        LivingEntity mob = event.getEntity();
        
        // Check if the player killed the mob directly or with guards
        Player responsiblePlayer = null;
        // The pattern variable binds only when the killer is a Player; every other case, null
        // included, falls to GuardKillTracker, and a null result from it ends the method below.
        if (killer instanceof Player player) {
            responsiblePlayer = player; // Direct kill by player
        } else {
            // Check if guards killed the mob for a player
            responsiblePlayer = GuardKillTracker.getResponsiblePlayer(mob);
        }
        
        // Without a credited player no roll is made, so the mob's loot stays exactly as the event
        // delivered it.
        if (responsiblePlayer == null) {
            return; // Player didn't kill this mob directly or through guards
        }

        // Check if the entity is a Monster - bad guys only
        if (mob instanceof Monster) {
            // Calculate 0.1% chance for each rare weapon separately
            if (mob.m_217043_().m_188501_() < DROP_CHANCE) {
                // A fresh single-item ItemStack is built for each successful roll, so no two drops
                // share a stack.
                ItemStack dropStack = new ItemStack(MyMod.TRAVELER_BOOTS.get());
                event.getDrops().add(createItemEntity(mob, dropStack));
            }
            if (mob.m_217043_().m_188501_() < DROP_CHANCE) {
                ItemStack dropStack = new ItemStack(MyMod.PATHFINDER_HELMET.get());
                event.getDrops().add(createItemEntity(mob, dropStack));
            }
            if (mob.m_217043_().m_188501_() < DROP_CHANCE) {
                ItemStack dropStack = new ItemStack(MyMod.MAMAS_DRY_FOOD_BAG.get());
                event.getDrops().add(createItemEntity(mob, dropStack));
            }
            if (mob.m_217043_().m_188501_() < DROP_CHANCE) {
                ItemStack dropStack = new ItemStack(MyMod.UNYIELDING_CHESTPLATE.get());
                event.getDrops().add(createItemEntity(mob, dropStack));
            }
            if (mob.m_217043_().m_188501_() < DROP_CHANCE) {
                ItemStack dropStack = new ItemStack(MyMod.INCENDIARY_AXE.get());
                event.getDrops().add(createItemEntity(mob, dropStack));
            }
            if (mob.m_217043_().m_188501_() < DROP_CHANCE) {
                ItemStack dropStack = new ItemStack(MyMod.EAGLE_EYE_HELMET.get());
                event.getDrops().add(createItemEntity(mob, dropStack));
            }
            if (mob.m_217043_().m_188501_() < DROP_CHANCE) {
                ItemStack dropStack = new ItemStack(MyMod.STRONG_SAILOR_HELMET.get());
                event.getDrops().add(createItemEntity(mob, dropStack));
            }
            if (mob.m_217043_().m_188501_() < DROP_CHANCE) {
                ItemStack dropStack = new ItemStack(MyMod.BERSERKER_HELMET.get());
                event.getDrops().add(createItemEntity(mob, dropStack));
            }
            if (mob.m_217043_().m_188501_() < DROP_CHANCE) {
                ItemStack dropStack = new ItemStack(MyMod.LAVA_WALKER_BOOTS.get());
                event.getDrops().add(createItemEntity(mob, dropStack));
            }
            if (mob.m_217043_().m_188501_() < DROP_CHANCE) {
                ItemStack dropStack = new ItemStack(MyMod.CAT_KING_BOOTS.get());
                event.getDrops().add(createItemEntity(mob, dropStack));
            }
            if (mob.m_217043_().m_188501_() < DROP_CHANCE) {
                ItemStack dropStack = new ItemStack(MyMod.SAND_WYRM_BOOTS.get());
                event.getDrops().add(createItemEntity(mob, dropStack));
            }
            if (mob.m_217043_().m_188501_() < DROP_CHANCE) {
                ItemStack dropStack = new ItemStack(MyMod.STAGGERING_LEGGINGS.get());
                event.getDrops().add(createItemEntity(mob, dropStack));
            }
            if (mob.m_217043_().m_188501_() < DROP_CHANCE) {
                ItemStack dropStack = new ItemStack(MyMod.ZHOU_SHUREN_LEGGINGS.get());
                event.getDrops().add(createItemEntity(mob, dropStack));
            }
            if (mob.m_217043_().m_188501_() < DROP_CHANCE) {
                ItemStack dropStack = new ItemStack(MyMod.STEADY_STEP_LEGGINGS.get());
                event.getDrops().add(createItemEntity(mob, dropStack));
            }
            if (mob.m_217043_().m_188501_() < DROP_CHANCE) {
                ItemStack dropStack = new ItemStack(MyMod.SOUL_DRAIN_SWORD.get());
                event.getDrops().add(createItemEntity(mob, dropStack));
            }
            if (mob.m_217043_().m_188501_() < DROP_CHANCE) {
                ItemStack dropStack = new ItemStack(MyMod.ARMOR_BREAKER_AXE.get());
                event.getDrops().add(createItemEntity(mob, dropStack));
            }
            if (mob.m_217043_().m_188501_() < DROP_CHANCE) {
                ItemStack dropStack = new ItemStack(MyMod.IRON_PLATE_SHIELD.get());
                event.getDrops().add(createItemEntity(mob, dropStack));
            }
            if (mob.m_217043_().m_188501_() < DROP_CHANCE) {
                ItemStack dropStack = new ItemStack(MyMod.LOST_RUNE_TABLET.get());
                event.getDrops().add(createItemEntity(mob, dropStack));
            }
            if (mob.m_217043_().m_188501_() < DROP_CHANCE) {
                ItemStack dropStack = new ItemStack(MyMod.LAZING_LEGGINGS.get());
                event.getDrops().add(createItemEntity(mob, dropStack));
            }
            if (mob.m_217043_().m_188501_() < DROP_CHANCE) {
                ItemStack dropStack = new ItemStack(MyMod.INTER_CHESTPLATE.get());
                event.getDrops().add(createItemEntity(mob, dropStack));
            }
            if (mob.m_217043_().m_188501_() < DROP_CHANCE) {
                ItemStack dropStack = new ItemStack(MyMod.GIANT_BUTCHER_CHESTPLATE.get());
                event.getDrops().add(createItemEntity(mob, dropStack));
            }
        }

        // Legendary weapons - higher rarity
        // 0.01% chance each
        if (mob instanceof Monster) {
            // Legendary tier: 14 independent checks against LEGENDARY_DROP_CHANCE, run after the
            // rare tier inside a second Monster test that repeats the first one.
            if (mob.m_217043_().m_188501_() < LEGENDARY_DROP_CHANCE) {
                ItemStack dropStack = new ItemStack(MyMod.PHANTOM_CLOAK.get());
                event.getDrops().add(createItemEntity(mob, dropStack));
            }
            if (mob.m_217043_().m_188501_() < LEGENDARY_DROP_CHANCE) {
                ItemStack dropStack = new ItemStack(MyMod.PALADIN.get());
                event.getDrops().add(createItemEntity(mob, dropStack));
            }
            if (mob.m_217043_().m_188501_() < LEGENDARY_DROP_CHANCE) {
                ItemStack dropStack = new ItemStack(MyMod.Ochokochi.get());
                event.getDrops().add(createItemEntity(mob, dropStack));
            }
            if (mob.m_217043_().m_188501_() < LEGENDARY_DROP_CHANCE) {
                ItemStack dropStack = new ItemStack(MyMod.GOLDEN_RUSH.get());
                event.getDrops().add(createItemEntity(mob, dropStack));
            }
            if (mob.m_217043_().m_188501_() < LEGENDARY_DROP_CHANCE) {
                ItemStack dropStack = new ItemStack(MyMod.THE_SILENCE.get());
                event.getDrops().add(createItemEntity(mob, dropStack));
            }
            if (mob.m_217043_().m_188501_() < LEGENDARY_DROP_CHANCE) {
                ItemStack dropStack = new ItemStack(MyMod.CUSTOM_SWORD.get());
                event.getDrops().add(createItemEntity(mob, dropStack));
            }
            if (mob.m_217043_().m_188501_() < LEGENDARY_DROP_CHANCE) {
                ItemStack dropStack = new ItemStack(MyMod.CELESTIA_DOWNFALL.get());
                event.getDrops().add(createItemEntity(mob, dropStack));
            }
            if (mob.m_217043_().m_188501_() < LEGENDARY_DROP_CHANCE) {
                ItemStack dropStack = new ItemStack(MyMod.SUPER_LIGHT.get());
                event.getDrops().add(createItemEntity(mob, dropStack));
            }
            if (mob.m_217043_().m_188501_() < LEGENDARY_DROP_CHANCE) {
                ItemStack dropStack = new ItemStack(MyMod.AVALON_PURIFICATION_MATRIX.get());
                event.getDrops().add(createItemEntity(mob, dropStack));
            }
            if (mob.m_217043_().m_188501_() < LEGENDARY_DROP_CHANCE) {
                ItemStack dropStack = new ItemStack(MyMod.GUARDIAN_CHARM.get());
                event.getDrops().add(createItemEntity(mob, dropStack));
            }
            if (mob.m_217043_().m_188501_() < LEGENDARY_DROP_CHANCE) {
                ItemStack dropStack = new ItemStack(MyMod.TIME_SHIELD.get());
                event.getDrops().add(createItemEntity(mob, dropStack));
            }
            if (mob.m_217043_().m_188501_() < LEGENDARY_DROP_CHANCE) {
                ItemStack dropStack = new ItemStack(MyMod.VOID_WALKER.get());
                event.getDrops().add(createItemEntity(mob, dropStack));
            }
            // REBIRTH_SWORD also gets a zombie-only roll below, which adds to this chance and does
            // not replace it.
            if (mob.m_217043_().m_188501_() < LEGENDARY_DROP_CHANCE) {
                ItemStack dropStack = new ItemStack(MyMod.REBIRTH_SWORD.get());
                event.getDrops().add(createItemEntity(mob, dropStack));
            }
            // MIRROR_SHIELD gets this general roll plus the type-specific rolls below, so those
            // are extra chances stacked on this one.
            if (mob.m_217043_().m_188501_() < LEGENDARY_DROP_CHANCE) {
                ItemStack dropStack = new ItemStack(MyMod.MIRROR_SHIELD.get());
                event.getDrops().add(createItemEntity(mob, dropStack));
            }
            
            // Lilith's Telescope - 1% chance from drowned
            if (mob instanceof Drowned drowned) {
                // Both Drowned checks use literal thresholds rather than the constants. In vanilla
                // a Drowned is also a Zombie, so it reaches the zombie block too and gets three
                // Mirror Shield rolls in total: 0.0001, 0.001 and 0.0005.
                if (drowned.m_217043_().m_188501_() < 0.01f) { // 1% chance
                    ItemStack dropStack = new ItemStack(MyMod.LILITH_TELESCOPE.get());
                    event.getDrops().add(createItemEntity(drowned, dropStack));
                }
                // Mirror Shield - 0.1% chance from drowned
                if (drowned.m_217043_().m_188501_() < 0.001f) { // 0.1% chance
                    // Second Mirror Shield chance for drowned, ten times the legendary rate; it is
                    // rolled separately from the telescope, so both items can drop from one
                    // Drowned.
                    ItemStack dropStack = new ItemStack(MyMod.MIRROR_SHIELD.get());
                    event.getDrops().add(createItemEntity(drowned, dropStack));
                }
            }
            
            // Mirror Shield - 0.05% chance from zombies
            if (mob instanceof Zombie zombie) {
                // The Zombie test also matches subclasses such as Drowned. With 0.0005 here plus
                // 0.0001 from the legendary check, a plain zombie gets two separate chances at
                // each of these two items.
                if (zombie.m_217043_().m_188501_() < 0.0005f) { // 0.05% chance
                    ItemStack dropStack = new ItemStack(MyMod.MIRROR_SHIELD.get());
                    event.getDrops().add(createItemEntity(zombie, dropStack));
                }
                // Rebirth Sword - 0.05% chance from zombies
                if (zombie.m_217043_().m_188501_() < 0.0005f) { // 0.05% chance
                    ItemStack dropStack = new ItemStack(MyMod.REBIRTH_SWORD.get());
                    event.getDrops().add(createItemEntity(zombie, dropStack));
                }
            }
        }

        // Mythic weapons - highest rarity
        // 0.01% chance each for Thunder Trident and Ying Jie
        if (mob instanceof Monster) {
            // The mythic tier runs last, with two checks against MYTHIC_DROP_CHANCE; at the stated
            // 0.01% rate each item averages one drop per 10,000 qualifying kills.
            if (mob.m_217043_().m_188501_() < MYTHIC_DROP_CHANCE) {
                ItemStack dropStack = new ItemStack(MyMod.THUNDER_TRIDENT.get());
                event.getDrops().add(createItemEntity(mob, dropStack));
            }
            if (mob.m_217043_().m_188501_() < MYTHIC_DROP_CHANCE) {
                ItemStack dropStack = new ItemStack(MyMod.YING_JIE.get());
                event.getDrops().add(createItemEntity(mob, dropStack));
            }
        }
    }

    /**
     * Builds the entity but does not spawn it; onLivingDrops adds the result to event.getDrops(),
     * the list the event carries to be spawned, so these drops can still be changed by other
     * listeners of the same event.
     */
    private static ItemEntity createItemEntity(LivingEntity mob, ItemStack dropStack) {
        // Create the dropped item at the mob's position
        ItemEntity entity = new ItemEntity(mob.m_9236_(), mob.m_20185_(), mob.m_20186_(), mob.m_20189_(), dropStack);
        
        return entity;
    }
}
