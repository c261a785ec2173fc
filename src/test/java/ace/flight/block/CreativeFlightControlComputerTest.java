/*
 * Flies a 1000 kg TestWorld body with the creative computer alone, driven through named
 * applyRedstoneSignal actions while world and physics ticks run together. The tests check the
 * linear velocity that a forward signal produces and the pitch rate from the hosted flight
 * terminal. Both also check that turning the computer's master switch off zeroes its force or
 * torque on the next tick.
 */
package ace.flight.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ace.flight.compat.weld.WeldPhysicsBarrier;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The creative computer flies its 1000 kg body directly, without thrusters, from its redstone inputs. */
class CreativeFlightControlComputerTest {
    private static final BlockPos AT = new BlockPos(0, 64, 0);
    private TestWorld world;
    private CreativeFlightControlComputerBlockEntity computer;
    /**
     * Rigid-body handle used to read the body's linear and angular velocity.
     */
    private RigidBodyHandle handle;

    @BeforeEach
    void placeAndSwitchOn() {
        world = new TestWorld(new Vector3d(0, 100, 0), new Quaterniond());
        world.level.setBlock(AT, new CreativeFlightControlComputerBlock(BlockBehaviour.Properties.of()).defaultBlockState(), Block.UPDATE_ALL);
        computer = (CreativeFlightControlComputerBlockEntity) world.level.getBlockEntity(AT);
        signal("master_switch", 15); // off by default: the master signal turns it on
        handle = ServerSubLevelContainer.getContainer(world.level).physicsSystem().getPhysicsHandle(world.body);
    }

    private void signal(String action, int strength) {
        // Strength 0 sends a signal that is neither powered nor rising; any positive strength
        // counts as a rising edge.
        computer.applyRedstoneSignal(action, strength > 0, strength > 0, strength);
    }

    private void tick(int times) {
        // Fetched once and reused for every loop pass.
        var container = ServerSubLevelContainer.getContainer(world.level);
        for (int i = 0; i < times; i++) {
            world.tick(1);
            // The mod's physics-system mixin prepares the weld barrier each tick; the stand-in host applies no mixins.
            WeldPhysicsBarrier.prepare(container, container.physicsSystem());
            container.physicsSystem().tick();
        }
    }

    @Test
    void forwardSignalAcceleratesTowardsItsSpeedWhileHoldingAgainstGravity() {
        signal("velocity.body_vx_pos", 15); // full signal: the 5 m/s default limit
        // 20 ticks of 0.05 s make one second, so the expected speed is 5 * (1 - 1/e), about 3.16
        // m/s.
        tick(20);
        Vector3d v = handle.getLinearVelocity(new Vector3d());
        // Velocity gain 1 per second: one second closes 1 - 1/e of the gap.
        assertEquals(5 * (1 - Math.exp(-1)), v.x, 0.1);
        // The vertical speed stays near 0 because the computer cancels gravity.
        assertEquals(0.0, v.y, 0.1);

        // Once the computer is off, the next tick records no force and the body falls freely:
        // vertical speed drops by 9.81 * 0.05, about 0.49 m/s.
        signal("master_switch", 0);
        tick(1);
        assertEquals(0.0, computer.lastForceX);
        assertEquals(v.y - 9.81 * 0.05, handle.getLinearVelocity(new Vector3d()).y, 0.1);
    }

    @Test
    void hostedTerminalPitchesOnItsInputOnlyWhileTheComputerIsOn() {
        // The terminal's own master switch, separate from the computer's.
        signal("flight_terminal.master_switch", 15);
        signal("flight_terminal.pitch_up", 15);
        tick(5);
        assertTrue(computer.getFlightTerminal().isContributing());
        double pitchRate = handle.getAngularVelocity(new Vector3d()).x; // nose north: +X lifts it
        // A pitch rate above 0.05 rad/s after five ticks shows that the terminal's input reached
        // the body.
        assertTrue(pitchRate > 0.05);

        // Switching off the computer also stops the terminal it hosts, and the pitch rate holds to
        // 1e-9 over that tick.
        signal("master_switch", 0);
        tick(1);
        assertFalse(computer.getFlightTerminal().isContributing());
        assertEquals(0.0, computer.lastTorqueX);
        assertEquals(pitchRate, handle.getAngularVelocity(new Vector3d()).x, 1e-9);
    }
}
