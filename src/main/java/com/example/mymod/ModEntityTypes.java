/*
 * Declares the mod's entity types through a single deferred register. Each constant supplies a
 * builder lambda that runs only when the register is processed during registry setup, and only
 * then does its RegistryObject resolve to the built type. Six entries are projectiles in MISC, and
 * three are boss or legion mobs in MONSTER or CREATURE. The register does nothing until it is
 * attached to the mod event bus, so calling get() on these constants earlier fails.
 */
package com.example.mymod;

import com.example.mymod.GoldenRush.GoldenSpearEntity;
import com.example.mymod.Superlight.LightArrowEntity;
import com.example.mymod.YingJie.YingJieProjectile;
import com.example.mymod.YingJie.ascension.XuanDuSpearEntity;
import com.example.mymod.celestial.CelestialArrowEntity;
import com.example.mymod.kingarmor.boss.ExpeditionLegionEntity;
import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.kingarmor.boss.OldKingdomLegionEntity;
import com.example.mymod.trident.ThunderTridentEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModEntityTypes {
    /**
     * Every type below goes through this one register under fantasyweapons, and the name passed to
     * register() becomes the entity id.
     */
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "fantasyweapons");

    /**
     * The two floats are hitbox width and height, and 80 is the client tracking range in chunks,
     * the widest in this file. The string given to the final build call repeats the register name.
     */
    public static final RegistryObject<EntityType<ThunderTridentEntity>> THUNDER_TRIDENT_ENTITY =
            ENTITY_TYPES.register("thunder_trident_entity", () -> EntityType.Builder.<ThunderTridentEntity>m_20704_(ThunderTridentEntity::new, MobCategory.MISC)
                    .m_20699_(0.5F, 0.5F).m_20702_(80).m_20717_(1).m_20712_("thunder_trident_entity"));

    /**
     * Tracking range 12 with a 0.5 by 0.5 hitbox. The update interval of 1 is shared by every type
     * here, so updates go out every tick.
     */
    public static final RegistryObject<EntityType<YingJieProjectile>> YING_JIE_PROJECTILE =
            ENTITY_TYPES.register("ying_jie_projectile", () -> EntityType.Builder.<YingJieProjectile>m_20704_(YingJieProjectile::new, MobCategory.MISC)
                    .m_20699_(0.5F, 0.5F).m_20702_(12).m_20717_(1).m_20712_("ying_jie_projectile"));

    public static final RegistryObject<EntityType<LightArrowEntity>> LIGHT_ARROW = ENTITY_TYPES.register(
            "light_arrow", () -> EntityType.Builder.<LightArrowEntity>m_20704_(LightArrowEntity::new, MobCategory.MISC)
                    .m_20699_(0.3F, 0.3F).m_20702_(64).m_20717_(1).m_20712_("light_arrow"));

    /**
     * Smallest hitbox in this file, 0.2 by 0.2, with the same 64 tracking range as the light
     * arrow.
     */
    public static final RegistryObject<EntityType<CelestialArrowEntity>> CELESTIAL_ARROW =
            ENTITY_TYPES.register("celestial_arrow", () -> EntityType
                    .Builder.<CelestialArrowEntity>m_20704_(CelestialArrowEntity::new, MobCategory.MISC)
                    .m_20699_(0.2F, 0.2F)
                    .m_20702_(64)
                    .m_20717_(1).m_20712_("celestial_arrow"));

    public static final RegistryObject<EntityType<GoldenSpearEntity>> GOLDEN_SPEAR = ENTITY_TYPES.register("golden_spear",
            () -> EntityType.Builder.<GoldenSpearEntity>m_20704_(GoldenSpearEntity::new, MobCategory.MISC)
                    .m_20699_(0.5F, 0.5F).m_20702_(12).m_20717_(1).m_20712_("golden_spear"));
    
    /**
     * Slightly larger hitbox than the golden spear (0.65 against 0.5), with a tracking range of 16
     * instead of 12.
     */
    public static final RegistryObject<EntityType<XuanDuSpearEntity>> XUAN_DU_SPEAR = ENTITY_TYPES.register("xuan_du_spear",
            () -> EntityType.Builder.<XuanDuSpearEntity>m_20704_(XuanDuSpearEntity::new, MobCategory.MISC)
                    .m_20699_(0.65F, 0.65F).m_20702_(16).m_20717_(1).m_20712_("xuan_du_spear"));

    /**
     * Boss in MONSTER. The extra builder flag before build is applied to this and the two legion
     * types but to no projectile.
     */
    public static final RegistryObject<EntityType<NewKingBossEntity>> NEW_KING_BOSS =
            ENTITY_TYPES.register("new_king_boss", () -> EntityType.Builder
                    .<NewKingBossEntity>m_20704_(NewKingBossEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.7F, 2.0F)
                    .m_20702_(12)
                    .m_20717_(1)
                    .m_20719_()
                    .m_20712_("new_king_boss"));

    /**
     * Hitbox 0.6 wide and 1.99 tall, just under the boss's 2.0.
     */
    public static final RegistryObject<EntityType<OldKingdomLegionEntity>> OLD_KINGDOM_LEGION =
            ENTITY_TYPES.register("old_kingdom_legion", () -> EntityType.Builder
                    .<OldKingdomLegionEntity>m_20704_(OldKingdomLegionEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.6F, 1.99F)
                    .m_20702_(12)
                    .m_20717_(1)
                    .m_20719_()
                    .m_20712_("old_kingdom_legion"));

    /**
     * Same size and settings as the old kingdom legion but in CREATURE, so it counts toward the
     * creature spawn cap instead of the monster cap.
     */
    public static final RegistryObject<EntityType<ExpeditionLegionEntity>> EXPEDITION_LEGION =
            ENTITY_TYPES.register("expedition_legion", () -> EntityType.Builder
                    .<ExpeditionLegionEntity>m_20704_(ExpeditionLegionEntity::new, MobCategory.CREATURE)
                    .m_20699_(0.6F, 1.99F)
                    .m_20702_(12)
                    .m_20717_(1)
                    .m_20719_()
                    .m_20712_("expedition_legion"));
}
