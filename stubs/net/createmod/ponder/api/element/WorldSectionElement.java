// Stand-in for Ponder's WorldSectionElement: only the members this mod calls.
package net.createmod.ponder.api.element;

import net.createmod.ponder.api.scene.Selection;
import net.minecraft.world.phys.Vec3;

/** A part of the scene's world shown on its own, with the offset it has been moved by. */
public class WorldSectionElement {
    private final Selection section;
    private Vec3 offset = new Vec3(0, 0, 0);
    private boolean visible;

    public WorldSectionElement(Selection section) {
        this.section = section;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public void offset(Vec3 by) {
        offset = offset.add(by);
    }

    public Vec3 getOffset() {
        return offset;
    }
}
