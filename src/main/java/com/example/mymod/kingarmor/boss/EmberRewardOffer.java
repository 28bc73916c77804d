/*
 * Lists the rewards offered for ember points, each with a string id, a cost and an icon item.
 * Translation keys are built from the id, and byId maps a stored id back to its constant.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.MyMod;

import java.util.Arrays;
import java.util.Optional;

import net.minecraft.world.item.Item;

/**
 * Costs run from 1 for TEMPERED_STEEL up to 10 for the last three offers.
 */
public enum EmberRewardOffer {
    JINJUN_BANNER("jinjun_banner", 3),
    YUESHEN_BANNER("yueshen_banner", 3),
    HUGUAN_BANNER("huguan_banner", 3),
    BLAZING_SUN("blazing_sun", 6),
    MOON_RITE("moon_rite", 6),
    SPIRIT_FOX("spirit_fox", 6),
    BANNER_APPEARANCE("banner_appearance", 6),
    TEMPERED_STEEL("tempered_steel", 1),
    ARMY_STANDARD("army_standard", 8),
    LONE_KING_PROOF("lone_king_proof", 10),
    KING_SLAYER_TITLE("king_slayer_title", 10),
    VICTORY("victory", 10);

    private final String id;
    private final int cost;
    EmberRewardOffer(String id, int cost) { this.id = id; this.cost = cost; }
    public String id() { return id; }
    public int cost() { return cost; }
    /**
     * For VICTORY this yields "gui.fantasyweapons.ember_reward.offer.victory".
     */
    public String titleKey() { return "gui.fantasyweapons.ember_reward.offer." + id; }
    /**
     * Appends ".description" to the title key, so the two keys always share one id.
     */
    public String descriptionKey() { return titleKey() + ".description"; }
    /**
     * The switch expression has to cover every constant, so a new offer will not compile until it
     * is given an icon here.
     */
    public Item icon() {
        return switch (this) {
            case JINJUN_BANNER -> MyMod.JINJUN_VICTORY_BANNER.get();
            case YUESHEN_BANNER -> MyMod.YUESHEN_VICTORY_BANNER.get();
            case HUGUAN_BANNER -> MyMod.HUGUAN_VICTORY_BANNER.get();
            case BLAZING_SUN -> MyMod.BLAZING_SUN.get();
            case MOON_RITE -> MyMod.MOON_RITE.get();
            case SPIRIT_FOX -> MyMod.SPIRIT_FOX.get();
            case BANNER_APPEARANCE -> MyMod.EMBER_BANNER_APPEARANCE.get();
            case TEMPERED_STEEL -> MyMod.KINGDOM_TEMPERED_STEEL_PLATE.get();
            case ARMY_STANDARD -> MyMod.ARMY_STANDARD.get();
            case LONE_KING_PROOF -> MyMod.LONE_KING_PROOF.get();
            // The title offer reuses the crown item as its icon.
            case KING_SLAYER_TITLE -> MyMod.KINGS_CROWN.get();
            case VICTORY -> MyMod.VICTORY.get();
        };
    }
    /**
     * This is a linear scan of all constants. An unknown id, or null, gives an empty Optional,
     * because equals never matches null.
     */
    public static Optional<EmberRewardOffer> byId(String id) { return Arrays.stream(values()).filter(offer -> offer.id.equals(id)).findFirst(); }
}
