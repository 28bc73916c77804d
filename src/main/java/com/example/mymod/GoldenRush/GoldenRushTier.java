/*
 * Single-constant enum that supplies fixed tool-tier numbers through the Tier interface. Every
 * getter returns a literal, so the one shared INSTANCE holds no state.
 */
package com.example.mymod.GoldenRush;

import net.minecraft.world.item.Tier;
import net.minecraft.world.item.crafting.Ingredient;

// 恶臭之棍的工具等级（不会损坏，见 GoldenRushItem）
public enum GoldenRushTier implements Tier {
    INSTANCE;

    @Override public int m_6609_() { return 2031; }
    @Override public float m_6624_() { return 9.0F; }
    @Override public float m_6631_() { return 4.0F; }
    @Override public int m_6604_() { return 4; }
    @Override public int m_6601_() { return 15; }
    @Override public Ingredient m_6282_() { return Ingredient.f_43901_; }
}
