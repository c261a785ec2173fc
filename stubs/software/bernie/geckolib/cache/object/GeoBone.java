// Stand-in for GeckoLib's GeoBone: only the members this mod calls.
package software.bernie.geckolib.cache.object;

import java.util.ArrayList;
import java.util.List;

import software.bernie.geckolib.animation.state.BoneSnapshot;

/** A bone of a baked model: its rotation, visibility and children. */
public class GeoBone {
    private final GeoBone parent;
    private final String name;
    private final List<GeoBone> children = new ArrayList<>();
    private BoneSnapshot initialSnapshot;
    private boolean hidden;
    private boolean childrenHidden;
    private float rotX;
    private float rotY;
    private float rotZ;

    public GeoBone(GeoBone parent, String name, float rotX, float rotY, float rotZ) {
        this.parent = parent;
        this.name = name;
        this.rotX = rotX;
        this.rotY = rotY;
        this.rotZ = rotZ;
        if (parent != null) {
            parent.children.add(this);
        }
        // Here the initial snapshot is taken at construction; in GeckoLib it stays null until
        // saveInitialSnapshot is called.
        this.initialSnapshot = new BoneSnapshot(this);
    }

    public String getName() {
        return name;
    }

    public List<GeoBone> getChildBones() {
        return children;
    }

    public BoneSnapshot getInitialSnapshot() {
        return initialSnapshot;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
        setChildrenHidden(hidden);
    }

    public void setChildrenHidden(boolean hideChildren) {
        childrenHidden = hideChildren;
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

    public void setRotX(float rotX) {
        this.rotX = rotX;
    }

    public void setRotY(float rotY) {
        this.rotY = rotY;
    }

    public void setRotZ(float rotZ) {
        this.rotZ = rotZ;
    }

    public void updateRotation(float xRot, float yRot, float zRot) {
        setRotX(xRot);
        setRotY(yRot);
        setRotZ(zRot);
    }
}
