// Stand-in for Minecraft 1.20.1 net.minecraft.sounds.SoundEvents: the vanilla sounds the mod names, registered in ForgeRegistries.SOUND_EVENTS by id.
package net.minecraft.sounds;

import com.google.common.collect.ImmutableList;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public final class SoundEvents {
    public static final SoundEvent f_11668_ = register("block.anvil.land");
    public static final SoundEvent f_11673_ = register("item.armor.equip_diamond");
    public static final SoundEvent f_11675_ = register("item.armor.equip_generic");
    public static final SoundEvent f_11677_ = register("item.armor.equip_iron");
    public static final SoundEvent f_11679_ = register("item.armor.equip_netherite");
    public static final SoundEvent f_11681_ = register("entity.armor_stand.break");
    public static final SoundEvent f_11687_ = register("entity.arrow.shoot");
    public static final SoundEvent f_11700_ = register("block.basalt.break");
    public static final SoundEvent f_11713_ = register("entity.bat.takeoff");
    public static final SoundEvent f_11736_ = register("block.beacon.activate");
    public static final SoundEvent f_11737_ = register("block.beacon.ambient");
    public static final SoundEvent f_11738_ = register("block.beacon.deactivate");
    public static final SoundEvent f_11739_ = register("block.beacon.power_select");
    public static final SoundEvent f_11749_ = register("block.bell.resonate");
    public static final SoundEvent f_11847_ = register("entity.elder_guardian.curse");
    public static final SoundEvent f_11852_ = register("entity.enderman.teleport");
    public static final SoundEvent f_11860_ = register("entity.ender_eye.death");
    public static final SoundEvent f_11862_ = register("entity.evoker.cast_spell");
    public static final SoundEvent f_11869_ = register("entity.evoker.prepare_summon");
    public static final SoundEvent f_11871_ = register("entity.experience_orb.pickup");
    public static final SoundEvent f_11880_ = register("entity.firework_rocket.launch");
    public static final SoundEvent f_11886_ = register("entity.firework_rocket.twinkle_far");
    public static final SoundEvent f_11887_ = register("block.enchantment_table.use");
    public static final SoundEvent f_11888_ = register("block.ender_chest.close");
    public static final SoundEvent f_11889_ = register("block.ender_chest.open");
    public static final SoundEvent f_11891_ = register("entity.ender_dragon.death");
    public static final SoundEvent f_11894_ = register("entity.ender_dragon.growl");
    public static final SoundEvent f_11907_ = register("block.fence_gate.open");
    public static final SoundEvent f_11913_ = register("entity.generic.explode");
    public static final SoundEvent f_11915_ = register("entity.generic.hurt");
    public static final SoundEvent f_11937_ = register("entity.ghast.shoot");
    public static final SoundEvent f_11953_ = register("block.glass.break");
    public static final SoundEvent f_11972_ = register("entity.horse.angry");
    public static final SoundEvent f_11974_ = register("entity.horse.breathe");
    public static final SoundEvent f_11977_ = register("entity.horse.gallop");
    public static final SoundEvent f_11980_ = register("entity.horse.land");
    public static final SoundEvent f_11983_ = register("entity.illusioner.cast_spell");
    public static final SoundEvent f_12011_ = register("entity.item.pickup");
    public static final SoundEvent f_12035_ = register("entity.horse.step");
    public static final SoundEvent f_12052_ = register("item.book.page_turn");
    public static final SoundEvent f_12053_ = register("entity.evoker.prepare_attack");
    public static final SoundEvent f_12089_ = register("entity.lightning_bolt.impact");
    public static final SoundEvent f_12090_ = register("entity.lightning_bolt.thunder");
    public static final SoundEvent f_12116_ = register("block.note_block.harp");
    public static final SoundEvent f_12200_ = register("block.stone.break");
    public static final SoundEvent f_12275_ = register("entity.player.levelup");
    public static final SoundEvent f_12276_ = register("entity.player.attack.sweep");
    public static final SoundEvent f_12288_ = register("block.piston.extend");
    public static final SoundEvent f_12314_ = register("entity.player.attack.strong");
    public static final SoundEvent f_12316_ = register("entity.player.attack.knockback");
    public static final SoundEvent f_12317_ = register("entity.player.attack.crit");
    public static final SoundEvent f_12335_ = register("block.note_block.bass");
    public static final SoundEvent f_12340_ = register("block.note_block.basedrum");
    public static final SoundEvent f_12345_ = register("block.note_block.snare");
    public static final SoundEvent f_12346_ = register("item.shield.block");
    public static final SoundEvent f_12361_ = register("entity.shulker.shoot");
    public static final SoundEvent f_12363_ = register("block.portal.travel");
    public static final SoundEvent f_12376_ = register("block.respawn_anchor.deplete");
    public static final SoundEvent f_12395_ = register("block.note_block.flute");
    public static final SoundEvent f_12400_ = register("block.note_block.guitar");
    public static final SoundEvent f_12442_ = register("block.note_block.xylophone");
    public static final SoundEvent f_12447_ = register("block.note_block.iron_xylophone");
    public static final SoundEvent f_12450_ = register("block.note_block.hat");
    public static final SoundEvent f_12483_ = register("block.note_block.didgeridoo");
    public static final SoundEvent f_12496_ = register("ui.toast.challenge_complete");
    public static final SoundEvent f_12507_ = register("entity.villager.no");
    public static final SoundEvent f_12513_ = register("item.totem.use");
    public static final SoundEvent f_12514_ = register("item.trident.hit");
    public static final SoundEvent f_12516_ = register("item.trident.return");
    public static final SoundEvent f_12517_ = register("item.trident.riptide_1");
    public static final SoundEvent f_12518_ = register("item.trident.riptide_2");
    public static final SoundEvent f_12519_ = register("item.trident.riptide_3");
    public static final SoundEvent f_12520_ = register("item.trident.throw");
    public static final SoundEvent f_12521_ = register("item.trident.thunder");
    public static final SoundEvent f_12554_ = register("entity.wither.ambient");
    public static final SoundEvent f_12556_ = register("entity.wither.death");
    public static final SoundEvent f_12557_ = register("entity.wither.hurt");
    public static final SoundEvent f_12558_ = register("entity.wither.shoot");
    public static final SoundEvent f_12561_ = register("entity.wither.break_block");
    public static final SoundEvent f_12563_ = register("entity.wither.spawn");
    public static final SoundEvent f_12626_ = register("block.wooden_door.open");
    public static final SoundEvent f_12627_ = register("block.wooden_door.close");
    public static final SoundEvent f_12630_ = register("block.note_block.cow_bell");
    public static final SoundEvent f_12649_ = register("entity.zombie_villager.converted");
    public static final SoundEvent f_12650_ = register("entity.zombie_villager.cure");
    public static final SoundEvent f_144050_ = register("block.amethyst_block.chime");
    public static final SoundEvent f_144212_ = register("block.powder_snow.place");
    public static final SoundEvent f_144243_ = register("block.amethyst_cluster.break");
    public static final SoundEvent f_144245_ = register("block.amethyst_block.resonate");
    public static final SoundEvent f_215750_ = register("block.sculk_shrieker.shriek");
    public static final SoundEvent f_215762_ = register("entity.warden.roar");
    public static final SoundEvent f_215771_ = register("entity.warden.sonic_boom");
    public static final SoundEvent f_215772_ = register("entity.warden.sonic_charge");
    public static final SoundEvent f_276532_ = register("block.decorated_pot.shatter");
    public static final SoundEvent f_283910_ = register("block.chiseled_bookshelf.pickup");
    public static final Holder.Reference<SoundEvent> f_11689_ = registerForHolder("ambient.cave");
    public static final Holder.Reference<SoundEvent> f_12210_ = registerForHolder("block.note_block.bell");
    public static final Holder.Reference<SoundEvent> f_12215_ = registerForHolder("block.note_block.chime");
    public static final Holder.Reference<SoundEvent> f_12216_ = registerForHolder("block.note_block.pling");
    public static final Holder.Reference<SoundEvent> f_12355_ = registerForHolder("event.raid.horn");
    public static final Holder.Reference<SoundEvent> f_12377_ = registerForHolder("block.note_block.bit");
    public static final Holder.Reference<SoundEvent> f_12490_ = registerForHolder("ui.button.click");
    /** GOAT_HORN_SOUND_VARIANTS */
    public static final ImmutableList<Holder.Reference<SoundEvent>> f_215702_ = ImmutableList.of(
            registerForHolder("item.goat_horn.sound.0"),
            registerForHolder("item.goat_horn.sound.1"),
            registerForHolder("item.goat_horn.sound.2"),
            registerForHolder("item.goat_horn.sound.3"),
            registerForHolder("item.goat_horn.sound.4"),
            registerForHolder("item.goat_horn.sound.5"),
            registerForHolder("item.goat_horn.sound.6"),
            registerForHolder("item.goat_horn.sound.7"));

    private SoundEvents() {
    }

    /**
     * When a sound with this id is already in ForgeRegistries.SOUND_EVENTS, that instance is
     * returned and nothing new is registered. The game's built-in sound registry instead rejects a
     * second registration of the same key.
     */
    private static SoundEvent register(String id) {
        ResourceLocation location = new ResourceLocation("minecraft", id);
        SoundEvent existing = ForgeRegistries.SOUND_EVENTS.getValue(location);
        if (existing != null) {
            return existing;
        }
        SoundEvent sound = SoundEvent.m_262824_(location);
        ForgeRegistries.SOUND_EVENTS.register(location, sound);
        return sound;
    }

    private static Holder.Reference<SoundEvent> registerForHolder(String id) {
        SoundEvent sound = register(id);
        // Each call wraps the sound in a newly built Holder.Reference keyed by its id. The game's
        // registerForHolder instead returns the reference holder that the sound registry itself
        // keeps for that entry.
        return new Holder.Reference<>(ResourceKey.m_135785_(ForgeRegistries.Keys.SOUND_EVENTS, sound.m_11660_()), sound);
    }
}
