/*
 * Registers the attribute sets for the boss and both legion entity types when Forge fires
 * EntityAttributeCreationEvent on the mod bus. Each type gets the builder from its own entity
 * class, finished with m_22265_.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.ModEntityTypes;

import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class NewKingBossModEvents {
    private NewKingBossModEvents() {
    }

    @SubscribeEvent
    public static void registerAttributes(EntityAttributeCreationEvent event) {
        // Each type must get an entry here, or it has no attribute set when it spawns.
        event.put(ModEntityTypes.NEW_KING_BOSS.get(), NewKingBossEntity.createAttributes().m_22265_());
        event.put(ModEntityTypes.OLD_KINGDOM_LEGION.get(), OldKingdomLegionEntity.m_32166_().m_22265_());
        event.put(ModEntityTypes.EXPEDITION_LEGION.get(), ExpeditionLegionEntity.m_32166_().m_22265_());
    }
}
