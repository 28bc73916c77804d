// Stand-in for Minecraft 1.20.1 net.minecraft.world.level.dimension.DimensionType: a dimension's fixed time, sky light and build range (vanilla ones, or read from a dimension_type JSON).
package net.minecraft.world.level.dimension;

import com.google.gson.JsonObject;
import java.util.OptionalLong;

public record DimensionType(OptionalLong fixedTime, boolean hasSkyLight, int minY, int height) {
    public static final DimensionType OVERWORLD = new DimensionType(OptionalLong.empty(), true, -64, 384);
    public static final DimensionType NETHER = new DimensionType(OptionalLong.of(18000L), false, 0, 256);
    public static final DimensionType END = new DimensionType(OptionalLong.of(6000L), false, 0, 256);

    public static DimensionType parse(JsonObject json) {
        return new DimensionType(json.has("fixed_time") ? OptionalLong.of(json.get("fixed_time").getAsLong()) : OptionalLong.empty(),
                json.get("has_skylight").getAsBoolean(), json.get("min_y").getAsInt(), json.get("height").getAsInt());
    }

    public boolean m_63967_() { return fixedTime.isPresent(); }
}
