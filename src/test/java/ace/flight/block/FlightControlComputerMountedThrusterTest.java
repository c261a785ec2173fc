package ace.flight.block;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ace.flight.api.IFCCSwivelMount;
import ace.flight.api.IFCCThruster;
import ace.flight.api.WrenchContributor;
import ace.flight.item.FlightControlToolGunItem;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.physics.mass.MassTracker;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

/**
 * A computer linked with the tool gun to a controller and a swivel mount whose assembled plate is
 * its own 1000 kg body, turned 90 degrees about Z. The plate's only thruster pushes along the
 * plate's +X, which is world up, from the computer body's centre of mass.
 */
class FlightControlComputerMountedThrusterTest {
    private static final BlockPos FCC = new BlockPos(0, 64, 0);
    private static final BlockPos THRUSTER = new BlockPos(168, 64, 168);
    private static final double DEMAND_UP = 1000.0;

    @Test
    void mountedThrusterTakesTheDemandInItsPlateFrame() {
        TestWorld world = new TestWorld(new Vector3d(0, 100, 0), new Quaterniond());
        ServerSubLevelContainer container = ServerSubLevelContainer.getContainer(world.level);
        Vector3d plateCenter = new Vector3d(168.5, 64.5, 168.5);
        ServerSubLevel plate = container.createSubLevel(new ChunkPos(10, 10), 2,
                new Pose3d(new Vector3d(0, 100, 0), new Quaterniond().rotateZ(Math.PI / 2), plateCenter, new Vector3d(1, 1, 1)),
                new MassTracker(1000, plateCenter, new Matrix3d().scaling(1000)),
                new Vector3d(165, 61, 165), new Vector3d(172, 68, 172));
        FlightControlComputerBlock block = new FlightControlComputerBlock(BlockBehaviour.Properties.of());
        world.level.setBlock(FCC, block.defaultBlockState(), Block.UPDATE_ALL);
        FlightControlComputerBlockEntity fcc = (FlightControlComputerBlockEntity) world.level.getBlockEntity(FCC);
        Controller controller = new Controller(new BlockPos(0, 65, 0));
        Thruster thruster = new Thruster(THRUSTER);
        Mount mount = new Mount(new BlockPos(1, 64, 0), plate, thruster);
        for (BlockEntity be : new BlockEntity[]{controller, thruster, mount}) world.level.setBlockEntity(be);
        ItemStack gun = new ItemStack(new FlightControlToolGunItem(new Item.Properties()));
        ServerPlayer player = new ServerPlayer(world.level.getServer(), world.level, UUID.randomUUID());
        for (BlockEntity be : new BlockEntity[]{controller, mount}) {
            FlightControlToolGunItem.setSelected(gun, be.getBlockPos());
            block.useItemOn(gun, world.level.getBlockState(FCC), world.level, FCC, player, InteractionHand.MAIN_HAND, null);
        }
        assertTrue(fcc.hasLinkedMountAt(mount.getBlockPos()) && mount.isFCCMountLinked());

        TestWorld.power(fcc);
        container.physicsSystem().tick();

        double up = DEMAND_UP + 1000 * 9.81;
        assertArrayEquals(new double[]{up, 0, 0}, thruster.allocated, 1.0);
    }

    private static final class Controller extends BlockEntity implements WrenchContributor {
        @Nullable BlockPos computer;

        Controller(BlockPos pos) {
            super((BlockEntityType<?>) null, pos, null);
        }

        @Override
        public void contributeWrench(Object subLevel, RigidBodyHandle handle, double dt, double[] force, double[] torque) {
            force[1] += DEMAND_UP;
        }

        @Override public void setLinkedComputer(BlockPos thrusterPos, BlockPos computerPos) { computer = computerPos; }
        @Override public void clearLinkedComputer() { computer = null; }
        @Override public boolean isLinkedTo(BlockPos computerPos) { return computerPos.equals(computer); }
    }

    /** A nozzle facing the plate's west, so it pushes along the plate's +X. */
    private static final class Thruster extends BlockEntity implements IFCCThruster {
        double[] allocated = new double[3];

        Thruster(BlockPos pos) {
            super((BlockEntityType<?>) null, pos, null);
        }

        @Override public void setFCCLinked(BlockPos thrusterPos, BlockPos computerPos) {}
        @Override public void clearFCCLinked() {}
        @Override public boolean isFCCLinked() { return true; }
        @Override public Direction getFCCNozzleDir() { return Direction.WEST; }
        @Override public float getFCCMaxThrust() { return 20000f; }
        @Override public float getFCCHalfAngleDeg() { return 0f; }
        @Override public float[] getFCCThrustCenterOffset() { return new float[3]; }
        @Override public boolean isFCCActive() { return true; }
        @Override public void setFCCAllocatedForce(double[] force) { allocated = force.clone(); }
    }

    /** An assembled swivel mount carrying one thruster on its plate body. */
    private static final class Mount extends BlockEntity implements IFCCSwivelMount {
        final ServerSubLevel plate;
        final Thruster thruster;
        @Nullable BlockPos computer;

        Mount(BlockPos pos, ServerSubLevel plate, Thruster thruster) {
            super((BlockEntityType<?>) null, pos, null);
            this.plate = plate;
            this.thruster = thruster;
        }

        @Override public void setFCCMountLinked(BlockPos mountPos, BlockPos computerPos) { computer = computerPos; }
        @Override public void clearFCCMountLinked() { computer = null; }
        @Override public boolean isFCCMountLinked() { return computer != null; }
        @Override public boolean isFCCMountAssembled() { return true; }
        @Override public Object getFCCMountedSubLevel() { return plate; }
        @Override public double getFCCMountTargetAngleDeg() { return 90; }
        @Override public double getFCCMountCurrentAngleDeg() { return 90; }
        @Override public void addFCCMountedThruster(BlockPos thrusterPos) {}
        @Override public void removeFCCMountedThruster(BlockPos thrusterPos) {}
        @Override public boolean hasFCCMountedThruster(BlockPos thrusterPos) { return THRUSTER.equals(thrusterPos); }
        @Override public List<BlockPos> getFCCMountedThrusters() { return List.of(THRUSTER); }
        @Override public void clearFCCMountedThrusters() {}
        @Override public BlockEntity getFCCMountedThrusterBlockEntity(BlockPos thrusterPos) { return thruster; }
    }
}
