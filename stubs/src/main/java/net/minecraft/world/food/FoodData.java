// Stand-in for Minecraft 1.20.1 net.minecraft.world.food.FoodData: a player's food level, saturation and exhaustion, with natural regeneration and starving.
package net.minecraft.world.food;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0f;
    private float exhaustionLevel;
    private int tickTimer;

    public void m_38707_(int nutrition, float saturationModifier) {
        foodLevel = Math.min(nutrition + foodLevel, 20);
        saturationLevel = Math.min(saturationLevel + nutrition * saturationModifier * 2.0f, foodLevel);
    }

    public void m_38710_(Player player) {
        // The difficulty is never read here, so food drops even on Peaceful, where Minecraft only
        // spends saturation.
        if (exhaustionLevel > 4.0f) {
            exhaustionLevel -= 4.0f;
            if (saturationLevel > 0.0f) saturationLevel = Math.max(saturationLevel - 1.0f, 0.0f);
            else foodLevel = Math.max(foodLevel - 1, 0);
        }
        // The naturalRegeneration game rule is not checked, so these heals run even where
        // Minecraft turns them off.
        boolean hurt = player.m_21223_() > 0.0f && player.m_21223_() < player.m_21233_();
        if (saturationLevel > 0.0f && hurt && foodLevel >= 20) {
            if (++tickTimer >= 10) {
                float heal = Math.min(saturationLevel, 6.0f);
                player.m_5634_(heal / 6.0f);
                m_38703_(heal);
                tickTimer = 0;
            }
        } else if (foodLevel >= 18 && hurt) {
            if (++tickTimer >= 80) {
                player.m_5634_(1.0f);
                m_38703_(6.0f);
                tickTimer = 0;
            }
        } else if (foodLevel <= 0) {
            if (++tickTimer >= 80) {
                // Starving hurts only above 10 health here, Minecraft's Easy rule; Normal goes
                // down to 1 and Hard all the way.
                if (player.m_21223_() > 10.0f) player.m_6469_(player.m_269291_().m_269064_(), 1.0f);
                tickTimer = 0;
            }
        } else {
            tickTimer = 0;
        }
    }

    public void m_38703_(float exhaustion) {
        exhaustionLevel = Math.min(exhaustionLevel + exhaustion, 40.0f);
    }

    public int m_38702_() {
        return foodLevel;
    }

    public void m_38705_(int foodLevel) {
        this.foodLevel = foodLevel;
    }

    public boolean m_38721_() {
        return foodLevel < 20;
    }

    public float m_38722_() {
        return saturationLevel;
    }

    public void m_38717_(float saturation) {
        this.saturationLevel = saturation;
    }

    public void m_38715_(CompoundTag tag) {
        tag.m_128405_("foodLevel", foodLevel);
        tag.m_128405_("foodTickTimer", tickTimer);
        tag.m_128350_("foodSaturationLevel", saturationLevel);
        tag.m_128350_("foodExhaustionLevel", exhaustionLevel);
    }

    public void m_38713_(CompoundTag tag) {
        if (tag.m_128425_("foodLevel", 99)) {
            foodLevel = tag.m_128451_("foodLevel");
            tickTimer = tag.m_128451_("foodTickTimer");
            saturationLevel = tag.m_128457_("foodSaturationLevel");
            exhaustionLevel = tag.m_128457_("foodExhaustionLevel");
        }
    }
}
