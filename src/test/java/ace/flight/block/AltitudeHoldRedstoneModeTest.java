/*
 * Runs the altitude hold's redstone actions on a powered block in a TestWorld whose body sits at
 * altitude 100. The tests check both the block entity's mode and preset fields and the
 * FlightControllerState that FlightControllerStore keeps for the hold. Each test starts from a
 * hold that is placed, powered and switched on, then drives it with pulses and world ticks.
 * Targets in the controller state are read only after at least one tick.
 */
package ace.flight.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ace.flight.control.FlightControllerState;
import ace.flight.control.FlightControllerStore;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Redstone pulses switch the altitude hold between its modes and step the preset. */
class AltitudeHoldRedstoneModeTest {
    /**
     * presetStepIsIgnoredOutsidePresetMode expects the untouched preset to read 64, the same as
     * this y.
     */
    private static final BlockPos AT = new BlockPos(0, 64, 0);
    private TestWorld world;
    private AltitudeHoldBlockEntity hold;

    @BeforeEach
    void placePoweredOnBodyAtAltitude100() {
        // Body at y 100 with no rotation; this is the altitude that a preset pulse captures.
        world = new TestWorld(new Vector3d(0, 100, 0), new Quaterniond());
        world.level.setBlock(AT, new AltitudeHoldBlock(BlockBehaviour.Properties.of()).defaultBlockState(), Block.UPDATE_ALL);
        hold = (AltitudeHoldBlockEntity) world.level.getBlockEntity(AT);
        TestWorld.power(hold);
        // Switched on here, so each test starts in MODE_HOLD_CURRENT, as
        // presetStepIsIgnoredOutsidePresetMode confirms.
        pulse(AltitudeHoldBlockEntity.ACTION_MASTER_SWITCH);
    }

    /**
     * A full-strength rising edge: powered and rising both true at strength 15.
     */
    private void pulse(String action) {
        hold.applyRedstoneSignal(action, true, true, 15);
    }

    @Test
    void presetPulseCapturesCurrentAltitudeAndStepPulsesMoveIt() {
        // Entering preset mode captures the body's current altitude of 100 as the preset.
        pulse(AltitudeHoldBlockEntity.ACTION_SWITCH_TO_HOLD_PRESET);
        assertEquals(AltitudeHoldBlockEntity.MODE_HOLD_PRESET, hold.altitudeMode);
        assertEquals(100.0, hold.presetAltitude, 1e-9);

        // Two increases and one decrease give 100 + 2s - s = 105, so each step is s = 5 blocks.
        pulse(AltitudeHoldBlockEntity.ACTION_INCREASE_PRESET_ALTITUDE);
        pulse(AltitudeHoldBlockEntity.ACTION_INCREASE_PRESET_ALTITUDE);
        pulse(AltitudeHoldBlockEntity.ACTION_DECREASE_PRESET_ALTITUDE);
        // A held (not rising) signal is no new pulse.
        hold.applyRedstoneSignal(AltitudeHoldBlockEntity.ACTION_INCREASE_PRESET_ALTITUDE, true, false, 15);
        // The tick carries the preset into the controller state as targetAltitude, with minimum
        // mode off.
        world.tick(1);
        assertEquals(105.0, hold.presetAltitude, 1e-9);
        FlightControllerState state = FlightControllerStore.get(hold);
        assertEquals(105.0, state.targetAltitude, 1e-9);
        assertFalse(state.altitudeMinimumMode);
    }

    @Test
    void presetStepIsIgnoredOutsidePresetMode() {
        // In hold-current mode the step pulse leaves the mode, the hasSetAltitude flag and the
        // preset unchanged.
        pulse(AltitudeHoldBlockEntity.ACTION_INCREASE_PRESET_ALTITUDE);
        assertEquals(AltitudeHoldBlockEntity.MODE_HOLD_CURRENT, hold.altitudeMode);
        assertFalse(hold.hasSetAltitude);
        assertEquals(64.0, hold.presetAltitude, 1e-9);
    }

    @Test
    void minimumPulseTargetsThePresetAsAFloor() {
        // Fields set directly to stand for a stored preset of 80, below the body's 100.
        hold.presetAltitude = 80.0;
        hold.hasSetAltitude = true;
        // Minimum mode uses the preset as a floor: target 80 with altitudeMinimumMode set and the
        // controller enabled.
        pulse(AltitudeHoldBlockEntity.ACTION_SWITCH_TO_MINIMUM_ALTITUDE);
        world.tick(1);
        FlightControllerState state = FlightControllerStore.get(hold);
        assertEquals(AltitudeHoldBlockEntity.MODE_MINIMUM_ALTITUDE, hold.altitudeMode);
        assertTrue(state.altitudeMinimumMode);
        assertEquals(80.0, state.targetAltitude, 1e-9);
        assertTrue(state.enabled);
    }

    @Test
    void holdCurrentPulseRecapturesAltitudeAfterTheDelay() {
        pulse(AltitudeHoldBlockEntity.ACTION_SWITCH_TO_HOLD_PRESET);
        world.tick(1);
        // Body moved to 120 after preset mode has run a tick, so the hold-current capture must
        // read the new altitude.
        world.body.logicalPose().position().y = 120.0;
        pulse(AltitudeHoldBlockEntity.ACTION_SWITCH_TO_HOLD_CURRENT);
        FlightControllerState state = FlightControllerStore.get(hold);

        world.tick(5); // 0.5 s default delay = 10 ticks: still waiting, not working yet
        assertFalse(state.enabled);
        // After 5 + 6 = 11 ticks the 10-tick delay has passed: the controller is enabled with the
        // new target of 120.
        world.tick(6);
        assertEquals(AltitudeHoldBlockEntity.MODE_HOLD_CURRENT, hold.altitudeMode);
        assertTrue(state.enabled);
        assertEquals(120.0, state.targetAltitude, 1e-9);
        assertFalse(state.altitudeMinimumMode);
    }
}
