// Stand-in for ControlEngineering's ThrustCorePhysicsControl: only the members this mod calls.
package com.pb7ap8lthh.controlengineering.integration.synaxis.device.thrustcore;

import java.util.function.Supplier;

import com.pb7ap8lthh.controlengineering.component.thrustcore.ThrustCoreFrame;
import com.pb7ap8lthh.controlengineering.component.thrustcore.ThrustCoreGeometry;
import com.verr1.synaxis.foundation.physics.BodyId;
import com.verr1.synaxis.foundation.physics.PhysicsStepContext;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import org.joml.Vector3d;

/**
 * Turns a thrust core's frame into forces on its body.
 */
public class ThrustCorePhysicsControl {
    private final Supplier<ThrustCoreFrame> frame;
    private volatile Binding binding;

    private record Binding(BodyId body, BlockPos pos, Direction facing) {
    }

    /** The frame is read from the supplier once in every physics tick. */
    public ThrustCorePhysicsControl(Supplier<ThrustCoreFrame> frame) {
        this.frame = frame;
    }

    /** Binds the core at the position and facing to the body it pushes. */
    public void bind(BodyId body, BlockPos pos, Direction facing) {
        binding = new Binding(body, pos.immutable(), facing);
    }

    public void disable() {
        binding = null;
    }

    /**
     * Pushes the bound body for one substep: the core's exhaust runs along its components, so the
     * body gets the opposite force, at the block centre moved by the core's self offset.
     */
    public void tick(PhysicsStepContext context) {
        Binding bound = binding;
        if (bound == null || bound.body().isGround()) return;
        ThrustCoreFrame current = frame.get();
        ThrustCoreGeometry.Basis basis = basis(bound.facing());
        Vector3d force = along(basis.thrust(), current.thrust()).add(along(basis.horizontal(), current.horizontal()))
                .add(along(basis.vertical(), current.vertical())).negate();
        Vector3d point = new Vector3d(bound.pos().getX() + 0.5 + current.selfOffset().x(),
                bound.pos().getY() + 0.5 + current.selfOffset().y(), bound.pos().getZ() + 0.5 + current.selfOffset().z());
        context.forces(bound.body()).ifPresent(sink -> sink.applyLocalImpulseAtLocalPoint(force.mul(context.timeStep()), point));
    }

    /**
     * The core's axes for a facing: thrust along the facing; for a horizontal facing, horizontal
     * is its clockwise neighbour and vertical is up; for up or down, horizontal is east and
     * vertical is south.
     */
    public static ThrustCoreGeometry.Basis basis(Direction facing) {
        ThrustCoreGeometry.Vector thrust = vector(facing);
        if (facing.getAxis() == Direction.Axis.Y) {
            return new ThrustCoreGeometry.Basis(thrust, vector(Direction.EAST), vector(Direction.SOUTH));
        }
        return new ThrustCoreGeometry.Basis(thrust, vector(facing.getClockWise()), vector(Direction.UP));
    }

    private static Vector3d along(ThrustCoreGeometry.Vector axis, double amount) {
        return new Vector3d(axis.x(), axis.y(), axis.z()).mul(amount);
    }

    private static ThrustCoreGeometry.Vector vector(Direction direction) {
        return new ThrustCoreGeometry.Vector(direction.getStepX(), direction.getStepY(), direction.getStepZ());
    }
}
