/*
 * Builds a server overworld from an empty registry and one body in it. The body has 1000 kg with
 * inertia 1000 on each axis, is centred on CENTER, and is posed at the given position and
 * orientation. Its bounds run from (-3, 61, -3) to (4, 68, 4), which is CENTER plus or minus 3.5
 * on each axis. power() turns a kinetic block entity at 64 rpm by joining a motor, never placed in
 * the level, to its network.
 */
package ace.flight.block;

import com.simibubi.create.content.kinetics.base.GeneratingKineticBlockEntity;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import dev.ryanhcode.sable.api.physics.mass.MassTracker;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;

/** A server overworld with one 1000 kg body whose plot is around chunk (0, 0), and a motor. */
final class TestWorld {
    /**
     * Centre of block (0, 64, 0), used as both the pose's rotation point and the centre of mass.
     */
    static final Vector3d CENTER = new Vector3d(0.5, 64.5, 0.5);
    final ServerLevel level = new MinecraftServer(RegistryAccess.EMPTY).overworld();
    final ServerSubLevel body;

    TestWorld(Vector3d position, Quaterniondc orientation) {
        body = ServerSubLevelContainer.getContainer(level).createSubLevel(new ChunkPos(0, 0), 2,
                new Pose3d(position, new Quaterniond(orientation), CENTER, new Vector3d(1, 1, 1)),
                new MassTracker(1000, CENTER, new Matrix3d().scaling(1000)),
                new Vector3d(-3, 61, -3), new Vector3d(4, 68, 4));
    }

    /**
     * Level ticks only; the body's physics steps run through the physics system's own tick.
     */
    void tick(int times) {
        for (int i = 0; i < times; i++) level.tick(() -> true);
    }

    /** Drives the block with a creative-like motor on its shaft: 64 rpm, ample stress capacity. */
    static void power(KineticBlockEntity be) {
        Motor motor = new Motor(be.getBlockPos().below());
        // The motor joins the block's network before updating its generated rotation, so its 64
        // rpm and 1e6 capacity reach that network.
        motor.setNetwork(be.getOrCreateNetwork());
        motor.updateGeneratedRotation();
        be.setSpeed(64f);
    }

    private static final class Motor extends GeneratingKineticBlockEntity {
        Motor(BlockPos pos) {
            super((BlockEntityType<?>) null, pos, null);
        }

        @Override
        public float getGeneratedSpeed() {
            return 64f;
        }

        @Override
        public float calculateAddedStressCapacity() {
            return 1.0e6f;
        }
    }
}
