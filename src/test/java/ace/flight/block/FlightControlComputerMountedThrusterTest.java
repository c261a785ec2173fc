/*
 * Checks that a thruster on a swivel mount's plate is given its force in the plate's own frame.
 * The plate is made as a separate sub-level turned 90 degrees about Z. A minimal mount block
 * entity beside the computer holds that plate. The tool gun links the thruster to the mount, then
 * the hold and the mount to the computer. After powering and one tick, the thruster's allocated
 * force is read in plate coordinates, where plate +X is world up.
 */
package ace.flight.block;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ace.flight.api.IFCCSwivelMount;
import ace.flight.fuel.SmartVectorThrusterFuels;
import ace.flight.neoforge.FlightBlocksNeoForge;
import dev.ryanhcode.sable.api.physics.mass.MassTracker;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

/**
 * A computer linked with the tool gun to an attitude hold and to another mod's swivel mount whose
 * assembled plate is its own body, turned 90 degrees about Z. The plate's smart vector thruster,
 * nozzle west, pushes along the plate's +X, which is world up, from the computer body's centre of mass.
 */
class FlightControlComputerMountedThrusterTest {
    /**
     * A centre hit on the top face, used for every gun use and block click in the test.
     */
    private static BlockHitResult hit(BlockPos pos) {
        return new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
    }

    @Test
    void mountedThrusterTakesTheDemandInItsPlateFrame() throws Exception {
        // The computer's body is built at chunk (100, -90); the plate gets its own chunk two to
        // the east.
        LauncherBody world = new LauncherBody(100, -90, new Quaterniond());
        ServerPlayer player = NetworkRegistry.connectedServerPlayer();
        // The centre of chunk (102, -90): 102 × 16 + 8 = 1640 and -90 × 16 + 8 = -1432, the same
        // chunk the plate sub-level is created on.
        BlockPos thrusterPos = new BlockPos(102 * 16 + 8, 64, -90 * 16 + 8);
        // The thruster block's centre serves as the plate's pivot, its centre of mass and the
        // centre of its ±4 block bounds.
        Vector3d plateCenter = new Vector3d(thrusterPos.getX() + 0.5, 64.5, thrusterPos.getZ() + 0.5);
        // The pose turns the plate by π/2 about Z, and turning +X by 90° about Z gives +Y, so
        // thrust along plate +X points world up. The plate has mass 1000 at its centre and inertia
        // 1000 on each axis.
        ServerSubLevel plate = ServerSubLevelContainer.getContainer(world.level).createSubLevel(new ChunkPos(102, -90), 0,
                new Pose3d(new Vector3d(0, 100, 0), new Quaterniond().rotateZ(Math.PI / 2), plateCenter, new Vector3d(1, 1, 1)),
                new MassTracker(1000, plateCenter, new Matrix3d().scaling(1000)),
                new Vector3d(plateCenter).sub(4, 4, 4), new Vector3d(plateCenter).add(4, 4, 4));

        FlightControlComputerBlockEntity fcc = world.place(world.at, FlightBlocksNeoForge.CONTROL_COMPUTER.get());
        AttitudeHoldBlockEntity hold = world.place(world.at.above(), FlightBlocksNeoForge.ATTITUDE_HOLD.get());
        SmartVectorThrusterBlock block = (SmartVectorThrusterBlock) FlightBlocksNeoForge.SMART_VECTOR_THRUSTER.get();
        BlockState state = block.defaultBlockState().setValue(SmartVectorThrusterBlock.FACING, Direction.WEST);
        world.level.setBlock(thrusterPos, state, Block.UPDATE_ALL);
        // The nozzle is fitted by clicking the placed block with the nozzle item, then the tank is
        // filled with 1000 of lava.
        block.useItemOn(new ItemStack(FlightBlocksNeoForge.SMART_VECTOR_THRUSTER_NOZZLE_ITEM.get()), state, world.level,
                thrusterPos, player, InteractionHand.MAIN_HAND, hit(thrusterPos));
        SmartVectorThrusterBlockEntity thruster = (SmartVectorThrusterBlockEntity) world.level.getBlockEntity(thrusterPos);
        thruster.fillFluid(SmartVectorThrusterFuels.LAVA, 1000);
        // The mount is set one block east of the computer as a bare block entity, with no block of
        // its own placed there.
        Mount mount = new Mount(world.at.offset(1, 0, 0), plate);
        world.level.setBlockEntity(mount);

        // Thruster onto the mount, then the hold and the mount onto the computer.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(FlightBlocksNeoForge.FLIGHT_CONTROL_TOOL_GUN_ITEM.get()));
        ItemStack gun = player.getItemInHand(InteractionHand.MAIN_HAND);
        // Each pair is select-then-click. The thruster is clicked onto the mount with two gun
        // uses. The hold and the mount each go onto the computer through the computer's block
        // click.
        for (BlockPos[] clicks : new BlockPos[][]{{thrusterPos, mount.getBlockPos()}, {hold.getBlockPos(), world.at}, {mount.getBlockPos(), world.at}}) {
            gun.getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit(clicks[0])));
            if (clicks[1].equals(world.at)) {
                ((FlightControlComputerBlock) FlightBlocksNeoForge.CONTROL_COMPUTER.get()).useItemOn(gun,
                        fcc.getBlockState(), world.level, world.at, player, InteractionHand.MAIN_HAND, hit(world.at));
            } else {
                gun.getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit(clicks[1])));
            }
        }
        // The mount records the thruster, and the thruster records the mount through
        // addFCCMountedThruster.
        assertTrue(mount.hasFCCMountedThruster(thrusterPos) && thruster.isLinkedToSwivelMount(mount.getBlockPos()));
        assertTrue(fcc.hasLinkedMountAt(mount.getBlockPos()) && mount.isFCCMountLinked());

        TestWorld.power(fcc);
        TestWorld.power(hold);
        // Full-strength master switch, then one level tick and one physics step produce the
        // allocation read below.
        hold.applyRedstoneSignal(AttitudeHoldBlockEntity.ACTION_MASTER_SWITCH, true, true, 15);
        world.level.tick(() -> true);
        world.physicsTick();

        // The weight is more than the thruster's 6000 N: all of it goes along the plate's +X.
        assertArrayEquals(new double[]{SmartVectorThrusterBlockEntity.INTRINSIC_MAX_THRUST_PN, 0, 0}, thruster.getAllocatedForceSnapshot(), 1.0);
    }

    /** Another mod's assembled swivel mount as the mod's mixin makes it: it carries its plate's thrusters. */
    private static final class Mount extends BlockEntity implements IFCCSwivelMount {
        /**
         * The plate handed to the computer as the mounted sub-level.
         */
        final ServerSubLevel plate;
        /**
         * Thruster positions in the order they were added; getFCCMountedThrusters returns this
         * list object itself.
         */
        final List<BlockPos> thrusters = new ArrayList<>();
        /**
         * The computer's position while linked, null otherwise; isFCCMountLinked reads only this.
         */
        @Nullable BlockPos computer;

        Mount(BlockPos pos, ServerSubLevel plate) {
            // No block entity type is passed and the state is air, because the test puts the
            // entity into the level directly.
            super(null, pos, Blocks.AIR.defaultBlockState());
            this.plate = plate;
        }

        @Override public void setFCCMountLinked(BlockPos mountPos, BlockPos computerPos) { computer = computerPos; }
        @Override public void clearFCCMountLinked() { computer = null; }
        @Override public boolean isFCCMountLinked() { return computer != null; }
        /**
         * Always assembled, and the target and current angles are both 90, matching the plate's 90
         * degree turn.
         */
        @Override public boolean isFCCMountAssembled() { return true; }
        @Override public Object getFCCMountedSubLevel() { return plate; }
        @Override public double getFCCMountTargetAngleDeg() { return 90; }
        @Override public double getFCCMountCurrentAngleDeg() { return 90; }
        /**
         * Besides recording the position, this tells the thruster's block entity which mount holds
         * it. The level must already hold that thruster's block entity.
         */
        @Override public void addFCCMountedThruster(BlockPos thrusterPos) {
            thrusters.add(thrusterPos);
            ((SmartVectorThrusterBlockEntity) level.getBlockEntity(thrusterPos)).setLinkedSwivelMount(thrusterPos, worldPosition);
        }
        @Override public void removeFCCMountedThruster(BlockPos thrusterPos) { thrusters.remove(thrusterPos); }
        @Override public boolean hasFCCMountedThruster(BlockPos thrusterPos) { return thrusters.contains(thrusterPos); }
        @Override public List<BlockPos> getFCCMountedThrusters() { return thrusters; }
        @Override public void clearFCCMountedThrusters() { thrusters.clear(); }
        /**
         * Looks the thruster up in the mount's own level by position.
         */
        @Override public BlockEntity getFCCMountedThrusterBlockEntity(BlockPos thrusterPos) { return level.getBlockEntity(thrusterPos); }
    }
}
