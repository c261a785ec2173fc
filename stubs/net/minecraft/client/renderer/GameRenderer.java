// Stand-in for Minecraft's GameRenderer: only the members this mod calls.
package net.minecraft.client.renderer;

import org.joml.Matrix4f;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;

public class GameRenderer {
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Camera getMainCamera() {
        return mainCamera;
    }

    /**
     * The far plane is fixed at 1024 here; Minecraft derives it from the render distance.
     */
    public Matrix4f getProjectionMatrix(double fov) {
        float aspect = (float) minecraft.getWindow().getGuiScaledWidth() / minecraft.getWindow().getGuiScaledHeight();
        return new Matrix4f().perspective((float) Math.toRadians(fov), aspect, 0.05F, 1024.0F);
    }
}
