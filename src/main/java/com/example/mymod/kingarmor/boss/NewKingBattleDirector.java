/*
 * Runs one encounter tick by calling the combat AI, then the cavalry, war stomp, meteor, champion
 * and lone-king systems, in this fixed order on the same encounter.
 */
package com.example.mymod.kingarmor.boss;

/** 新版王战总导演，按顺序驱动各战斗系统。 */
final class NewKingBattleDirector {
    private NewKingBattleDirector() {}

    static void tick(NewKingEncounter encounter) {
        NewKingCombatAi.tick(encounter);
        IronCavalryHandler.tickEncounter(encounter);
        NewKingWarStompAbility.tickEncounter(encounter);
        DungeonMeteorFallAbility.tickEncounter(encounter);
        NewKingChampionAbilityRuntime.tickEncounter(encounter);
        LoneKingAbilityDirector.tick(encounter);
    }
}
