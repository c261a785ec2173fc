// Stand-in for Create's CreateSceneBuilder: only the members this mod calls.
package com.simibubi.create.foundation.ponder;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.Selection;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A ponder scene builder with Create's extra world instructions.
 */
public class CreateSceneBuilder {
    private final SceneBuilder scene;
    private final WorldInstructions world = new WorldInstructions();

    public CreateSceneBuilder(SceneBuilder scene) {
        this.scene = scene;
    }

    public WorldInstructions world() {
        return world;
    }

    /** World instructions: block placement and kinetic speeds. */
    public class WorldInstructions {
        public void setBlocks(Selection selection, BlockState state, boolean spawnParticles) {
            scene.world().setBlocks(selection, state, spawnParticles);
        }

        /** Sets the speed of every kinetic block entity in the selection. */
        public void setKineticSpeed(Selection selection, float speed) {
            selection.forEach(pos -> scene.world().modifyBlockEntity(pos, KineticBlockEntity.class, be -> be.setSpeed(speed)));
        }
    }
}
