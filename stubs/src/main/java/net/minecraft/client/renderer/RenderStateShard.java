// Stand-in for Minecraft 1.20.1 net.minecraft.client.renderer.RenderStateShard: named GL state pieces that set up nothing.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

/**
 * Holds a name plus setup and clear actions that run on request; every predefined shard and every
 * texture shard here has empty actions, unlike Minecraft, whose shards bind shaders, textures,
 * blending and depth state.
 */
public abstract class RenderStateShard {
    protected static final RenderStateShard f_173066_ = new Named("rendertype_entity_translucent_emissive_shader");
    protected static final RenderStateShard f_173104_ = new Named("rendertype_lightning_shader");
    protected static final RenderStateShard f_110139_ = new Named("translucent_transparency");
    protected static final RenderStateShard f_110113_ = new Named("lequal_depth_test");
    protected static final RenderStateShard f_110110_ = new Named("no_cull");
    protected static final RenderStateShard f_110152_ = new Named("lightmap");
    protected static final RenderStateShard f_110154_ = new Named("overlay");
    protected static final RenderStateShard f_110115_ = new Named("color_write");

    protected final String f_110133_;
    private final Runnable setup;
    private final Runnable clear;

    public RenderStateShard(String name, Runnable setup, Runnable clear) {
        this.f_110133_ = name;
        this.setup = setup;
        this.clear = clear;
    }

    public void m_110185_() {
        setup.run();
    }

    public void m_110188_() {
        clear.run();
    }

    @Override
    public String toString() {
        return f_110133_;
    }

    private static final class Named extends RenderStateShard {
        Named(String name) {
            super(name, () -> {
            }, () -> {
            });
        }
    }

    public static class TextureStateShard extends RenderStateShard {
        private final ResourceLocation texture;

        public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) {
            super("texture", () -> {
            }, () -> {
            });
            this.texture = texture;
        }

        @Override
        public String toString() {
            return f_110133_ + "[" + texture + "]";
        }
    }
}
