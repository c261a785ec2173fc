/*
 * Checks the attitude hold's level modes on a powered, direct-torque hold in a TestWorld body at y
 * 100. One test reads the target orientation that the hold writes into FlightControllerState after
 * a tick. The other captures a target, then yaws the body and compares ACTION_LEVEL_NO_YAW with
 * ACTION_LEVEL. It does this by the change in yaw rate over a single physics system tick.
 */
package ace.flight.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ace.flight.control.FlightControllerState;
import ace.flight.control.FlightControllerStore;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

/** The level modes aim for wings-level on the current heading; only LEVEL also holds that heading. */
class AttitudeHoldTargetTest {
    private static final BlockPos AT = new BlockPos(0, 64, 0);
    /**
     * Serves both as the starting heading in the first test and as the later turn away in the
     * second.
     */
    private static final double YAW = Math.toRadians(30);

    private TestWorld world;
    private AttitudeHoldBlockEntity hold;

    private void placePoweredOn(Quaterniond orientation) {
        world = new TestWorld(new Vector3d(0, 100, 0), orientation);
        world.level.setBlock(AT, new AttitudeHoldBlock(BlockBehaviour.Properties.of()).defaultBlockState(), Block.UPDATE_ALL);
        hold = (AttitudeHoldBlockEntity) world.level.getBlockEntity(AT);
        TestWorld.power(hold);
        hold.setDirectTorque(true);
        // The master pulse comes after power and direct torque are set, so the hold is on from
        // here.
        hold.applyRedstoneSignal(AttitudeHoldBlockEntity.ACTION_MASTER_SWITCH, true, true, 15);
    }

    @Test
    void levelTargetDropsPitchAndRollButKeepsHeading() {
        // JOML's rotate calls post-multiply, so pitch 20 and roll 10 turn about the already yawed
        // body axes; the target must keep only the 30 degree yaw.
        placePoweredOn(new Quaterniond().rotateY(YAW).rotateX(Math.toRadians(20)).rotateZ(Math.toRadians(10)));
        world.tick(1);
        FlightControllerState state = FlightControllerStore.get(hold);
        assertTrue(state.hasTargetOrientation);
        Quaterniond target = new Quaterniond(state.targetQx, state.targetQy, state.targetQz, state.targetQw);
        // Body up mapping onto world up means the target has no pitch and no roll.
        assertVector(new Vector3d(0, 1, 0), target.transform(new Vector3d(0, 1, 0)));
        // Body forward is north (-Z); the heading is the body's 30 degree yaw.
        assertVector(new Vector3d(-Math.sin(YAW), 0, -Math.cos(YAW)), target.transform(new Vector3d(0, 0, -1)));
    }

    @Test
    void onlyLevelModeTurnsBackALaterYaw() {
        // Identity start: the captured heading is 0 in both mode runs.
        placePoweredOn(new Quaterniond());
        // NO_YAW leaves the yaw rate unchanged, while LEVEL adds a negative rate that turns the
        // +30 degree yaw back.
        assertEquals(0.0, yawRateAfterTurningAway(AttitudeHoldBlockEntity.ACTION_LEVEL_NO_YAW), 1e-9);
        assertTrue(yawRateAfterTurningAway(AttitudeHoldBlockEntity.ACTION_LEVEL) < -1e-3);
    }

    /** Select a mode by pulse, let it capture its target, yaw the body left and run one physics tick. */
    private double yawRateAfterTurningAway(String modeAction) {
        hold.applyRedstoneSignal(modeAction, true, true, 15);
        world.tick(1);
        // The pose is rotated in place after the capture tick, so the stored target still holds
        // the old heading.
        world.body.logicalPose().orientation().rotateY(YAW);
        RigidBodyHandle handle = ServerSubLevelContainer.getContainer(world.level).physicsSystem().getPhysicsHandle(world.body);
        // Only the difference across this tick is returned, which isolates the hold's own yaw
        // response.
        double before = handle.getAngularVelocity(new Vector3d()).y;
        ServerSubLevelContainer.getContainer(world.level).physicsSystem().tick();
        return handle.getAngularVelocity(new Vector3d()).y - before;
    }

    /**
     * Compares each component to within 1e-9.
     */
    private static void assertVector(Vector3d expected, Vector3d actual) {
        assertEquals(expected.x, actual.x, 1e-9);
        assertEquals(expected.y, actual.y, 1e-9);
        assertEquals(expected.z, actual.z, 1e-9);
    }
}
