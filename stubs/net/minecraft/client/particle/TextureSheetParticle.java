// Stand-in for Minecraft's TextureSheetParticle: only the members this mod calls.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public abstract class TextureSheetParticle extends Particle {
    protected TextureAtlasSprite sprite;
    protected float quadSize;

    protected TextureSheetParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
        this.quadSize = 0.1F * (random.nextFloat() * 0.5F + 0.5F) * 2.0F;
    }

    protected TextureSheetParticle(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed,
            double zSpeed) {
        super(level, x, y, z, xSpeed, ySpeed, zSpeed);
        this.quadSize = 0.1F * (random.nextFloat() * 0.5F + 0.5F) * 2.0F;
    }

    protected void setSprite(TextureAtlasSprite sprite) {
        this.sprite = sprite;
    }

    public void pickSprite(SpriteSet sprites) {
        setSprite(sprites.get(random));
    }

    protected float getU0() {
        return sprite == null ? 0.0F : sprite.getU0();
    }

    protected float getU1() {
        return sprite == null ? 1.0F : sprite.getU1();
    }

    protected float getV0() {
        return sprite == null ? 0.0F : sprite.getV0();
    }

    protected float getV1() {
        return sprite == null ? 1.0F : sprite.getV1();
    }

    public float getQuadSize(float partialTick) {
        return quadSize;
    }

    /**
     * Draws nothing in this stub, unlike Minecraft, where the particle emits a textured quad
     * facing the camera into the buffer.
     */
    @Override
    public void render(VertexConsumer buffer, Camera camera, float partialTick) {
    }
}
