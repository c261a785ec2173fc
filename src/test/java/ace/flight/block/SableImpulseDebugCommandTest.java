package ace.flight.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ace.flight.physics.AngularSubstepDiagnostics;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

/**
 * From the start, a computer lifting its body on a smart vector thruster:
 * /createfc sableimpulsedebug logs each physics substep's computer impulse beside that substep's
 * velocity change, and its angular audit beside the allocation the computer applied (the test
 * build logs those classes alone, to standard error). The stand-in host applies no mixins, so the
 * body's first actor makes AngularSubstepDiagnosticsMixin's call (see {@link BeforeActors}).
 */
class SableImpulseDebugCommandTest {
    /**
     * Matches only digits, '-' and '.', so a value with spaces, a plus sign or an exponent such as
     * 1.0E-5 does not match.
     */
    private static final Pattern VECTOR = Pattern.compile("\\(([-0-9.]+),([-0-9.]+),([-0-9.]+)\\)");

    @Test
    void eachSubstepPairsTheComputersImpulseWithItsVelocityChange() throws Exception {
        // Chunk (5, 9) gives centre block (88, 64, 152).
        LauncherBody launcher = new LauncherBody(5, 9, new Quaterniond());
        // Three blocks east, inside the body's ±4 bounds.
        BeforeActors mixin = new BeforeActors(launcher.at.offset(3, 0, 0));
        // Flag 3 is Block.UPDATE_ALL. The concrete goes in first, and the entity is then set at
        // its position.
        launcher.level.setBlock(mixin.getBlockPos(), mixin.getBlockState(), 3);
        launcher.level.setBlockEntity(mixin);
        FlightControlComputerThrusterTest.linkedSmartVectorThruster(launcher);
        // Turned off in the finally block, so a failing tick does not leave logging on.
        launcher.command("createfc sableimpulsedebug true");
        String log;
        try {
            // 3 game ticks of 4 substeps each log 12 substeps.
            log = LauncherBody.logged(() -> ticks(launcher, 3));
        } finally {
            launcher.command("createfc sableimpulsedebug false");
        }

        String uuid = launcher.body.getUniqueId().toString();
        int paired = 0;
        int audited = 0;
        int gaps = 0;
        for (String line : log.split("\n")) {
            if (line.contains("[SableAngular]") && line.contains(uuid)) {
                if (line.contains("status=warmup_or_capture_gap")) {
                    gaps++;
                } else {
                    // The JSON row starts at the first '{'.
                    audited(line.substring(line.indexOf('{')), launcher.at.toShortString());
                    audited++;
                }
            }
            // The space after "fccComputerTicks=1" keeps counts such as 10 or 12 from matching.
            if (!line.contains("structureUuid=" + uuid)
                    || !line.contains("groupTrackingComplete=true fccComputerTicks=1 ")) continue;
            double[] impulse = vector(line, "fccDirectPropulsionImpulseWorldNs");
            // 6000 N of lift over a 0.0125 s substep is 75 N·s, and 1% slack gives 74.25.
            assertTrue(impulse[1] > 6000.0 * 0.0125 * 0.99, line);
            double[] other = vector(line, "otherObservedOrConstraintImpulseWorldNs");
            double[] unrecorded = vector(line, "unrecordedOrConstraintImpulseWorldNs");
            for (int axis = 0; axis < 3; axis++) {
                // All velocity change is put down to the computer's impulse, with nothing from
                // other sources or constraints.
                assertEquals(0.0, other[axis], 1e-6, line);
                assertEquals(0.0, unrecorded[axis], 1e-6, line);
            }
            paired++;
        }
        assertTrue(paired >= 8, "substeps paired: " + paired);
        // The computer first registers its body in the first substep's actors; every later substep is audited.
        assertEquals(1, gaps);
        // 12 substeps less the one gap.
        assertEquals(11, audited);

        // After switching off, one more tick logs neither tag.
        String off = LauncherBody.logged(() -> ticks(launcher, 1));
        assertFalse(off.contains("[SableImpulse]") || off.contains("[SableAngular]"), off);
    }

    /** Game ticks with physics. */
    private static void ticks(LauncherBody launcher, int ticks) {
        for (int t = 0; t < ticks; t++) {
            launcher.level.tick(() -> true);
            launcher.physicsTick();
        }
    }

    /**
     * An audit row holds the computer's one applied allocation, the thruster's lift, and predicts
     * the angular impulse of its torque over the substep, turned into the world frame.
     */
    private static void audited(String json, String computer) {
        JsonObject row = JsonParser.parseString(json).getAsJsonObject();
        Vector3d predicted = new Vector3d();
        int applied = 0;
        for (JsonElement element : row.getAsJsonArray("allocations")) {
            JsonObject allocation = element.getAsJsonObject();
            // Previews are not applied and do not count toward the prediction.
            if (allocation.get("preview").getAsBoolean()) continue;
            applied++;
            assertEquals(computer, allocation.get("computer").getAsString());
            // Lift along body Y must be over 5940 N, 1% under 6000.
            assertTrue(allocation.getAsJsonArray("predictedNetForceBody").get(1).getAsDouble() > 6000.0 * 0.99, json);
            JsonArray torque = allocation.getAsJsonArray("predictedTorqueBody");
            JsonObject q = allocation.getAsJsonObject("orientation");
            // Torque times dt, turned into the world frame by the allocation's orientation, then
            // summed.
            predicted.add(new Quaterniond(q.get("x").getAsDouble(), q.get("y").getAsDouble(), q.get("z").getAsDouble(),
                    q.get("w").getAsDouble()).transform(new Vector3d(torque.get(0).getAsDouble(),
                    torque.get(1).getAsDouble(), torque.get(2).getAsDouble()).mul(allocation.get("dt").getAsDouble())));
        }
        assertEquals(1, applied, json);
        JsonObject logged = row.getAsJsonObject("predictedAngularImpulseWorld");
        assertEquals(predicted.x, logged.get("x").getAsDouble(), 1e-9, json);
        assertEquals(predicted.y, logged.get("y").getAsDouble(), 1e-9, json);
        assertEquals(predicted.z, logged.get("z").getAsDouble(), 1e-9, json);
    }

    private static double[] vector(String line, String key) {
        // The vector must follow "key=" directly.
        Matcher m = VECTOR.matcher(line.substring(line.indexOf(key + "=") + key.length() + 1));
        assertTrue(m.lookingAt(), key);
        return new double[]{Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)), Double.parseDouble(m.group(3))};
    }

    /** Plays AngularSubstepDiagnosticsMixin: the call at the head of the body's pre-physics tick, before its actors. */
    private static final class BeforeActors extends BlockEntity implements BlockEntitySubLevelActor {
        BeforeActors(BlockPos pos) {
            // Carries white concrete's state to match the block set at its position.
            super((BlockEntityType<?>) null, pos, Blocks.WHITE_CONCRETE.defaultBlockState());
        }

        @Override
        public void sable$physicsTick(ServerSubLevel body, RigidBodyHandle handle, double dt) {
            // Passes the system currently stepping, so this is only meaningful while a physics
            // step runs.
            AngularSubstepDiagnostics.beforeActors(SubLevelPhysicsSystem.getCurrentlySteppingSystem(), body, handle, dt);
        }
    }
}
