/*
 * Checks a rotation controller on the 1000 kg body that TestWorld builds. place() puts a
 * north-facing controller at the body's centre block, can swap in the creative block entity, and
 * powers the controller's north side. physicsTick() runs one physics tick and returns the body's
 * handle, which is used to read or push velocity. The tests show three things. The creative
 * variant works without shaft rotation and corrects tilt of the kept axis but not spin about it.
 * With mode switching off, the menu's mode survives a powered input. The plain variant stays idle
 * until a shaft turns it.
 */
package ace.flight.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ace.flight.control.RotationControlMode;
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

/** A redstone input picks the axis the controller keeps pointing where it was, leaving spin about it free. */
class RotationControllerTest {
    private static final BlockPos AT = new BlockPos(0, 64, 0);
    private static final BlockState CONTROLLER =
            new RotationControllerBlock(BlockBehaviour.Properties.of()).defaultBlockState(); // faces north

    /** A lever stand-in: gives full power on every side. */
    private static final class PoweredLever extends Block {
        PoweredLever() {
            super(BlockBehaviour.Properties.of());
        }

        @Override
        protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
            return 15;
        }
    }

    private TestWorld world;

    private RotationControllerBlockEntity place(boolean creative) {
        world = new TestWorld(new Vector3d(0, 100, 0), new Quaterniond());
        world.level.setBlock(AT, CONTROLLER, Block.UPDATE_ALL);
        // Replacing the block entity at the same position gives the creative variant; the first
        // two tests show it engages with no shaft power, unlike the plain one.
        if (creative) world.level.setBlockEntity(new CreativeRotationControllerBlockEntity(AT, CONTROLLER));
        world.level.setBlock(AT.relative(Direction.NORTH), new PoweredLever().defaultBlockState(), Block.UPDATE_ALL); // X input
        return (RotationControllerBlockEntity) world.level.getBlockEntity(AT);
    }

    private RigidBodyHandle physicsTick() {
        var system = ServerSubLevelContainer.getContainer(world.level).physicsSystem();
        system.tick();
        return system.getPhysicsHandle(world.body);
    }

    @Test
    void creativeControllerPullsTheTiltedAxisBackButLetsItSpin() {
        RotationControllerBlockEntity controller = place(true);
        // The last argument lets a powered input switch the mode: here the front input replaces
        // the configured Y with X, while the next test passes false and Y stays.
        controller.setConfig(8.0, 1.2, RotationControlMode.Y, true);
        RigidBodyHandle handle = physicsTick(); // front input selects X and captures world +X
        assertEquals(RotationControlMode.X, controller.mode);
        assertTrue(controller.lastControlActive);

        // Tilt the body's X axis up by 0.2 rad and spin it about that axis.
        Quaterniond orientation = world.body.logicalPose().orientation().rotateZ(0.2);
        handle.addLinearAndAngularVelocity(new Vector3d(), orientation.transform(new Vector3d(2, 0, 0)));
        // The added spin is 2 rad/s along the tilted X axis, (2cos0.2, 2sin0.2, 0), about (1.96,
        // 0.40, 0) if the pose was still level, so z starts near zero and a correction about -Z
        // must pull it below.
        double wzBefore = handle.getAngularVelocity(new Vector3d()).z;
        physicsTick();

        assertTrue(controller.lastCorrectionZ < -1e-3, "tilt is pushed back");
        assertEquals(0.0, controller.lastCorrectionX, "spin about the kept axis is not damped");
        assertTrue(handle.getAngularVelocity(new Vector3d()).z < wzBefore - 1e-3);
    }

    @Test
    void withModeSwitchingOffAPoweredInputKeepsTheChosenAxisAndEngages() {
        RotationControllerBlockEntity controller = place(true);
        controller.setConfig(8.0, 1.2, RotationControlMode.Y, false);
        physicsTick(); // front input is powered, but the mode chosen in the menu stays
        assertEquals(RotationControlMode.Y, controller.mode);
        assertTrue(controller.lastControlActive);
    }

    @Test
    void plainControllerNeedsShaftPowerAndDrawsStressByMass() {
        RotationControllerBlockEntity controller = place(false);
        physicsTick();
        assertTrue(controller.lastRedstonePowered);
        assertFalse(controller.lastKineticPowered);
        assertFalse(controller.lastControlActive);

        // Until now the redstone input is seen but the shaft is still, so control stays off; the
        // 64 rpm motor supplies the missing kinetic power.
        TestWorld.power(controller);
        physicsTick();
        assertTrue(controller.lastControlActive);
        // 1000 kg x kp 8 x 0.5, spread over the 64 rpm shaft.
        assertEquals(4000.0, controller.getRequiredStress(), 1e-9);
        // Applied stress is the requirement per rpm: 4000 / 64 = 62.5.
        assertEquals(4000.0 / 64.0, controller.calculateStressApplied(), 1e-4);
    }
}
