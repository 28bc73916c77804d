// Stand-in for Minecraft 1.20.1 net.minecraft.client.renderer.MultiBufferSource: hands out vertex consumers per render type; nothing is drawn.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.LinkedHashSet;
import java.util.Set;

public interface MultiBufferSource {
    VertexConsumer m_6299_(RenderType type);

    /** The immediate buffer source: records which render types were asked for until a batch ends. */
    class BufferSource implements MultiBufferSource {
        private final Set<RenderType> pending = new LinkedHashSet<>();

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            pending.add(type);
            return VertexConsumer.NONE;
        }

        public void m_109911_() {
            pending.clear();
        }

        public void m_109912_(RenderType type) {
            pending.remove(type);
        }
    }
}
