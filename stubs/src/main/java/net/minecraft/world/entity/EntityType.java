// Stand-in for Minecraft 1.20.1 net.minecraft.world.entity.EntityType: factory, category and size of an entity kind; the vanilla types the mod names, registered by id.
package net.minecraft.world.entity;

import java.lang.reflect.Constructor;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Describes an entity kind by factory, mob category, size and fire immunity, and registers the
 * listed vanilla kinds under the minecraft namespace as the class loads.
 */
public class EntityType<T extends Entity> {
    public interface EntityFactory<T extends Entity> {
        T m_20721_(EntityType<T> type, Level level);
    }

    public static final EntityType<Entity> f_217014_ = vanilla("allay", "animal.allay.Allay", MobCategory.CREATURE, 0.35f, 0.6f);
    public static final EntityType<net.minecraft.world.entity.decoration.ArmorStand> f_20529_ = vanilla("armor_stand", "decoration.ArmorStand", MobCategory.MISC, 0.5f, 1.975f);
    public static final EntityType<Entity> f_20549_ = vanilla("bat", "ambient.Bat", MobCategory.AMBIENT, 0.5f, 0.9f);
    public static final EntityType<net.minecraft.world.entity.animal.Bee> f_20550_ = vanilla("bee", "animal.Bee", MobCategory.CREATURE, 0.7f, 0.6f);
    public static final EntityType<Entity> f_20551_ = vanilla("blaze", "monster.Blaze", MobCategory.MONSTER, 0.6f, 1.8f);
    public static final EntityType<Display.BlockDisplay> f_268573_ = vanilla("block_display", "Display$BlockDisplay", MobCategory.MISC, 0.0f, 0.0f);
    public static final EntityType<net.minecraft.world.entity.monster.Creeper> f_20558_ = vanilla("creeper", "monster.Creeper", MobCategory.MONSTER, 0.6f, 1.7f);
    public static final EntityType<net.minecraft.world.entity.monster.ElderGuardian> f_20563_ = vanilla("elder_guardian", "monster.ElderGuardian", MobCategory.MONSTER, 1.9975f, 1.9975f);
    public static final EntityType<net.minecraft.world.entity.boss.enderdragon.EnderDragon> f_20565_ = fireImmune(vanilla("ender_dragon", "boss.enderdragon.EnderDragon", MobCategory.MONSTER, 16.0f, 8.0f));
    public static final EntityType<Entity> f_20453_ = fireImmune(vanilla("ghast", "monster.Ghast", MobCategory.MONSTER, 4.0f, 4.0f));
    public static final EntityType<net.minecraft.world.entity.item.ItemEntity> f_20461_ = vanilla("item", "item.ItemEntity", MobCategory.MISC, 0.25f, 0.25f);
    public static final EntityType<net.minecraft.world.entity.animal.horse.Horse> f_20457_ = vanilla("horse", "animal.horse.Horse", MobCategory.CREATURE, 1.3964844f, 1.6f);
    public static final EntityType<Interaction> f_271243_ = vanilla("interaction", "Interaction", MobCategory.MISC, 0.0f, 0.0f);
    public static final EntityType<Display.ItemDisplay> f_268643_ = vanilla("item_display", "Display$ItemDisplay", MobCategory.MISC, 0.0f, 0.0f);
    public static final EntityType<LightningBolt> f_20465_ = vanilla("lightning_bolt", "LightningBolt", MobCategory.MISC, 0.0f, 0.0f);
    public static final EntityType<Entity> f_20468_ = fireImmune(vanilla("magma_cube", "monster.MagmaCube", MobCategory.MONSTER, 2.04f, 2.04f));
    public static final EntityType<Entity> f_20508_ = vanilla("parrot", "animal.Parrot", MobCategory.CREATURE, 0.5f, 0.9f);
    public static final EntityType<Entity> f_20509_ = vanilla("phantom", "monster.Phantom", MobCategory.MONSTER, 0.9f, 0.5f);
    public static final EntityType<net.minecraft.world.entity.monster.piglin.Piglin> f_20511_ = vanilla("piglin", "monster.piglin.Piglin", MobCategory.MONSTER, 0.6f, 1.95f);
    public static final EntityType<net.minecraft.world.entity.monster.piglin.PiglinBrute> f_20512_ = vanilla("piglin_brute", "monster.piglin.PiglinBrute", MobCategory.MONSTER, 0.6f, 1.95f);
    public static final EntityType<net.minecraft.world.entity.player.Player> f_20532_ = vanilla("player", "player.Player", MobCategory.MISC, 0.6f, 1.8f);
    public static final EntityType<net.minecraft.world.entity.monster.Silverfish> f_20523_ = vanilla("silverfish", "monster.Silverfish", MobCategory.MONSTER, 0.4f, 0.3f);
    public static final EntityType<net.minecraft.world.entity.monster.Skeleton> f_20524_ = vanilla("skeleton", "monster.Skeleton", MobCategory.MONSTER, 0.6f, 1.99f);
    public static final EntityType<Display.TextDisplay> f_268607_ = vanilla("text_display", "Display$TextDisplay", MobCategory.MISC, 0.0f, 0.0f);
    public static final EntityType<Entity> f_20491_ = vanilla("vex", "monster.Vex", MobCategory.MONSTER, 0.4f, 0.8f);
    public static final EntityType<net.minecraft.world.entity.monster.warden.Warden> f_217015_ = vanilla("warden", "monster.warden.Warden", MobCategory.MONSTER, 0.9f, 2.9f);
    public static final EntityType<net.minecraft.world.entity.boss.wither.WitherBoss> f_20496_ = fireImmune(vanilla("wither", "boss.wither.WitherBoss", MobCategory.MONSTER, 0.9f, 3.5f));
    public static final EntityType<net.minecraft.world.entity.monster.WitherSkeleton> f_20497_ = fireImmune(vanilla("wither_skeleton", "monster.WitherSkeleton", MobCategory.MONSTER, 0.7f, 2.4f));

    public static final EntityType<ExperienceOrb> f_20570_ = vanilla("experience_orb", "ExperienceOrb", MobCategory.MISC, 0.5f, 0.5f);
    public static final EntityType<net.minecraft.world.entity.projectile.Arrow> f_20548_ = vanilla("arrow", "projectile.Arrow", MobCategory.MISC, 0.5f, 0.5f);
    public static final EntityType<net.minecraft.world.entity.projectile.ThrownTrident> f_20488_ = vanilla("trident", "projectile.ThrownTrident", MobCategory.MISC, 0.5f, 0.5f);
    public static final EntityType<net.minecraft.world.entity.item.PrimedTnt> f_20515_ = vanilla("tnt", "item.PrimedTnt", MobCategory.MISC, 0.98f, 0.98f);

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private boolean fireImmune;
    private final String builtId;

    public EntityType(EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions, boolean fireImmune, String builtId) {
        this.factory = factory;
        this.category = category;
        this.dimensions = dimensions;
        this.fireImmune = fireImmune;
        this.builtId = builtId;
    }

    // Vanilla entity classes are made through their (EntityType, Level) constructor, found when the type is first used.
    @SuppressWarnings("unchecked")
    private static <T extends Entity> EntityType<T> vanilla(String id, String className, MobCategory category, float width, float height) {
        String name = "net.minecraft.world.entity." + className;
        EntityFactory<T> factory = (type, level) -> {
            try {
                Class<?> cls = Class.forName(name);
                if (java.lang.reflect.Modifier.isAbstract(cls.getModifiers())) return null;
                for (Constructor<?> c : cls.getDeclaredConstructors()) {
                    Class<?>[] p = c.getParameterTypes();
                    if (p.length == 2 && p[0] == EntityType.class && Level.class.isAssignableFrom(p[1]) && p[1].isInstance(level)) {
                        c.setAccessible(true);
                        return (T) c.newInstance(type, level);
                    }
                }
                return null;
            } catch (ClassNotFoundException e) {
                return null;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create " + id, e);
            }
        };
        EntityType<T> type = new EntityType<>(factory, category, EntityDimensions.m_20395_(width, height), false, id);
        ForgeRegistries.ENTITY_TYPES.register(new ResourceLocation("minecraft", id), type);
        return type;
    }

    private static <T extends Entity> EntityType<T> fireImmune(EntityType<T> type) {
        type.fireImmune = true;
        return type;
    }

    /**
     * For types made by vanilla(), this gives null when the class is absent, abstract or lacks a
     * fitting constructor; vanilla's create gives null only for a type whose feature is disabled.
     */
    public T m_20615_(Level level) {
        return factory.m_20721_(this, level);
    }

    public MobCategory m_20674_() {
        return category;
    }

    public EntityDimensions m_20680_() {
        return dimensions;
    }

    public boolean m_20672_() {
        return fireImmune;
    }

    public static ResourceLocation m_20613_(EntityType<?> type) {
        return ForgeRegistries.ENTITY_TYPES.getKey(type);
    }

    public String m_20675_() {
        ResourceLocation key = m_20613_(this);
        return key == null ? "entity.minecraft." + builtId : "entity." + key.m_135827_() + "." + key.m_135815_();
    }

    public boolean m_204039_(TagKey<EntityType<?>> tag) {
        return ForgeRegistries.ENTITY_TYPES.tags().getTag(tag).contains(this);
    }

    @Override
    public String toString() {
        ResourceLocation key = m_20613_(this);
        return key == null ? builtId : key.toString();
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = EntityDimensions.m_20395_(0.6f, 1.8f);
        private boolean fireImmune;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public Builder<T> m_20699_(float width, float height) {
            this.dimensions = EntityDimensions.m_20395_(width, height);
            return this;
        }

        /**
         * The tracking range is dropped here, unlike vanilla, which stores it on the built type.
         */
        public Builder<T> m_20702_(int range) {
            return this;
        }

        /**
         * The update interval is dropped here too, unlike vanilla.
         */
        public Builder<T> m_20717_(int interval) {
            return this;
        }

        public Builder<T> m_20719_() {
            this.fireImmune = true;
            return this;
        }

        public EntityType<T> m_20712_(String id) {
            return new EntityType<>(factory, category, dimensions, fireImmune, id);
        }
    }
}
