/*
 * Each codex category carries a translation key; labelTranslationKey appends ".label", so WEAPON
 * yields "codex.fantasyweapons.category.weapon.label".
 */
package com.example.mymod.codex;

public enum CodexCategory {
    WEAPON("codex.fantasyweapons.category.weapon"),
    EQUIPMENT("codex.fantasyweapons.category.equipment"),
    ITEM("codex.fantasyweapons.category.item");

    private final String translationKey;

    CodexCategory(String translationKey) {
        this.translationKey = translationKey;
    }

    public String translationKey() {
        return this.translationKey;
    }

    /**
     * Built by concatenation on each call, so no separate label key is stored.
     */
    public String labelTranslationKey() {
        return this.translationKey + ".label";
    }
}
