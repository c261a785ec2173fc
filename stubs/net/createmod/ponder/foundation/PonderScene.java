// Stand-in for Ponder's PonderScene: only the members this mod calls.
package net.createmod.ponder.foundation;

import java.util.ArrayList;
import java.util.List;

import net.createmod.catnip.animation.LerpedFloat;
import net.createmod.ponder.api.level.PonderLevel;
import net.createmod.ponder.foundation.instruction.PonderInstruction;

/** A scene: its world, camera transform and the instructions it plays one after another. */
public class PonderScene {
    private final PonderLevel world;
    private final SceneTransform transform = new SceneTransform();
    private final List<PonderInstruction> schedule = new ArrayList<>();
    private int current = -1;
    private String sceneId;
    private String title;

    public PonderScene(PonderLevel world) {
        this.world = world;
    }

    public PonderLevel getWorld() {
        return world;
    }

    public SceneTransform getTransform() {
        return transform;
    }

    public void setTitle(String sceneId, String title) {
        this.sceneId = sceneId;
        this.title = title;
    }

    public void addInstruction(PonderInstruction instruction) {
        schedule.add(instruction);
    }

    public boolean isFinished() {
        return current >= schedule.size();
    }

    /** Plays one tick: instructions that are complete at once run in the same tick as the next. */
    public void tick() {
        if (current < 0) {
            startNext();
        }
        while (!isFinished()) {
            PonderInstruction instruction = schedule.get(current);
            instruction.tick(this);
            if (!instruction.isComplete()) {
                return;
            }
            startNext();
        }
    }

    private void startNext() {
        current++;
        if (!isFinished()) {
            schedule.get(current).onScheduled(this);
        }
    }

    public static class SceneTransform {
        public final LerpedFloat xRotation = new LerpedFloat().startWithValue(-35);
        public final LerpedFloat yRotation = new LerpedFloat().startWithValue(55 + 90);
    }
}
