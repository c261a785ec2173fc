package ace.flight.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import org.joml.Quaterniond;
import org.junit.jupiter.api.Test;

/**
 * From the start, a computer lifting its body on a smart vector thruster:
 * /createfc sableimpulsedebug logs each physics substep's computer impulse beside that substep's
 * velocity change (the test build logs that class alone, to standard error).
 */
class SableImpulseDebugCommandTest {
    private static final Pattern VECTOR = Pattern.compile("\\(([-0-9.]+),([-0-9.]+),([-0-9.]+)\\)");

    @Test
    void eachSubstepPairsTheComputersImpulseWithItsVelocityChange() throws Exception {
        LauncherBody launcher = new LauncherBody(5, 9, new Quaterniond());
        FlightControlComputerThrusterTest.linkedSmartVectorThruster(launcher);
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
