package ace.flight.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ace.flight.fuel.SmartVectorThrusterFuels;
import ace.flight.item.FlightControlToolGunItem;
import ace.flight.neoforge.FlightBlocksNeoForge;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.joml.Quaterniond;
import org.junit.jupiter.api.Test;

/**
 * /createfc sableimpulsedebug logs each physics substep's computer impulse beside that substep's
 * velocity change (the test build logs that class alone, to standard error).
 */
class SableImpulseDebugCommandTest {
    private static final Pattern VECTOR = Pattern.compile("\\(([-0-9.]+),([-0-9.]+),([-0-9.]+)\\)");

    @Test
    void eachSubstepPairsTheComputersImpulseWithItsVelocityChange() throws Exception {
        LauncherBody launcher = new LauncherBody(5, 9, new Quaterniond());
        FlightControlComputerBlockEntity fcc = launcher.place(launcher.at, FlightBlocksNeoForge.CONTROL_COMPUTER.get());
        AttitudeHoldBlockEntity hold = launcher.place(launcher.at.above(), FlightBlocksNeoForge.ATTITUDE_HOLD.get());
        BlockPos thrusterPos = launcher.at.below();
        launcher.level.setBlock(thrusterPos, FlightBlocksNeoForge.SMART_VECTOR_THRUSTER.get().defaultBlockState()
                .setValue(SmartVectorThrusterBlock.FACING, Direction.DOWN), Block.UPDATE_ALL);
        ServerPlayer player = NetworkRegistry.connectedServerPlayer();
        SmartVectorThrusterBlockEntity thruster = (SmartVectorThrusterBlockEntity) launcher.level.getBlockEntity(thrusterPos);
        ((SmartVectorThrusterBlock) thruster.getBlockState().getBlock()).useItemOn(new ItemStack(FlightBlocksNeoForge.SMART_VECTOR_THRUSTER_NOZZLE_ITEM.get()),
                thruster.getBlockState(), launcher.level, thrusterPos, player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(thrusterPos), Direction.UP, thrusterPos, false));
        ((SmartVectorThrusterBlockEntity) launcher.level.getBlockEntity(thrusterPos)).fillFluid(SmartVectorThrusterFuels.LAVA, 1000);
        TestWorld.power(hold);
        hold.applyRedstoneSignal(AttitudeHoldBlockEntity.ACTION_MASTER_SWITCH, true, true, 15);
        TestWorld.power(fcc);
        ItemStack gun = new ItemStack(FlightBlocksNeoForge.FLIGHT_CONTROL_TOOL_GUN_ITEM.get());
        for (BlockPos linked : new BlockPos[]{hold.getBlockPos(), thrusterPos}) {
            FlightControlToolGunItem.setSelected(gun, linked);
            ((FlightControlComputerBlock) fcc.getBlockState().getBlock()).useItemOn(gun, fcc.getBlockState(), launcher.level,
                    fcc.getBlockPos(), player, InteractionHand.MAIN_HAND, null);
        }
        StandInLauncher.Started started = StandInLauncher.start("ace.flight.neoforge.CreateFlightControlNeoForge");
        CommandSourceStack operator = new CommandSourceStack(CommandSource.NULL, Vec3.ZERO, Vec2.ZERO, launcher.level, 2,
                "test", Component.literal("test"), started.server(), null);
        started.commands().execute("createfc sableimpulsedebug true", operator);

        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            for (int t = 0; t < 3; t++) {
                launcher.level.tick(() -> true);
                launcher.physicsTick();
            }
        } finally {
            System.setErr(err);
            started.commands().execute("createfc sableimpulsedebug false", operator);
        }

        int paired = 0;
        for (String line : log.toString(StandardCharsets.UTF_8).split("\n")) {
            if (!line.contains("structureUuid=" + launcher.body.getUniqueId())
                    || !line.contains("groupTrackingComplete=true fccComputerTicks")) continue;
            double[] impulse = vector(line, "fccDirectPropulsionImpulseWorldNs");
            assertTrue(impulse[1] > 6000.0 * 0.0125 * 0.99, line);
            double[] other = vector(line, "otherObservedOrConstraintImpulseWorldNs");
            double[] unrecorded = vector(line, "unrecordedOrConstraintImpulseWorldNs");
            for (int axis = 0; axis < 3; axis++) {
                assertEquals(0.0, other[axis], 1e-6, line);
                assertEquals(0.0, unrecorded[axis], 1e-6, line);
            }
            paired++;
        }
        assertTrue(paired >= 8, "substeps paired: " + paired);
    }

    private static double[] vector(String line, String key) {
        Matcher m = VECTOR.matcher(line.substring(line.indexOf(key + "=") + key.length() + 1));
        assertTrue(m.lookingAt(), key);
        return new double[]{Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)), Double.parseDouble(m.group(3))};
    }
}
