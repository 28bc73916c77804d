// Stand-in for Forge's net.minecraftforge.registries.tags.ITagManager: a registry's tags, read from the data packs' tag files on the classpath.
package net.minecraftforge.registries.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.core.MappedRegistry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads a tag's JSON from the classpath the first time it is asked for and caches the resulting
 * ITag by tag id. Entries starting with # are expanded recursively, and the seen set stops cycles.
 * A missing file gives an empty set, and the file's replace flag is not read.
 */
public class ITagManager<V> {
    private final MappedRegistry<V> registry;
    private final Map<ResourceLocation, ITag<V>> tags = new ConcurrentHashMap<>();

    public ITagManager(MappedRegistry<V> registry) {
        this.registry = registry;
    }

    public ITag<V> getTag(TagKey<V> tag) {
        return tags.computeIfAbsent(tag.f_203868_(), id -> new ITag<>(registry, read(id, new LinkedHashSet<>())));
    }

    /** data/<namespace>/tags/<folder>/<path>.json, where the folder is the registry's name plus "s" (items, blocks, entity_types ...). */
    private Set<ResourceLocation> read(ResourceLocation tag, Set<ResourceLocation> seen) {
        Set<ResourceLocation> ids = new LinkedHashSet<>();
        if (!seen.add(tag)) return ids;
        String folder = registry.m_123023_().m_135782_().m_135815_() + "s";
        String path = "data/" + tag.m_135827_() + "/tags/" + folder + "/" + tag.m_135815_() + ".json";
        InputStream in = ITagManager.class.getClassLoader().getResourceAsStream(path);
        if (in == null) return ids;
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            for (JsonElement e : json.getAsJsonArray("values")) {
                String v = e.isJsonObject() ? e.getAsJsonObject().get("id").getAsString() : e.getAsString();
                if (v.startsWith("#")) ids.addAll(read(new ResourceLocation(v.substring(1)), seen));
                else ids.add(new ResourceLocation(v));
            }
        } catch (java.io.IOException ex) {
            throw new IllegalStateException("Can't read tag " + path, ex);
        }
        return ids;
    }
}
