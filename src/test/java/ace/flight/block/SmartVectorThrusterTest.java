/*
 * Checks the force a smart vector thruster reports after redstone inputs. thruster() builds a
 * fresh one at a fixed position, fits its nozzle through the block's item-use path, and can fill
 * its tank with lava. The tests compare getAllocatedForceSnapshot() against the throttle rule:
 * intrinsic maximum times limit multiplier times level over 15, and none when dry. They also check
 * the steering cap on a wide nozzle.
 */
package ace.flight.block;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ace.flight.fuel.SmartVectorThrusterFuels;
import ace.flight.neoforge.FlightBlocksNeoForge;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SmartVectorThrusterTest {
    private static final BlockPos POS = new BlockPos(200, 64, 200);

    private ServerLevel level;

    @BeforeEach
    void startMod() throws Exception {
        level = StandInLauncher.start("ace.flight.neoforge.CreateFlightControlNeoForge").server().overworld();
    }

    /** A fresh thruster with its nozzle fitted by hand and the given lava in its tank. */
    private SmartVectorThrusterBlockEntity thruster(int fuelMb) {
        // Clearing to air first matters when a test builds a second thruster: setting a position
        // to the state it already holds changes nothing, so the old block entity and its fuel
        // would be kept.
        level.setBlock(POS, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        SmartVectorThrusterBlock block = (SmartVectorThrusterBlock) FlightBlocksNeoForge.SMART_VECTOR_THRUSTER.get();
        BlockState state = block.defaultBlockState();
        level.setBlock(POS, state, Block.UPDATE_ALL);
        ServerPlayer player = new ServerPlayer(level.getServer(), level, UUID.randomUUID());
        block.useItemOn(new ItemStack(FlightBlocksNeoForge.SMART_VECTOR_THRUSTER_NOZZLE_ITEM.get()), state, level, POS,
                player, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(POS), Direction.UP, POS, false));
        SmartVectorThrusterBlockEntity be = (SmartVectorThrusterBlockEntity) level.getBlockEntity(POS);
        // Zero skips filling, leaving the tank empty for the dry case.
        if (fuelMb > 0) be.fillFluid(SmartVectorThrusterFuels.LAVA, fuelMb);
        return be;
    }

    private static double magnitude(double[] f) {
        return Math.sqrt(f[0] * f[0] + f[1] * f[1] + f[2] * f[2]);
    }

    @Test
    void thrustIsThrottleTimesLimitedMaximumAndNoneWithoutFuel() {
        SmartVectorThrusterBlockEntity fuelled = thruster(1000);
        fuelled.setThrustLimitMultiplier(0.5f, level);
        fuelled.applyRedstoneSignal("thrust_level", true, true, 10);
        // Worked: a 0.5 limit at level 10 gives 0.5 * 10 / 15 = 1/3 of INTRINSIC_MAX_THRUST_PN.
        assertEquals(SmartVectorThrusterBlockEntity.INTRINSIC_MAX_THRUST_PN * 0.5 * 10 / 15,
                magnitude(fuelled.getAllocatedForceSnapshot()), 1e-3);

        SmartVectorThrusterBlockEntity dry = thruster(0);
        dry.applyRedstoneSignal("thrust_level", true, true, 15);
        assertEquals(0.0, magnitude(dry.getAllocatedForceSnapshot()), 1e-9);
    }

    @Test
    void fullSteeringTurnsTheLargeNozzleOnlyToItsVectorLimit() {
        SmartVectorThrusterBlockEntity be = thruster(1000);
        // Full right steering at a 75 degree half angle is expected to turn the force by
        // MAX_LARGE_VECTOR_ANGLE_DEG, not by the configured 75.
        be.setHalfAngleDeg(75.0f, level);
        be.applyRedstoneSignal("thrust_level", true, true, 15);
        double[] straight = be.getAllocatedForceSnapshot();
        be.applyRedstoneSignal("thrust_right", true, true, 15);
        double[] steered = be.getAllocatedForceSnapshot();
        // Dot product over both magnitudes gives the cosine of the angle between the unsteered and
        // steered forces; acos and toDegrees turn it into the deflection.
        double cos = (straight[0] * steered[0] + straight[1] * steered[1] + straight[2] * steered[2])
                / (magnitude(straight) * magnitude(steered));
        assertEquals(SmartVectorThrusterBlockEntity.MAX_LARGE_VECTOR_ANGLE_DEG, Math.toDegrees(Math.acos(cos)), 1e-3);
    }
}
