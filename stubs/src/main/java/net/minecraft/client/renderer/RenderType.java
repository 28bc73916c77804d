// Stand-in for Minecraft 1.20.1 net.minecraft.client.renderer.RenderType: named render types and their factories; nothing is drawn.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceLocation;

/**
 * Builds render types whose setup and clear run the composite state's shards in list order, while
 * the lightning, dragon-ray and texture types have empty actions. Unlike Minecraft, the
 * constructor drops the vertex format, mode, buffer size and flags. Each texture factory call
 * makes a new type where Minecraft returns a memoized one per texture. The builder ignores the
 * outline flag that Minecraft uses to pick the outline setting.
 */
public abstract class RenderType extends RenderStateShard {
    private static final RenderType LIGHTNING = plain("lightning");
    private static final RenderType DRAGON_RAYS = plain("dragon_rays");

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling,
                      boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
    }

    private static RenderType plain(String name) {
        return new RenderType(name, DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256, false, false, () -> {
        }, () -> {
        }) {
        };
    }

    private static RenderType textured(String name, ResourceLocation texture) {
        return plain(name + "[" + texture + "]");
    }

    public static RenderType m_173215_(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                        boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new RenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, () -> state.shards.forEach(RenderStateShard::m_110185_),
                () -> state.shards.forEach(RenderStateShard::m_110188_)) {
        };
    }

    public static RenderType m_110502_() {
        return LIGHTNING;
    }

    public static RenderType m_173239_() {
        return DRAGON_RAYS;
    }

    public static RenderType m_110458_(ResourceLocation texture) {
        return textured("entity_cutout_no_cull", texture);
    }

    public static RenderType m_110473_(ResourceLocation texture) {
        return textured("entity_translucent", texture);
    }

    public static RenderType m_234338_(ResourceLocation texture) {
        return textured("entity_translucent_emissive", texture);
    }

    public static final class CompositeState {
        private final List<RenderStateShard> shards;

        private CompositeState(List<RenderStateShard> shards) {
            this.shards = shards;
        }

        public static Builder m_110628_() {
            return new Builder();
        }

        public static final class Builder {
            private final List<RenderStateShard> shards = new ArrayList<>();

            private Builder add(RenderStateShard shard) {
                shards.add(shard);
                return this;
            }

            public Builder m_173292_(RenderStateShard shader) {
                return add(shader);
            }

            public Builder m_173290_(RenderStateShard texture) {
                return add(texture);
            }

            public Builder m_110685_(RenderStateShard transparency) {
                return add(transparency);
            }

            public Builder m_110663_(RenderStateShard depthTest) {
                return add(depthTest);
            }

            public Builder m_110661_(RenderStateShard cull) {
                return add(cull);
            }

            public Builder m_110671_(RenderStateShard lightmap) {
                return add(lightmap);
            }

            public Builder m_110677_(RenderStateShard overlay) {
                return add(overlay);
            }

            public Builder m_110687_(RenderStateShard writeMask) {
                return add(writeMask);
            }

            public CompositeState m_110691_(boolean outline) {
                return new CompositeState(List.copyOf(shards));
            }
        }
    }
}
