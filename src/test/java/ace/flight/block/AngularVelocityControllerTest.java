package ace.flight.block;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

/** The angular velocity controller stops the body's spin about each body axis whose face carries no redstone. */
class AngularVelocityControllerTest {
    private static final BlockPos AT = new BlockPos(0, 64, 0);

    /** A block that powers every side, as a block of redstone does. */
    private static final class RedstoneSource extends Block {
        RedstoneSource() {
            super(BlockBehaviour.Properties.of());
        }

        @Override
        protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
            // Full strength towards every direction, so any face next to it reads powered.
            return 15;
        }
    }

    @Test
    void poweredFacesFreeTheirAxesAndTheRestAreLocked() {
        // Yawed 90 degrees: body X is world -Z, body Z is world +X.
        TestWorld world = new TestWorld(new Vector3d(0, 100, 0), new Quaterniond().rotateY(Math.PI / 2));
        world.level.setBlock(AT, new AngularVelocityControllerBlock(BlockBehaviour.Properties.of()).defaultBlockState(), Block.UPDATE_ALL);
        AngularVelocityControllerBlockEntity controller = (AngularVelocityControllerBlockEntity) world.level.getBlockEntity(AT);
        TestWorld.power(controller);
        // Facing north: the top face frees Y and the east face (clockwise of the front) frees Z; X is locked.
        world.level.setBlock(AT.relative(Direction.EAST), new RedstoneSource().defaultBlockState(), Block.UPDATE_ALL);
        world.level.setBlock(AT.above(), new RedstoneSource().defaultBlockState(), Block.UPDATE_ALL);
        RigidBodyHandle handle = ServerSubLevelContainer.getContainer(world.level).physicsSystem().getPhysicsHandle(world.body);
        // World frame: world X is body Z and world Y is body Y, both free; world Z is body X,
        // which is locked.
        handle.addLinearAndAngularVelocity(new Vector3d(), new Vector3d(0.4, 0.3, 0.2));

        world.tick(1);
        // The physics step runs apart from the level tick, after the controller has ticked.
        ServerSubLevelContainer.getContainer(world.level).physicsSystem().tick();

        Vector3d w = handle.getAngularVelocity(new Vector3d());
        // Once the mod has hooked its service, free axes also get the constraint's light damping.
        assertEquals(0.4, w.x, 1e-3);
        assertEquals(0.3, w.y, 1e-3);
        // The locked body X spin, seen on world Z, must be removed exactly.
        assertEquals(0.0, w.z, 1e-9);
    }
}
