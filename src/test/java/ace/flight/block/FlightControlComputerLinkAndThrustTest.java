package ace.flight.block;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ace.flight.api.IFCCThruster;
import ace.flight.api.WrenchContributor;
import ace.flight.item.FlightControlToolGunItem;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The flight control computer on a 1000 kg body, linked with the tool gun to a controller and two
 * downward nozzles placed symmetrically 2 blocks either side of the centre of mass.
 */
class FlightControlComputerLinkAndThrustTest {
    private static final BlockPos FCC = new BlockPos(0, 64, 0);
    private static final double WEIGHT = 1000 * 9.81;
    private static final double DEMAND_UP = 1000.0;

    private TestWorld world;
    private FlightControlComputerBlock block;
    private FlightControlComputerBlockEntity fcc;
    private final Controller controller = new Controller(new BlockPos(0, 65, 0));
    private final Thruster left = new Thruster(new BlockPos(-2, 64, 0));
    private final Thruster right = new Thruster(new BlockPos(2, 64, 0));
    private ItemStack gun;
    private ServerPlayer player;

    @BeforeEach
    void placeAndLinkWithToolGun() {
        world = new TestWorld(new Vector3d(0, 100, 0), new Quaterniond());
        block = new FlightControlComputerBlock(BlockBehaviour.Properties.of());
        world.level.setBlock(FCC, block.defaultBlockState(), Block.UPDATE_ALL);
        fcc = (FlightControlComputerBlockEntity) world.level.getBlockEntity(FCC);
        for (BlockEntity be : new BlockEntity[]{controller, left, right}) world.level.setBlockEntity(be);
        gun = new ItemStack(new FlightControlToolGunItem(new Item.Properties()));
        player = new ServerPlayer(world.level.getServer(), world.level, UUID.randomUUID());
        for (BlockEntity be : new BlockEntity[]{controller, left, right}) toolGun(be.getBlockPos());
    }

    /** Select a block with the tool gun, then click the computer. */
    private void toolGun(BlockPos selected) {
        FlightControlToolGunItem.setSelected(gun, selected);
        block.useItemOn(gun, world.level.getBlockState(FCC), world.level, FCC, player, InteractionHand.MAIN_HAND, null);
    }

    private void physicsTick() {
        ServerSubLevelContainer.getContainer(world.level).physicsSystem().tick();
    }

    @Test
    void toolGunLinksAndUnlinksBothSides() {
        assertTrue(fcc.hasLinkedControllerAt(controller.getBlockPos()));
        assertTrue(controller.isLinkedTo(FCC));
        assertTrue(fcc.hasLinkedThrusterAt(left.getBlockPos()) && fcc.hasLinkedThrusterAt(right.getBlockPos()));
        assertEquals(FCC, right.getFCCLinkedComputerPos());

        toolGun(left.getBlockPos());
        toolGun(controller.getBlockPos());
        assertFalse(fcc.hasLinkedThrusterAt(left.getBlockPos()));
        assertFalse(left.isFCCLinked());
        assertFalse(fcc.hasLinkedControllerAt(controller.getBlockPos()));
        assertFalse(controller.isLinkedTo(FCC));
        assertTrue(fcc.hasLinkedThrusterAt(right.getBlockPos()));
    }

    @Test
    void linksSurviveSaveAndLoad() {
        CompoundTag saved = fcc.saveWithoutMetadata(world.level.registryAccess());
        FlightControlComputerBlockEntity loaded =
                (FlightControlComputerBlockEntity) block.newBlockEntity(FCC, block.defaultBlockState());
        loaded.loadCustomOnly(saved, world.level.registryAccess());

        assertTrue(loaded.hasLinkedControllerAt(controller.getBlockPos()));
        assertEquals(fcc.getThrusterIndex(left.getBlockPos()), loaded.getThrusterIndex(left.getBlockPos()));
        assertEquals(fcc.getThrusterIndex(right.getBlockPos()), loaded.getThrusterIndex(right.getBlockPos()));
        FlightControlComputerBlockEntity.ThrusterEntry entry = loaded.linkedThrusters.get(loaded.getThrusterIndex(right.getBlockPos()) - 1);
        assertEquals(Direction.DOWN, entry.nozzleDir());
        assertEquals(Thruster.MAX, entry.maxThrust(), 1e-3);
    }

    @Test
    void oneTickSplitsControllerDemandPlusWeightOverTheTwoThrusters() {
        TestWorld.power(fcc);
        physicsTick();
        double each = (DEMAND_UP + WEIGHT) / 2;
        assertArrayEquals(new double[]{0, each, 0}, left.allocated, 1.0);
        assertArrayEquals(new double[]{0, each, 0}, right.allocated, 1.0);
    }

    @Test
    void thrustStopsWhenKineticPowerIsLost() {
        TestWorld.power(fcc);
        physicsTick();
        assertTrue(left.allocated[1] > 0);

        fcc.setSpeed(0f);
        RigidBodyHandle handle = ServerSubLevelContainer.getContainer(world.level).physicsSystem().getPhysicsHandle(world.body);
        Vector3d before = handle.getLinearVelocity(new Vector3d());
        physicsTick();
        assertArrayEquals(new double[3], left.allocated);
        assertArrayEquals(new double[3], right.allocated);
        assertNull(fcc.getLastResult());
        // Only gravity acts on the body now.
        Vector3d after = handle.getLinearVelocity(new Vector3d());
        assertEquals(before.y - 9.81 * 0.05, after.y, 1e-6);
    }

    /** A controller asking for a fixed upward force. */
    private static final class Controller extends BlockEntity implements WrenchContributor {
        @Nullable BlockPos computer;

        Controller(BlockPos pos) {
            super((BlockEntityType<?>) null, pos, null);
        }

        @Override
        public void contributeWrench(Object subLevel, RigidBodyHandle handle, double dt, double[] force, double[] torque) {
            force[1] += DEMAND_UP;
        }

        @Override
        public void setLinkedComputer(BlockPos thrusterPos, BlockPos computerPos) {
            computer = computerPos;
        }

        @Override
        public void clearLinkedComputer() {
            computer = null;
        }

        @Override
        public boolean isLinkedTo(BlockPos computerPos) {
            return computerPos.equals(computer);
        }
    }

    /** A fixed nozzle pointing down (thrust up) that records the force the computer allocates. */
    private static final class Thruster extends BlockEntity implements IFCCThruster {
        static final float MAX = 20000f;
        double[] allocated = new double[3];
        @Nullable BlockPos computer;

        Thruster(BlockPos pos) {
            super((BlockEntityType<?>) null, pos, null);
        }

        @Override public void setFCCLinked(BlockPos thrusterPos, BlockPos computerPos) { computer = computerPos; }
        @Override public void clearFCCLinked() { computer = null; }
        @Override public boolean isFCCLinked() { return computer != null; }
        @Override public @Nullable BlockPos getFCCLinkedComputerPos() { return computer; }
        @Override public Direction getFCCNozzleDir() { return Direction.DOWN; }
        @Override public float getFCCMaxThrust() { return MAX; }
        @Override public float getFCCHalfAngleDeg() { return 0f; }
        @Override public float[] getFCCThrustCenterOffset() { return new float[3]; }
        @Override public boolean isFCCActive() { return true; }
        @Override public void setFCCAllocatedForce(double[] force) { allocated = force.clone(); }
    }
}
