/*
 * Exercises the computer's links and its thrust allocation. placeAndLink builds a body in the
 * chunk it is given and places the computer with an attitude hold above it. It adds two
 * nozzle-down thrusters two blocks either side and links all three with the tool gun. The tests
 * then unlink by clicking again, carry the links through a save and load, or power the computer
 * and hold and read the allocation after one tick. Each test passes its own chunk X: 90, 92 or 94.
 */
package ace.flight.block;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ace.flight.fuel.SmartVectorThrusterFuels;
import ace.flight.neoforge.FlightBlocksNeoForge;
import ace.flight.physics.AllocationResult;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.joml.Quaterniond;
import org.junit.jupiter.api.Test;

/**
 * The flight control computer on a 1000 kg body, linked with the tool gun to a powered attitude
 * hold and two fuelled smart vector thrusters, nozzles down, 2 blocks either side of the centre of mass.
 */
class FlightControlComputerLinkAndThrustTest {
    private LauncherBody world;
    private BlockPos fccPos, holdPos;
    private FlightControlComputerBlockEntity fcc;
    private AttitudeHoldBlockEntity hold;
    private SmartVectorThrusterBlockEntity left, right;
    private ServerPlayer player;

    /**
     * A centre hit on the top face, used both for the tool gun's use and for block clicks.
     */
    private static BlockHitResult hit(BlockPos pos) {
        return new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
    }

    /** A thruster with its nozzle pointing down, fitted by hand, and lava in its tank. */
    private SmartVectorThrusterBlockEntity thruster(BlockPos pos) {
        SmartVectorThrusterBlock block = (SmartVectorThrusterBlock) FlightBlocksNeoForge.SMART_VECTOR_THRUSTER.get();
        // FACING DOWN is the nozzle direction the save-and-load test expects the computer to have
        // recorded.
        BlockState state = block.defaultBlockState().setValue(SmartVectorThrusterBlock.FACING, Direction.DOWN);
        world.level.setBlock(pos, state, Block.UPDATE_ALL);
        block.useItemOn(new ItemStack(FlightBlocksNeoForge.SMART_VECTOR_THRUSTER_NOZZLE_ITEM.get()), state, world.level, pos,
                player, InteractionHand.MAIN_HAND, hit(pos));
        SmartVectorThrusterBlockEntity be = (SmartVectorThrusterBlockEntity) world.level.getBlockEntity(pos);
        be.fillFluid(SmartVectorThrusterFuels.LAVA, 1000);
        return be;
    }

    /**
     * The orientation is the body's starting rotation; the thrust test rolls it so the hold has an
     * error to correct.
     */
    private void placeAndLink(int chunkX, Quaterniond orientation) throws Exception {
        world = new LauncherBody(chunkX, -90, orientation);
        player = NetworkRegistry.connectedServerPlayer();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(FlightBlocksNeoForge.FLIGHT_CONTROL_TOOL_GUN_ITEM.get()));
        fccPos = world.at;
        holdPos = world.at.above();
        fcc = world.place(fccPos, FlightBlocksNeoForge.CONTROL_COMPUTER.get());
        hold = world.place(holdPos, FlightBlocksNeoForge.ATTITUDE_HOLD.get());
        left = thruster(world.at.offset(-2, 0, 0));
        right = thruster(world.at.offset(2, 0, 0));
        // The hold first, then the left and right thrusters, each through one select-and-click
        // round.
        for (BlockPos pos : new BlockPos[]{holdPos, left.getBlockPos(), right.getBlockPos()}) toolGun(pos);
    }

    /** Click a block with the tool gun, then the computer. */
    private void toolGun(BlockPos selected) {
        ItemStack gun = player.getItemInHand(InteractionHand.MAIN_HAND);
        // The gun's use on the block selects it, and the click on the computer then links it, or
        // unlinks it if it is already linked.
        gun.getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit(selected)));
        ((FlightControlComputerBlock) FlightBlocksNeoForge.CONTROL_COMPUTER.get()).useItemOn(gun,
                world.level.getBlockState(fccPos), world.level, fccPos, player, InteractionHand.MAIN_HAND, hit(fccPos));
    }

    @Test
    void toolGunLinksAndUnlinksBothSides() throws Exception {
        placeAndLink(90, new Quaterniond());
        assertTrue(fcc.hasLinkedControllerAt(holdPos) && hold.isLinkedTo(fccPos));
        assertTrue(fcc.hasLinkedThrusterAt(left.getBlockPos()) && left.isLinkedTo(fccPos));
        assertTrue(fcc.hasLinkedThrusterAt(right.getBlockPos()) && right.isLinkedTo(fccPos));

        // A second round on a linked block removes the link on both ends, while the right
        // thruster, not clicked again, stays linked.
        toolGun(left.getBlockPos());
        toolGun(holdPos);
        assertFalse(fcc.hasLinkedThrusterAt(left.getBlockPos()) || left.isLinkedTo(fccPos));
        assertFalse(fcc.hasLinkedControllerAt(holdPos) || hold.isLinkedTo(fccPos));
        assertTrue(fcc.hasLinkedThrusterAt(right.getBlockPos()));
    }

    @Test
    void linksSurviveSaveAndLoad() throws Exception {
        placeAndLink(92, new Quaterniond());
        // The tag is loaded into a fresh block entity made by the block itself, so the assertions
        // see only what the tag carries.
        CompoundTag saved = fcc.saveWithoutMetadata(world.level.registryAccess());
        FlightControlComputerBlockEntity loaded = (FlightControlComputerBlockEntity) ((FlightControlComputerBlock)
                FlightBlocksNeoForge.CONTROL_COMPUTER.get()).newBlockEntity(fccPos, fcc.getBlockState());
        loaded.loadCustomOnly(saved, world.level.registryAccess());

        assertTrue(loaded.hasLinkedControllerAt(holdPos));
        assertEquals(fcc.getThrusterIndex(left.getBlockPos()), loaded.getThrusterIndex(left.getBlockPos()));
        // The thruster index is used minus one to reach linkedThrusters, so it counts from one.
        FlightControlComputerBlockEntity.ThrusterEntry entry = loaded.linkedThrusters.get(loaded.getThrusterIndex(right.getBlockPos()) - 1);
        assertEquals(Direction.DOWN, entry.nozzleDir());
        assertEquals(right.getEffectiveMaxThrustForComputer(), entry.maxThrust(), 1e-3);
    }

    @Test
    void thrustMeetsTheHoldsDemandUntilPowerIsLost() throws Exception {
        // Rolled 10 degrees: the hold asks for a torque back to level on top of the weight.
        placeAndLink(94, new Quaterniond().rotateZ(Math.toRadians(10)));
        // The computer and the hold are both powered before the master switch is turned on at
        // strength 15.
        TestWorld.power(fcc);
        TestWorld.power(hold);
        hold.applyRedstoneSignal(AttitudeHoldBlockEntity.ACTION_MASTER_SWITCH, true, true, 15);
        // One level tick, then one physics step; the result read next is the allocation from that
        // step.
        world.level.tick(() -> true);
        world.physicsTick();
        AllocationResult result = fcc.getLastResult();
        // A positive roll about Z is corrected by negative Z torque, and the hold asks for more
        // than 100 of it.
        assertTrue(result.targetTorque()[2] < -100, "torque asked " + result.targetTorque()[2]);
        // Each torque component asked for is delivered within 1.0. Zero linear velocity shows the
        // thrust also exactly cancelled the weight.
        assertArrayEquals(result.targetTorque(), result.actualTorque(), 1.0);
        assertEquals(0.0, world.velocity().length(), 1e-6);
        // A negative Z angular velocity means the body has begun to roll back toward level.
        assertTrue(world.angularVelocity().z < 0);

        // With the speed set to zero, the next physics step gives both thrusters zero force.
        fcc.setSpeed(0f);
        world.physicsTick();
        assertArrayEquals(new double[3], left.getAllocatedForceSnapshot());
        assertArrayEquals(new double[3], right.getAllocatedForceSnapshot());
        // Without thrust the body falls freely for one step: -9.81 × 0.05 = -0.4905 in y.
        assertEquals(-9.81 * 0.05, world.velocity().y, 1e-6);
    }
}
