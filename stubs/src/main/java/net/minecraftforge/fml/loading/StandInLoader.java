// Stand-in for Forge's mod loader (FML) and the game's start: finds the @Mod class and the @Mod.EventBusSubscriber classes, constructs the mod, posts the registry and setup events, starts the server and logs a player in.
package net.minecraftforge.fml.loading;

import net.minecraft.core.MappedRegistry;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.RegisterEvent;

import com.mojang.authlib.GameProfile;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerTrades;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.village.VillagerTradesEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.server.ServerLifecycleHooks;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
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
        // Only one mod is set up: the first class carrying @Mod in scan order, whereas FML
        // constructs every mod it finds.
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
        modBus.post(new RegisterCapabilitiesEvent());
        Map<EntityType<? extends LivingEntity>, AttributeSupplier> attributes = new LinkedHashMap<>();
        modBus.post(new EntityAttributeCreationEvent(attributes));
        attributes.forEach(DefaultAttributes::put);
        modBus.post(new FMLCommonSetupEvent());
        if (FMLEnvironment.dist == Dist.CLIENT) {
            modBus.post(new RegisterKeyMappingsEvent(Minecraft.m_91087_().f_91066_));
            modBus.post(new FMLClientSetupEvent());
        }
        loader.startServer();
        return loader;
    }

    public MinecraftServer server;
    public Commands commands;
    public ServerPlayer player;

    /** Starts the integrated server with its levels, registers the commands, then logs the local player in. */
    private void startServer() {
        server = new MinecraftServer(Boolean.getBoolean("fantasyweapons.hardcore"));
        ServerLifecycleHooks.handleServerStarting(server);
        commands = new Commands();
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.m_82094_()));
        for (VillagerProfession profession : VillagerProfession.values()) {
            Int2ObjectMap<VillagerTrades.ItemListing[]> vanilla = VillagerTrades.f_35627_.computeIfAbsent(profession, p -> new Int2ObjectOpenHashMap<>());
            Int2ObjectMap<List<VillagerTrades.ItemListing>> trades = new Int2ObjectOpenHashMap<>();
            for (int level = 1; level <= 5; level++) {
                trades.put(level, new ArrayList<>(Arrays.asList(vanilla.getOrDefault(level, new VillagerTrades.ItemListing[0]))));
            }
            MinecraftForge.EVENT_BUS.post(new VillagerTradesEvent(trades, profession));
            trades.forEach((level, list) -> vanilla.put((int) level, list.toArray(new VillagerTrades.ItemListing[0])));
        }
        ServerLevel overworld = server.m_129783_();
        // The UUID is hashed from the bare name's bytes, while vanilla's offline-mode UUID hashes
        // "OfflinePlayer:" followed by the name, so the two differ for the same name.
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Player".getBytes()), "Player");
        player = new ServerPlayer(server, overworld, profile);
        NetworkRegistry.setClientPlayer(() -> player);
        if (FMLEnvironment.dist == Dist.CLIENT) {
            ClientLevel clientLevel = new ClientLevel(overworld.m_46472_(), overworld);
            LocalPlayer localPlayer = new LocalPlayer(clientLevel, profile);
            clientLevel.m_104627_(player.m_19879_(), localPlayer); // the login packet gives the client its player's entity id
            Minecraft.m_91087_().setLevelAndPlayer(clientLevel, localPlayer);
        }
        server.m_6846_().placeNewPlayer(player, overworld);
    }

    /** Runs one chat line as the player's command (without its slash) and returns what it answered. */
    public List<String> runCommand(String command) {
        int before = player.getReceivedMessages().size();
        // The command runs at permission level 4, the highest vanilla level, whatever the player's
        // operator status; a real server gives the player only the level it holds as an operator.
        commands.m_230957_(CommandSourceStack.forPlayer(player, 4), command);
        server.tickServer();
        List<String> out = new ArrayList<>();
        for (Component message : player.getReceivedMessages().subList(before, player.getReceivedMessages().size())) {
            out.add(message.getString());
        }
        return out;
    }

    private static List<Class<?>> scan(ClassLoader cl) {
        List<Class<?>> out = new ArrayList<>();
        try {
            Enumeration<URL> roots = cl.getResources("");
            for (URL url : Collections.list(roots)) {
                // Only directory roots on the class path are walked, so classes packed in jars are
                // never found here, unlike FML, which scans mod jars.
                if (!"file".equals(url.getProtocol())) continue;
                Path root = Path.of(url.toURI());
                try (Stream<Path> files = Files.walk(root)) {
                    for (Path p : (Iterable<Path>) files::iterator) {
                        String rel = root.relativize(p).toString().replace('\\', '/');
                        if (!rel.endsWith(".class") || HOST.stream().anyMatch(rel::startsWith)) continue;
                        String name = rel.substring(0, rel.length() - 6).replace('/', '.');
                        try {
                            // Each candidate is loaded without being initialised, and one that
                            // can't be found or linked is dropped without a message; FML reads
                            // annotations from the class bytes instead of loading every class.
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
        SimpleChannel channel = NetworkRegistry.channels().get(new ResourceLocation(loader.modId, "messages"));
        if (channel != null) {
            System.out.println("  " + channel.registeredMessages().size() + " messages on " + loader.modId + ":messages");
        }
        System.out.println("Server started; " + loader.player.m_36316_().getName() + " joined. Type commands (e.g. /VIP666 Super Star), end with Ctrl-D.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        try {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                line = line.strip();
                if (line.isEmpty()) continue;
                for (String reply : loader.runCommand(line.startsWith("/") ? line.substring(1) : line)) {
                    System.out.println(reply);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        loader.server.stopServer();
    }
}
