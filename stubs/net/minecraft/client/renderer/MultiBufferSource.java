// Stand-in for Minecraft's MultiBufferSource: only the members this mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType renderType);

    /** Hands out a buffer that takes vertices and draws nothing. */
    class BufferSource implements MultiBufferSource {
        private static final VertexConsumer DISCARD = new VertexConsumer() {
            @Override
            public VertexConsumer addVertex(float x, float y, float z) {
                return this;
            }

            @Override
            public VertexConsumer setColor(int red, int green, int blue, int alpha) {
                return this;
            }

            @Override
            public VertexConsumer setUv(float u, float v) {
                return this;
            }

            @Override
            public VertexConsumer setUv1(int u, int v) {
                return this;
            }

            @Override
            public VertexConsumer setUv2(int u, int v) {
                return this;
            }

            @Override
            public VertexConsumer setNormal(float normalX, float normalY, float normalZ) {
                return this;
            }
        };

        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            return DISCARD;
        }

        /**
         * Flushes nothing here; in Minecraft, endBatch draws and clears the batched buffers.
         */
        public void endBatch() {
        }

        public void endBatch(RenderType renderType) {
        }
    }
}
