// Stand-in for GeckoLib's BoneSnapshot: only the members this mod calls.
package software.bernie.geckolib.animation.state;

import software.bernie.geckolib.cache.object.GeoBone;

/** A bone's rotation at the moment it was taken. */
public class BoneSnapshot {
    private final float rotX;
    private final float rotY;
    private final float rotZ;

    /**
     * Copies the rotation only; GeckoLib's snapshot also keeps position and scale.
     */
    public BoneSnapshot(GeoBone bone) {
        this.rotX = bone.getRotX();
        this.rotY = bone.getRotY();
        this.rotZ = bone.getRotZ();
    }

    public float getRotX() {
        return rotX;
    }

    public float getRotY() {
        return rotY;
    }

    public float getRotZ() {
        return rotZ;
    }
}
