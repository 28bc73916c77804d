/*
 * Keeps one global malice level and uses it to strengthen hostile mobs as they join a server
 * level. Once every 1200 server ticks at the END phase, the level is set to the highest count,
 * among listed players, of three advancements, or reset to 0 when the server's m_7035_ check is
 * false. When a mob joins while the level is above 0, onEntitySpawn skips excluded mobs and adds
 * multiplicative health, damage and speed modifiers. It may also spawn one flagged copy near the
 * mob, and that flag stops copies from rolling for copies of their own.
 */
package com.example.mymod.event;

import com.example.mymod.YingJie.AdvancementHelper;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class WorldMaliceHandler {

    // --- A static variable to hold the current malice level ---
    private static int currentMaliceLevel = 0;

    public static int getCurrentMaliceLevel() {
        return currentMaliceLevel;
    }

    /**
     * No range check is made, and the value lasts only until the next detection pass overwrites
     * it; 0 turns off all spawn-time effects.
     */
    public static void setCurrentMaliceLevel(int level) {
        currentMaliceLevel = level;
    }

    // --- Unique IDs for our attribute modifiers to prevent stacking issues ---
    private static final UUID MALICE_HEALTH_UUID = UUID.fromString("4d1259bc-dfd7-1092-8fbf-1a358234c84f");
    /**
     * Fixed IDs let applyMaliceBuffs remove an earlier malice modifier before adding a new one, so
     * a mob that joins a level again carries one per attribute, not a stack.
     */
    private static final UUID MALICE_DAMAGE_UUID = UUID.fromString("d5ee3aa7-1f6f-786b-5c0c-2a0344b828c5");
    private static final UUID MALICE_SPEED_UUID = UUID.fromString("24c09c76-c623-4ac9-725c-bccb26b55284");


    // --- Server Tick Event: The "Detector" ---
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;

        // Detection runs only on ticks whose m_129921_ value is a multiple of 1200, so a change in
        // advancements can take up to that many ticks to take effect.
        if (event.getServer().m_129921_() % 1200 != 0) return;

        // When this check fails the level drops to 0, which stops buffs and extra spawns for mobs
        // joining afterwards, while mobs already buffed keep their modifiers.
        if (!event.getServer().m_7035_()) {
            if (currentMaliceLevel != 0) {
                currentMaliceLevel = 0;
            }
            return;
        }

        int maxLevel = 0;
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            int playerLevel = 0;
            // Each advancement adds one, so a player's level runs from 0 to 3; for example,
            // starlight_full plus ascendancy gives 2.
            if (AdvancementHelper.hasAdvancement(player, "starlight_full")) playerLevel++;
            if (AdvancementHelper.hasAdvancement(player, "new_king")) playerLevel++;
            if (AdvancementHelper.hasAdvancement(player, "ascendancy")) playerLevel++;

            // The maximum is kept, not the sum, so one player with all three gives 3 whatever the
            // others hold, and an empty player list gives 0.
            if (playerLevel > maxLevel) {
                maxLevel = playerLevel;
            }
        }

        if (maxLevel != currentMaliceLevel) {
            currentMaliceLevel = maxLevel;
        }
    }

    // --- Mob Spawn Event: The "Enforcer" ---
    @SubscribeEvent
    public static void onEntitySpawn(EntityJoinLevelEvent event) {
        // Returns on the client side and at level 0, so buffs and copies only happen on the
        // server.
        if (event.getLevel().m_5776_() || currentMaliceLevel == 0) return;

        if (event.getEntity() instanceof Mob mob) {
            if (isExcluded(mob)) return;

            applyMaliceBuffs(mob, currentMaliceLevel);

            // Copies carry the extra-spawn flag, so they still get buffs but never roll for
            // another copy, which stops spawn chains.
            if (!mob.getPersistentData().m_128471_("mymod:is_extra_spawn")) {
                // The chance rises 0.20 per level: 0.30 at level 1, 0.50 at level 2 and 0.70 at
                // level 3.
                float spawnChance = 0.10F + (0.20F * currentMaliceLevel);
                if (mob.m_217043_().m_188501_() < spawnChance) {
                    spawnExtraMob(mob);
                }
            }
        }
    }

    private static boolean isExcluded(Mob mob) {
        EntityType<?> type = mob.m_6095_();
        // These five types are always excluded, and the later checks exclude mobs flagged
        // IsKingGuard and every mob that is not a Monster.
        if (type == EntityType.f_217015_ || type == EntityType.f_20563_ || type == EntityType.f_20496_ || type == EntityType.f_20565_ || type == EntityType.f_20558_) {
            return true;
        }
        if (mob.getPersistentData().m_128471_("IsKingGuard")) return true;
        if (mob instanceof Animal) return true;
        if (mob instanceof Villager) return true;
        if (!(mob instanceof Monster)) return true;
        return false;
    }

    private static void applyMaliceBuffs(Mob mob, int level) {
        if (level <= 0) return;

        AttributeInstance maxHealth = mob.m_21051_(Attributes.f_22276_);
        AttributeInstance attackDamage = mob.m_21051_(Attributes.f_22281_);
        AttributeInstance moveSpeed = mob.m_21051_(Attributes.f_22279_);

        // Always remove the old modifier with the same ID first.
        if (maxHealth != null) maxHealth.m_22120_(MALICE_HEALTH_UUID);
        if (attackDamage != null) attackDamage.m_22120_(MALICE_DAMAGE_UUID);
        if (moveSpeed != null) moveSpeed.m_22120_(MALICE_SPEED_UUID);

        // MULTIPLY_BASE scales by the attribute's base value: at level 3 health gains 75%, damage
        // 24% and speed 12% of base.
        AttributeModifier healthMod = new AttributeModifier(MALICE_HEALTH_UUID, "World Malice Health", 0.25 * level, AttributeModifier.Operation.MULTIPLY_BASE);
        AttributeModifier damageMod = new AttributeModifier(MALICE_DAMAGE_UUID, "World Malice Damage", 0.08 * level, AttributeModifier.Operation.MULTIPLY_BASE);
        AttributeModifier speedMod = new AttributeModifier(MALICE_SPEED_UUID, "World Malice Speed", 0.04 * level, AttributeModifier.Operation.MULTIPLY_BASE);

        if (maxHealth != null) {
            maxHealth.m_22125_(healthMod);
            // Runs after the health modifier is added, so the value from m_21233_ already includes
            // the bonus.
            mob.m_21153_(mob.m_21233_());
        }
        if (attackDamage != null) {
            attackDamage.m_22125_(damageMod);
        }
        if (moveSpeed != null) {
            moveSpeed.m_22125_(speedMod);
        }
    }

    private static void spawnExtraMob(Mob originalMob) {
        Level level = originalMob.m_9236_();
        EntityType<?> type = originalMob.m_6095_();
        // The copy is built from the original's entity type; if the result is not a Mob, nothing
        // is spawned.
        Entity newMob = type.m_20615_(level);
        // X and Z are offset by a draw times 2 minus 1 while Y is kept, so draws of 0.25 and 0.75
        // give shifts of -0.5 and +0.5.
        if (newMob instanceof Mob newMobInstance) {
            // Copy position from the original mob
            newMobInstance.m_20359_(originalMob);
            // Use the original mob's random source
            RandomSource random = originalMob.m_217043_();
            // Add random offset to the copied position
            newMobInstance.m_6034_(originalMob.m_20185_() + (random.m_188500_() * 2.0 - 1.0), originalMob.m_20186_(), originalMob.m_20189_() + (random.m_188500_() * 2.0 - 1.0));
            // The flag is set before m_7967_ adds the copy, so it is already present whenever
            // onEntitySpawn inspects this copy.
            newMobInstance.getPersistentData().m_128379_("mymod:is_extra_spawn", true);

            level.m_7967_(newMobInstance);
        }
    }
}
