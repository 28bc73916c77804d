// Stand-in for Minecraft 1.20.1 net.minecraft.server.ServerAdvancementManager: the advancements read from data/<ns>/advancements/**.json on the classpath.
package net.minecraft.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.advancements.Criterion;
import net.minecraft.advancements.CriterionTrigger;
import net.minecraft.advancements.critereon.DeserializationContext;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public class ServerAdvancementManager {
    private static final Gson GSON = new Gson();
    @Nullable
    private Map<ResourceLocation, Advancement> advancements;

    /** getAdvancement */
    @Nullable
    public Advancement m_136041_(ResourceLocation id) { return all().get(id); }

    /** getAllAdvancements */
    public Collection<Advancement> m_136028_() { return all().values(); }

    /** Read on first use, once the mod has registered its triggers. */
    private synchronized Map<ResourceLocation, Advancement> all() {
        // The advancements are read lazily here, on the first lookup, from JSON files on the
        // classpath; the game instead loads them from data packs each time resources are reloaded.
        if (advancements == null) {
            advancements = new LinkedHashMap<>();
            Map<ResourceLocation, Resource> files = ResourceManager.classpath("data").m_214159_("advancements", id -> id.m_135815_().endsWith(".json"));
            for (Map.Entry<ResourceLocation, Resource> file : files.entrySet()) {
                String path = file.getKey().m_135815_();
                ResourceLocation id = new ResourceLocation(file.getKey().m_135827_(), path.substring("advancements/".length(), path.length() - 5));
                try (Reader reader = file.getValue().m_215508_()) {
                    advancements.put(id, parse(id, GSON.fromJson(reader, JsonObject.class)));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
        return advancements;
    }

    /**
     * Only the criteria and requirements are read here; unlike the game, the JSON's parent,
     * display and rewards are never parsed.
     */
    private static Advancement parse(ResourceLocation id, JsonObject json) {
        Map<String, Criterion> criteria = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("criteria").entrySet()) {
            JsonObject criterion = entry.getValue().getAsJsonObject();
            CriterionTrigger<?> trigger = CriteriaTriggers.m_10597_(new ResourceLocation(criterion.get("trigger").getAsString()));
            JsonObject conditions = criterion.has("conditions") ? criterion.getAsJsonObject("conditions") : new JsonObject();
            // An unknown trigger id gives a criterion with a null instance in this stub, whereas
            // the game throws a JsonSyntaxException for an invalid criterion trigger.
            criteria.put(entry.getKey(), new Criterion(trigger == null ? null : trigger.m_5868_(conditions, new DeserializationContext(id))));
        }
        List<String[]> requirements = new ArrayList<>();
        if (json.has("requirements")) {
            for (JsonElement group : json.getAsJsonArray("requirements")) {
                JsonArray names = group.getAsJsonArray();
                String[] row = new String[names.size()];
                for (int i = 0; i < row.length; i++) row[i] = names.get(i).getAsString();
                requirements.add(row);
            }
        } else {
            for (String name : criteria.keySet()) requirements.add(new String[] {name});
        }
        return new Advancement(id, criteria, requirements.toArray(new String[0][]));
    }
}
