// Stand-in for Forge's mod loader (FML) and the game's start: finds the @Mod class and the @Mod.EventBusSubscriber classes, constructs the mod, posts the registry and setup events.
package net.minecraftforge.fml.loading;

import net.minecraft.core.MappedRegistry;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.RegisterEvent;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

public class StandInLoader {
    /** The host's own packages: never scanned as mod code. */
    private static final List<String> HOST = List.of("net/minecraft/", "net/minecraftforge/", "com/mojang/");
    /** Vanilla holders whose constants register themselves: initialised before the mod's registry events. */
    private static final List<String> VANILLA = List.of("net.minecraft.world.level.block.Blocks", "net.minecraft.world.item.Items",
            "net.minecraft.world.effect.MobEffects", "net.minecraft.sounds.SoundEvents", "net.minecraft.world.item.enchantment.Enchantments",
            "net.minecraft.world.entity.EntityType", "net.minecraft.core.particles.ParticleTypes");

    /** Registries get their RegisterEvent in this order (the rest after them). */
    private static final List<String> REGISTRY_ORDER = List.of("block", "item", "mob_effect", "sound_event", "enchantment", "entity_type", "menu");

    private static StandInLoader loaded;

    public final Object mod;
    public final String modId;
    public final List<Class<?>> subscribers = new ArrayList<>();

    private StandInLoader(Object mod, String modId) {
        this.mod = mod;
        this.modId = modId;
    }

    /** Loads the mod once per JVM (tests share it) and returns what was loaded. */
    public static synchronized StandInLoader load() {
        if (loaded == null) {
            loaded = loadMod();
        }
        return loaded;
    }

    private static StandInLoader loadMod() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        List<Class<?>> classes = scan(cl);
        Class<?> modClass = classes.stream().filter(c -> c.isAnnotationPresent(Mod.class)).findFirst().orElse(null);
        String modId = modClass == null ? null : modClass.getAnnotation(Mod.class).value();
        for (String v : VANILLA) {
            try {
                Class.forName(v, true, cl);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        Object mod = null;
        if (modClass != null) {
            try {
                var ctor = modClass.getDeclaredConstructor();
                ctor.setAccessible(true);
                mod = ctor.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Can't construct " + modClass.getName(), e);
            }
        }
        StandInLoader loader = new StandInLoader(mod, modId);
        for (Class<?> c : classes) {
            Mod.EventBusSubscriber sub = c.getAnnotation(Mod.EventBusSubscriber.class);
            if (sub == null || !Arrays.asList(sub.value()).contains(FMLEnvironment.dist)) continue;
            if (modId != null && !sub.modid().isEmpty() && !sub.modid().equals(modId)) continue;
            sub.bus().bus().get().register(c);
            loader.subscribers.add(c);
        }
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        List<MappedRegistry<?>> registries = new ArrayList<>(MappedRegistry.ROOT.values());
        registries.sort(Comparator.comparingInt(r -> {
            int i = REGISTRY_ORDER.indexOf(r.m_123023_().m_135782_().m_135815_());
            return i < 0 ? REGISTRY_ORDER.size() : i;
        }));
        for (MappedRegistry<?> registry : registries) {
            modBus.post(new RegisterEvent(registry.m_123023_()));
        }
        modBus.post(new FMLCommonSetupEvent());
        if (FMLEnvironment.dist == Dist.CLIENT) {
            modBus.post(new FMLClientSetupEvent());
        }
        return loader;
    }

    private static List<Class<?>> scan(ClassLoader cl) {
        List<Class<?>> out = new ArrayList<>();
        try {
            Enumeration<URL> roots = cl.getResources("");
            for (URL url : Collections.list(roots)) {
                if (!"file".equals(url.getProtocol())) continue;
                Path root = Path.of(url.toURI());
                try (Stream<Path> files = Files.walk(root)) {
                    for (Path p : (Iterable<Path>) files::iterator) {
                        String rel = root.relativize(p).toString().replace('\\', '/');
                        if (!rel.endsWith(".class") || HOST.stream().anyMatch(rel::startsWith)) continue;
                        String name = rel.substring(0, rel.length() - 6).replace('/', '.');
                        try {
                            out.add(Class.forName(name, false, cl));
                        } catch (ClassNotFoundException | LinkageError e) {
                            // not loadable here: not part of the mod
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    /** What the loader registered, by registry, for the start's print-out. */
    public Map<String, Integer> registeredCounts() {
        Map<String, Integer> counts = new TreeMap<>();
        MappedRegistry.ROOT.forEach((key, reg) -> {
            long n = reg.getKeys().stream().filter(id -> id.m_135827_().equals(modId)).count();
            if (n > 0) counts.put(key.m_135782_().toString(), (int) n);
        });
        return counts;
    }

    public static void main(String[] args) {
        StandInLoader loader = load();
        System.out.println(loader.mod == null ? "No @Mod class in the build yet" : "Loaded mod " + loader.modId + " (" + loader.mod.getClass().getName() + ")");
        loader.registeredCounts().forEach((reg, n) -> System.out.println("  registered " + n + " in " + reg));
        System.out.println("  " + loader.subscribers.size() + " event subscriber classes");
    }
}
