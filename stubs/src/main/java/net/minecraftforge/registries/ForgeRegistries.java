// Stand-in for Forge's net.minecraftforge.registries.ForgeRegistries: the game's registries the mod names.
package net.minecraftforge.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.block.Block;

/**
 * Only seven registries are declared here, while Forge's ForgeRegistries declares many more, such
 * as FLUIDS and BIOMES.
 */
public class ForgeRegistries {
    public static final IForgeRegistry<Block> BLOCKS = MappedRegistry.of(Keys.BLOCKS);
    public static final IForgeRegistry<Item> ITEMS = MappedRegistry.of(Registries.f_256913_);
    public static final IForgeRegistry<MobEffect> MOB_EFFECTS = MappedRegistry.of(Keys.MOB_EFFECTS);
    public static final IForgeRegistry<SoundEvent> SOUND_EVENTS = MappedRegistry.of(Keys.SOUND_EVENTS);
    public static final IForgeRegistry<Enchantment> ENCHANTMENTS = MappedRegistry.of(Registries.f_256762_);
    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES = MappedRegistry.of(Registries.f_256939_);
    public static final IForgeRegistry<MenuType<?>> MENU_TYPES = MappedRegistry.of(Keys.MENU_TYPES);

    public static final class Keys {
        public static final ResourceKey<Registry<Block>> BLOCKS = Registries.key("block");
        public static final ResourceKey<Registry<MobEffect>> MOB_EFFECTS = Registries.key("mob_effect");
        public static final ResourceKey<Registry<SoundEvent>> SOUND_EVENTS = Registries.key("sound_event");
        public static final ResourceKey<Registry<MenuType<?>>> MENU_TYPES = Registries.key("menu");
    }
}
